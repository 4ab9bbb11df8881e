package elvora.com.cracknel.models;

import java.io.Serializable;

/** Server paths of one user picture and its thumbnail. */
public class UserImage implements Serializable {

    private String path;
    private String thumb;

    public String getPath() {
        return path;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }
}
