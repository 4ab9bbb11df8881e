/*
 * Generic server reply holding an id, a success flag, a typed data payload and a public path.
 */
package elvora.com.cracknel.models;

public class GenericResponse<T> {


    private int id;
    private boolean success;
    private T data;


    public String path;


    public int getId() {
        return id;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }



}
