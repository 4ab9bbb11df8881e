package elvora.com.cracknel.models;

import java.util.Date;

/** The data of a successful sendMessage: the stored message's id and time, and the coins left. */
public class ChatMessageResponse {

    private int id;
    private Date ts;
    private int coins;

    public int getId() {
        return id;
    }

    public Date getTs() {
        return ts;
    }

    public int getCoins() {
        return coins;
    }
}
