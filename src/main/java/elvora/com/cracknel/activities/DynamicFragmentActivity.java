/*
 * Hosts one fragment at a time in R.id.flFragmentContainer, swapping it in drawFragment. On back,
 * a RecyclerViewFragment in the container is asked first and can consume the press; otherwise the
 * normal back handling pops the back stack or finishes the activity.
 */
package elvora.com.cracknel.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import elvora.com.cracknel.R;
import elvora.com.cracknel.fragments.RecyclerViewFragment;

/** An activity that shows one fragment at a time in its container. */
public class DynamicFragmentActivity extends AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must provide flFragmentContainer, which both drawFragment and onBackPressed
        // look up.
        setContentView(R.layout.activity_dynamic_fragment);
    }

    /** Replaces the shown fragment; with addToBackStack, back returns to the previous one. */
    public void drawFragment(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.flFragmentContainer, fragment, tag);
        if (addToBackStack) {
            // The back stack entry is named by the tag, so it can later be popped by name.
            transaction.addToBackStack(tag);
        }
        // commit() runs asynchronously, so the new fragment is not findable until the transaction
        // executes; committing after state is saved throws IllegalStateException.
        transaction.commit();
    }

    /** The shown fragment may consume the back press first. */
    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.flFragmentContainer);
        // Only RecyclerViewFragment is consulted; a true result consumes the press and stops the
        // activity from going back.
        if (fragment instanceof RecyclerViewFragment && ((RecyclerViewFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
