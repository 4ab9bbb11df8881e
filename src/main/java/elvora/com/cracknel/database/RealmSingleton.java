/*
 * Hands out a single lazily created, synchronized Realm instance for the whole process.
 */
package elvora.com.cracknel.database;

import io.realm.Realm;

/**
 * The app's one Realm.
 */
public class RealmSingleton {

    private static Realm instance;

    public static synchronized Realm getInstance() {
        if (instance == null) {
            instance = new Realm();
        }
        return instance;
    }
}
