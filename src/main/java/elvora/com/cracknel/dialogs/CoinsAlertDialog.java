/*
 * Shows an alert that the user's coins are too few, with a caller-given title and an OK button.
 */
package elvora.com.cracknel.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import elvora.com.cracknel.R;

/** Tells the user that the coins don't cover the message. */
public class CoinsAlertDialog extends DialogFragment {
    private static final String KEY_TITLE = "KEY_TITLE";

    public static CoinsAlertDialog newInstance() {
        return new CoinsAlertDialog();
    }

    /**
     * The title is stored in the arguments so the dialog rebuilds with it after recreation.
     */
    public void show(FragmentManager manager, String tag, String title) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE, title);
        setArguments(args);
        show(manager, tag);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Requires the three-argument show; the two-argument show leaves getArguments() null and
        // this throws NullPointerException.
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getString(KEY_TITLE))
                .setMessage(R.string.not_enough_coins_message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
