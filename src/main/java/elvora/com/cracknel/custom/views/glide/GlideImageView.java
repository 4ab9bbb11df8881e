/*
 * Loads a picture from a URL with Glide into itself, applying the given bitmap transformation.
 */
package elvora.com.cracknel.custom.views.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Transformation;

/** An ImageView that loads its picture from a URL with Glide. */
public class GlideImageView extends ImageView {

    public GlideImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadImageFromUrl(String url, Transformation<Bitmap> transformation) {
        // Glide.with(this) ties the request to the view's host lifecycle; into(this) cancels an
        // earlier request on the same view, which matters for recycled rows.
        Glide.with(this).load(url).transform(transformation).into(this);
    }
}
