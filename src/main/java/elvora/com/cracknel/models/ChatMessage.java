package elvora.com.cracknel.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

/**
 * One chat message as shown and cached (Realm, keyed by id). chatId joins both user ids.
 */
public class ChatMessage extends RealmObject {

    @PrimaryKey
    private int id;
    private int userId;
    private String username;
    private int age;
    private String gender;
    private String image;
    private int images_count;
    private Date ts;
    private String body;
    private long chatId;
    private String type;
    private boolean oldMessage;
    private boolean isMy;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setAge(int age) {
        this.age = age;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImages_count(int images_count) {
        this.images_count = images_count;
    }

    public Date getTs() {
        return ts;
    }

    public void setTs(Date ts) {
        this.ts = ts;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setChatId(long chatId) {
        this.chatId = chatId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOldMessage(boolean oldMessage) {
        this.oldMessage = oldMessage;
    }

    /**
     * Marked own (history) or sent by the signed-in user: createMyMessage(text, response) sets
     * only the user id, XMPP and history messages leave it 0.
     */
    public boolean isMy() {
        return isMy;
    }

    public void setIsMy(boolean isMy) {
        this.isMy = isMy;
    }

    public boolean isIncoming() {
        return !isMy;
    }
}
