/*
 * Counts messages in a private "evaluation" preferences file and, on every tenth, shows a simple
 * dialog asking the user to rate the app.
 */
package elvora.com.cracknel.activities.evaluation;

import android.content.Context;
import android.content.SharedPreferences;

import elvora.com.cracknel.R;
import elvora.com.cracknel.dialogs.DialogsPack;

/** Asks the user to rate the app once in a while. */
public class EvaluationUtils {

    private static final String KEY_SENT = "sent_messages";
    private static final int ASK_EVERY = 10;

    /** Counts a sent message; every ASK_EVERY-th one shows the rating request. */
    public static void checkForEvaluation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("evaluation", Context.MODE_PRIVATE);
        // The count starts from 0 when nothing is stored, so the first call stores 1.
        int sent = prefs.getInt(KEY_SENT, 0) + 1;
        prefs.edit().putInt(KEY_SENT, sent).apply();
        // With ASK_EVERY at 10 the dialog shows on the 10th, 20th, 30th call and so on, never on
        // the first nine.
        if (sent % ASK_EVERY == 0) {
            DialogsPack.getSimpleDialog(context, context.getString(R.string.evaluation_ask)).show();
        }
    }
}
