/*
 * Turns the server's negative error ids into localized messages.
 */
package elvora.com.cracknel.factories;

import android.content.Context;

import elvora.com.cracknel.R;

/** Maps the server's error ids (GenericResponse.getId when success is false) to texts. */
public class ErrorsFactory {

    public static String getMessageByCode(Context context, int id) {
        // For example, -3 gives error_user_not_found; any unlisted id, including 0 and -1, gives
        // error_unknown.
        switch (id) {
            case -2:
                return context.getString(R.string.error_not_enough_coins);
            case -3:
                return context.getString(R.string.error_user_not_found);
            case -4:
                return context.getString(R.string.error_payment_not_verified);
            default:
                return context.getString(R.string.error_unknown);
        }
    }
}
