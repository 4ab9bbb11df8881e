package elvora.com.cracknel.models;

import java.io.Serializable;

/**
 * A user as the server sends it (Gson fills the fields). The signed-in user is kept by MyApplication.
 */
public class User implements Serializable {

    private int userId;
    private String username;
    private int age;
    private String gender;
    private int imagesCount;
    private int coins;
    /** Push codes the user gets system notifications for. */
    private int[] settings;
    private String country;
    private Config config;
    private int supportUserId;
    private UserImage[] images;
    private String xmppPassword;

    public int getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public int getAge() {
        return age;
    }

    public String getGender() {
        return gender;
    }

    public int getImagesCount() {
        return imagesCount;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public int[] getSettings() {
        return settings;
    }

    public String getCountry() {
        return country;
    }

    public Config getConfig() {
        return config;
    }

    public int getSupportUserId() {
        return supportUserId;
    }

    public UserImage[] getImages() {
        return images;
    }

    public String getXmppPassword() {
        return xmppPassword;
    }
}
