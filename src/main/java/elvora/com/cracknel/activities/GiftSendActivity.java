/*
 * Shows the gift screen for the SmallProfile passed as a Serializable intent extra, with a heading
 * naming that user.
 */
package elvora.com.cracknel.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import elvora.com.cracknel.R;
import elvora.com.cracknel.models.SmallProfile;

/** The gift screen for one user. */
public class GiftSendActivity extends AbstractActivity {
    private static final String KEY_SMALL_PROFILE = "KEY_SMALL_PROFILE";

    public static void startMe(Activity activity, SmallProfile smallProfile) {
        // SmallProfile travels as a Serializable extra, so it has to implement Serializable.
        activity.startActivity(new Intent(activity, GiftSendActivity.class).putExtra(KEY_SMALL_PROFILE, smallProfile));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gift_send);
        SmallProfile smallProfile = (SmallProfile) getIntent().getSerializableExtra(KEY_SMALL_PROFILE);
        ((TextView) findViewById(R.id.tvGiftFor)).setText(getString(R.string.gift_for, smallProfile.getUsername()));
    }
}
