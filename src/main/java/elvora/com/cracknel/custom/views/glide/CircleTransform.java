/*
 * Crops images to a circle for Glide, reusing CircleCrop's caching behaviour.
 */
package elvora.com.cracknel.custom.views.glide;

import android.content.Context;

import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * Crops the picture to a circle. Glide's CircleCrop already gives the disk cache key, equals and
 * hashCode a transformation needs.
 */
public class CircleTransform extends CircleCrop {

    public CircleTransform(Context context) {
    }
}
