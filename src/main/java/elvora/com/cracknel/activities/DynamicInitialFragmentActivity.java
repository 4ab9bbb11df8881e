/*
 * Opens with the fragment described by its launch intent. createIntent stores the fragment's class
 * name, tag and argument bundle as extras. On a fresh creation, onCreate rebuilds the fragment
 * through the FragmentFactory and draws it without a back stack entry.
 */
package elvora.com.cracknel.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/** Opens with the fragment class, tag and arguments given in its intent. */
public class DynamicInitialFragmentActivity extends DynamicFragmentActivity {
    private static final String KEY_FRAGMENT_CLASS = "KEY_FRAGMENT_CLASS";
    private static final String KEY_FRAGMENT_TAG = "KEY_FRAGMENT_TAG";
    private static final String KEY_FRAGMENT_ARGS = "KEY_FRAGMENT_ARGS";

    public static Intent createIntent(Context context, Class<? extends Fragment> fragmentClass, String tag, Bundle args) {
        // The class is passed by name because an intent extra holds a string, not a Class; args
        // may be null.
        return new Intent(context, DynamicInitialFragmentActivity.class)
                .putExtra(KEY_FRAGMENT_CLASS, fragmentClass.getName())
                .putExtra(KEY_FRAGMENT_TAG, tag)
                .putExtra(KEY_FRAGMENT_ARGS, args);
    }

    public static void startMe(Activity activity, Class<? extends Fragment> fragmentClass, String tag, Bundle args) {
        activity.startActivity(createIntent(activity, fragmentClass, tag, args));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a re-creation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            // The default FragmentFactory instantiates by reflection, so the class needs a public
            // no-argument constructor.
            Fragment fragment = getSupportFragmentManager().getFragmentFactory()
                    .instantiate(getClassLoader(), intent.getStringExtra(KEY_FRAGMENT_CLASS));
            // getBundleExtra gives null when no args were passed, leaving the fragment without
            // arguments.
            fragment.setArguments(intent.getBundleExtra(KEY_FRAGMENT_ARGS));
            // No back stack entry, so back leaves the activity instead of showing an empty
            // container.
            drawFragment(fragment, intent.getStringExtra(KEY_FRAGMENT_TAG), false);
        }
    }
}
