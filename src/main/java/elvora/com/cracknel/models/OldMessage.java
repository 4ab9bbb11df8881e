package elvora.com.cracknel.models;

import java.util.Date;

/** A history message as getOldMessages/getNewMessages answer it; ismy is 1 for the caller's own. */
public class OldMessage {

    private int id;
    private int ismy;
    private Date ts;
    private String text;

    public int getId() {
        return id;
    }

    public int getIsmy() {
        return ismy;
    }

    public Date getTs() {
        return ts;
    }

    public String getText() {
        return text;
    }
}
