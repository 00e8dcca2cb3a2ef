/*
 * Stand-in for the BlurView library (eightbitlab.com.blurview), which is not served on Maven
 * Central. It blurs nothing: it keeps the blur source, radius and overlay colour that
 * BlurViewManager sets so a host can read it back. Only the members the app calls, plus those readers.
 */
package eightbitlab.com.blurview;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BlurView extends FrameLayout {
    private ViewGroup blurSource;
    private float blurRadius;
    private int overlayColor;

    public BlurView(Context context) {
        super(context);
    }

    public BlurView setupWith(ViewGroup rootView) {
        blurSource = rootView;
        return this;
    }

    public BlurView setBlurAlgorithm(RenderScriptBlur algorithm) {
        return this;
    }

    public BlurView setBlurRadius(float radius) {
        blurRadius = radius;
        return this;
    }

    public BlurView setBlurAutoUpdate(boolean enabled) {
        return this;
    }

    public BlurView setHasFixedTransformationMatrix(boolean hasFixedTransformationMatrix) {
        return this;
    }

    public BlurView setOverlayColor(int color) {
        overlayColor = color;
        return this;
    }

    public ViewGroup getBlurSource() {
        return blurSource;
    }

    public float getBlurRadius() {
        return blurRadius;
    }

    public int getOverlayColor() {
        return overlayColor;
    }
}
