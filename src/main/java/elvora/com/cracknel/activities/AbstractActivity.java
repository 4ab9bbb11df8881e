/*
 * Base for the app's screens, combining keyboard helpers with an in-app push banner. Between
 * onResume and onPause a BroadcastRegistrator listens under AbstractActivity's own canonical name
 * and shows each received PushMessage as a long toast. Because the name is that of the base class,
 * every subclass listens under the same one, and only the resumed screen shows the banner.
 */
package elvora.com.cracknel.activities;

import android.content.Context;
import android.content.Intent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import elvora.com.cracknel.helpers.General;
import elvora.com.cracknel.helpers.PushMessagesDispatcher;
import elvora.com.cracknel.helpers.broadcasts.BroadcastRegistrator;
import elvora.com.cracknel.models.pushs.PushMessage;

/**
 * Base activity: soft keyboard helpers, and while resumed an in-app banner for every push that
 * PushMessagesDispatcher broadcasts to this class's canonical name.
 */
public abstract class AbstractActivity extends FragmentActivity {

    /**
     * One receiver per activity instance, registered and unregistered in step with the resume and
     * pause lifecycle.
     */
    private final BroadcastRegistrator pushReceiver = new BroadcastRegistrator() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Assumes every broadcast on this channel carries a PushMessage under
            // KEY_PUSH_MESSAGE; a missing extra makes the next line throw NullPointerException.
            PushMessage pushMessage = (PushMessage) intent.getSerializableExtra(PushMessagesDispatcher.KEY_PUSH_MESSAGE);
            Toast.makeText(AbstractActivity.this, pushMessage.getPushTitle(context) + "\n" + pushMessage.getPushBody(context),
                    Toast.LENGTH_LONG).show();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // getCanonicalName() of the base class is the same string for every subclass, so all
        // screens share one channel.
        pushReceiver.register(this, AbstractActivity.class.getCanonicalName());
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, mirroring the registration after super.onResume, so a
        // paused screen never shows a banner.
        pushReceiver.unregister(this);
        super.onPause();
    }

    public void hideSoftKeyboard() {
        // Any window token of this activity works for hiding, so the decor view's is used and no
        // particular field needs focus.
        getInputMethodManager().hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    /** Focuses the field and opens the keyboard for it, also on later focus. */
    public void showSoftKeyboard(EditText editText) {
        General.setShowSoftInputOnFocus(editText, true);
        // Focus comes first because showSoftInput acts only on the view that currently has input
        // focus.
        editText.requestFocus();
        getInputMethodManager().showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    private InputMethodManager getInputMethodManager() {
        return (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
