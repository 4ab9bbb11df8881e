package elvora.com.cracknel.helpers;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeFormatingTools {

    private static final String TAG = "TimeFormatingTools";

    /** Parses value with the SimpleDateFormat pattern in the default time zone; null if it does not match. */
    public static Date convertStringToDate(String value, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(value);
        } catch (ParseException | NullPointerException e) {
            Log.w(TAG, "convertStringToDate: " + value + " does not match " + pattern);
            return null;
        }
    }
}
