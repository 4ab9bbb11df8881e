/*
 * Picks a user's main picture and builds full image URLs from server paths.
 */
package elvora.com.cracknel.factories;

import elvora.com.cracknel.MyApplication;
import elvora.com.cracknel.R;
import elvora.com.cracknel.models.User;
import elvora.com.cracknel.models.UserImage;

/** Reads user pictures and turns server paths into URLs. */
public class UserCompat {

    /** The user's first image, or an empty UserImage (null path and thumb) when there is none. */
    public static UserImage getUserMainImage(User user) {
        UserImage[] images = user.getImages();
        // Both a null array and an empty one fall back to a fresh UserImage.
        return images != null && images.length > 0 ? images[0] : new UserImage();
    }

    /** base_url + path; null for a null path. */
    public static String getImageDataFullUrl(String path) {
        // The strings are joined with no separator added, so the path must bring its own leading
        // slash.
        return path == null ? null : MyApplication.getInstance().getString(R.string.base_url) + path;
    }
}
