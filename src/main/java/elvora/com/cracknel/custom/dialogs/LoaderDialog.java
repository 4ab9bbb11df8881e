/*
 * Shows a modal "loading" spinner that only code can close, through dismiss() on the dialog that
 * show returns.
 */
package elvora.com.cracknel.custom.dialogs;

import android.app.ProgressDialog;
import android.content.Context;

import elvora.com.cracknel.R;

/** A spinner dialog that can't be cancelled by the user; dismiss() closes it. */
public class LoaderDialog extends ProgressDialog {

    private LoaderDialog(Context context) {
        super(context);
    }

    public static LoaderDialog show(Context context) {
        LoaderDialog dialog = new LoaderDialog(context);
        dialog.setMessage(context.getString(R.string.loading));
        // Blocks both the back button and outside touches from closing it.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
