/*
 * Creates a BlurView through its view manager with only an overlay colour, then checks that the
 * view blurs the activity's content view, that it gets radius 10 when none is given, and that it
 * keeps the colour. A later blurRadius prop must reach the same view.
 */
package com.cyrovan;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.facebook.react.bridge.JavaOnlyMap;

import eightbitlab.com.blurview.BlurView;

import host.ReactHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlurViewTest {
    @Test
    public void blurViewTakesContentViewAndProps() throws Exception {
        ReactHost host = new ReactHost(RuntimeEnvironment.getApplication());
        // JavaScript numbers reach native code as doubles; 0x80FFFFFF is the negative int
        // -2130706433, so the double keeps that value and the alpha byte 0x80 survives the way
        // back to int.
        BlurView view = (BlurView) host.createView("BlurView", JavaOnlyMap.of("overlayColor", (double) 0x80FFFFFF));

        ViewGroup content = host.context.getCurrentActivity().findViewById(android.R.id.content);
        assertEquals(content, view.getBlurSource());
        assertEquals(10f, view.getBlurRadius(), 0);
        assertEquals(0x80FFFFFF, view.getOverlayColor());

        host.updateProperties("BlurView", JavaOnlyMap.of("blurRadius", 25.0));
        assertEquals(25f, view.getBlurRadius(), 0);
        host.close();
    }
}
