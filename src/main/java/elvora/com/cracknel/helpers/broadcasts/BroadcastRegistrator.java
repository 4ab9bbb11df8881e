package elvora.com.cracknel.helpers.broadcasts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * A BroadcastReceiver that registers itself globally for one action and can unregister again.
 */
public abstract class BroadcastRegistrator extends BroadcastReceiver {

    private Context registeredContext;

    public void register(Context context, String action) {
        registeredContext = context;
        context.registerReceiver(this, new IntentFilter(action));
    }

    /** Does nothing when not registered. */
    public void unregister(Context context) {
        if (registeredContext == null) return;
        registeredContext.unregisterReceiver(this);
        registeredContext = null;
    }
}
