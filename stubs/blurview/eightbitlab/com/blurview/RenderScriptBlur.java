/*
 * Stand-in for the BlurView library's RenderScript blur algorithm (not served on Maven Central):
 * it only marks which algorithm was chosen.
 */
package eightbitlab.com.blurview;

import android.content.Context;

public class RenderScriptBlur {
    public RenderScriptBlur(Context context) {
    }
}
