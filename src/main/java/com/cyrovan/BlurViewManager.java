/*
 * Lets JavaScript place a native blur view, registered as BlurView, that blurs the current
 * activity's content behind it. Each instance is set up once in createViewInstance. After that,
 * the blurRadius and overlayColor props change it and force a redraw.
 */
package com.cyrovan;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.Objects;

public class BlurViewManager extends ViewGroupManager<BlurView> {

  public static final String REACT_CLASS = "BlurView";

  ReactApplicationContext reactApplicationContext;

  public BlurViewManager(ReactApplicationContext reactContext) {
    reactApplicationContext=reactContext;



  }

  @Override
   protected BlurView createViewInstance(ThemedReactContext reactContext) {

     BlurView blurView=new BlurView(reactContext);

    // requireNonNull makes creation fail with NullPointerException when no activity is attached.
    // android.R.id.content is the activity's content root, which is what gets blurred.
    View rootView =  Objects.requireNonNull(reactContext.getCurrentActivity()).getWindow().getDecorView();
    ViewGroup contentView = rootView.findViewById(android.R.id.content);

    // Auto update re-renders the blur as the content underneath changes. The starting radius of 10
    // equals the blurRadius default, so leaving the prop unset changes nothing.
    blurView.setupWith(contentView)
            .setBlurAlgorithm(new RenderScriptBlur(reactContext))
            .setBlurRadius(10f)
            .setBlurAutoUpdate(true)
            .setHasFixedTransformationMatrix(false);


    return blurView;
  }


  @ReactProp(name = "blurRadius",defaultInt=10)
  public void setRadius(BlurView view,int radius) {

    view.setBlurRadius(radius);
    // Both setters invalidate so the new value is drawn at once.
    view.invalidate();

  }

  @ReactProp(name= "overlayColor",customType = "Color")
  public void setColor(BlurView view, int color) {

    view.setOverlayColor(color);
    view.invalidate();
  }
  @Override
  public String getName() {
    // JavaScript refers to the view by this name.
    return REACT_CLASS;
  }
}
