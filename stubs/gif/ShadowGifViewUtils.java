/*
 * Stand-in for the native part of pl.droidsonroids.gif, which cannot load on a desktop JVM: a
 * Robolectric shadow that tells GifImageView that no GIF was set, so the view shows the image as a
 * plain ImageView does.
 */
package gif;

import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "pl.droidsonroids.gif.GifViewUtils", isInAndroidSdk = false)
public class ShadowGifViewUtils {

    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        return false;
    }
}
