package elvora.com.cracknel.models;

import java.io.Serializable;

/** Message pricing: message_cost coins per started block of message_length characters. */
public class Config implements Serializable {

    private int message_cost;
    private int message_length;

    public int getMessage_cost() {
        return message_cost;
    }

    public int getMessage_length() {
        return message_length;
    }
}
