/*
 * Shows another user's profile from a User passed as a Serializable extra. It sets the title and
 * name from the username, formats the age through R.string.profile_age, and loads the first image,
 * cropped, via Glide.
 */
package elvora.com.cracknel.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.load.resource.bitmap.CenterCrop;

import elvora.com.cracknel.R;
import elvora.com.cracknel.custom.views.glide.GlideImageView;
import elvora.com.cracknel.factories.UserCompat;
import elvora.com.cracknel.models.User;

/** Another user's profile: name, age and main image. */
public class OthersProfileActivity extends AbstractActivity {
    private static final String KEY_USER = "KEY_USER";

    /** The result comes back to the fragment's onActivityResult; position is the caller's list position (unused here). */
    public static void startMeForResult(Fragment fragment, int requestCode, int position, User user) {
        // The fragment must be attached, since its activity serves as the Context.
        Intent intent = new Intent(fragment.getActivity(), OthersProfileActivity.class).putExtra(KEY_USER, user);
        // Started through the fragment, so the result goes to the fragment's own onActivityResult
        // with the same requestCode.
        fragment.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_others_profile);
        User user = (User) getIntent().getSerializableExtra(KEY_USER);
        setTitle(user.getUsername());
        ((TextView) findViewById(R.id.tvProfileName)).setText(user.getUsername());
        ((TextView) findViewById(R.id.tvProfileAge)).setText(getString(R.string.profile_age, user.getAge()));
        ((GlideImageView) findViewById(R.id.ivProfileImage)).loadImageFromUrl(
                UserCompat.getImageDataFullUrl(UserCompat.getUserMainImage(user).getPath()), new CenterCrop());
    }
}
