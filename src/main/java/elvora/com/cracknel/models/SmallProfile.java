package elvora.com.cracknel.models;

import java.io.Serializable;

/** The few user fields a chat or a list row needs. */
public class SmallProfile implements Serializable {

    private int userId;
    private String image;
    private String username;

    public SmallProfile(int userId, String image, String username) {
        this.userId = userId;
        this.image = image;
        this.username = username;
    }

    public int getUserId() {
        return userId;
    }

    public String getImage() {
        return image;
    }

    public String getUsername() {
        return username;
    }
}
