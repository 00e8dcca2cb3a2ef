/*
 * Part of the React Native host stand-in: React Native's native libraries cannot load on this JVM,
 * so under Robolectric SoLoader.init puts SoLoader in its own test mode instead.
 */
package host;

import android.content.Context;

import com.facebook.soloader.SoLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SoLoader.class, isInAndroidSdk = false)
public class ShadowSoLoader {
    @Implementation
    public static void init(Context context, boolean nativeExopackage) {
        SoLoader.setInTestMode();
    }
}
