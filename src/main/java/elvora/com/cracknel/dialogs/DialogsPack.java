/*
 * Builds message dialogs with an OK button, and with a Cancel button in the four-argument form,
 * leaving the caller to show them. All overloads share builder, so every dialog gets the same
 * message and positive button.
 */
package elvora.com.cracknel.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/** Message dialogs with an OK button (and a Cancel button in the four-argument form). */
public class DialogsPack {

    public static Dialog getSimpleDialog(Context context, String message) {
        // A null listener still gives a working OK button, which only dismisses the dialog.
        return getSimpleDialog(context, message, null);
    }

    public static Dialog getSimpleDialog(Context context, String message, DialogInterface.OnClickListener okListener) {
        return builder(context, message, okListener).create();
    }

    public static Dialog getSimpleDialog(Context context, String message, DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnClickListener cancelListener) {
        // A null cancelListener likewise just dismisses.
        return builder(context, message, okListener).setNegativeButton(android.R.string.cancel, cancelListener).create();
    }

    private static AlertDialog.Builder builder(Context context, String message, DialogInterface.OnClickListener okListener) {
        return new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, okListener);
    }
}
