package elvora.com.cracknel.helpers;

import android.widget.EditText;

public class General {

    /** Whether focusing the field opens the soft keyboard. */
    public static void setShowSoftInputOnFocus(EditText editText, boolean show) {
        editText.setShowSoftInputOnFocus(show);
    }
}
