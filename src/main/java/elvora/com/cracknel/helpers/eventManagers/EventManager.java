package elvora.com.cracknel.helpers.eventManagers;

import android.content.Context;
import android.os.Bundle;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

/** Logs the app's analytics events to Facebook. */
public class EventManager {

    private static EventManager instance;
    private final AppEventsLogger logger;

    private EventManager(Context context) {
        logger = AppEventsLogger.newLogger(context);
    }

    public static synchronized EventManager getInstance(Context context) {
        if (instance == null) instance = new EventManager(context.getApplicationContext());
        return instance;
    }

    /** Facebook's added-to-cart event for one item, valued at price. */
    public void addedToCartEvent(String itemId, String type, String currency, double price) {
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, itemId);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, type);
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, price, params);
    }
}
