/*
 * Shows an offline notice as a TextView, toggled through showView.
 */
package elvora.com.cracknel.custom.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/** An "offline" strip: shown while offline, gone while online. */
public class NetworkStateView extends TextView {

    /**
     * This two-argument constructor is the one layout inflation uses.
     */
    public NetworkStateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showView(boolean online) {
        setVisibility(online ? GONE : VISIBLE);
    }
}
