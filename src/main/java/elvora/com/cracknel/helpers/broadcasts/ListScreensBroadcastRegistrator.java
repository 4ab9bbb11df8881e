package elvora.com.cracknel.helpers.broadcasts;

import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

/**
 * Delivers items to list screens: the action is the list fragment's canonical name, the item a
 * Serializable extra. A list screen registers a subclass for its own class and gets onItemAdded.
 */
public abstract class ListScreensBroadcastRegistrator extends BroadcastRegistrator {

    public static final String KEY_ITEM = "KEY_ITEM";

    public static void sendAddBroadcast(Context context, Object item, Class<?> listFragmentClass) {
        Intent intent = new Intent(listFragmentClass.getCanonicalName());
        intent.putExtra(KEY_ITEM, (Serializable) item);
        context.sendBroadcast(intent);
    }

    public void register(Context context, Class<?> listFragmentClass) {
        register(context, listFragmentClass.getCanonicalName());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        onItemAdded(intent.getSerializableExtra(KEY_ITEM));
    }

    /** Called on the main thread with the item that was sent to this list screen. */
    public abstract void onItemAdded(Object item);
}
