// Stand-in for Realm (io.realm): the real one needs Android native code and a Gradle transform.
package io.realm;

import io.realm.annotations.PrimaryKey;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** An in-memory store: one table per class, rows keyed by their @PrimaryKey field. */
public class Realm {

    private final Map<Class<?>, Map<Object, Object>> tables = new HashMap<>();
    private boolean inTransaction;

    public void beginTransaction() {
        inTransaction = true;
    }

    public void commitTransaction() {
        inTransaction = false;
    }

    /** Stores each object, replacing a stored one with the same primary key. */
    public synchronized <E extends RealmObject> void copyToRealmOrUpdate(Iterable<E> objects) {
        if (!inTransaction) throw new IllegalStateException("Not in a transaction");
        for (E object : objects) {
            // Stores the object itself, not a managed copy as Realm makes, so later changes to it
            // show in the table even outside a transaction.
            table(object.getClass()).put(RealmQuery.value(object, primaryKey(object.getClass())), object);
        }
    }

    @SuppressWarnings("unchecked")
    public synchronized <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>((Collection<E>) (Collection<?>) table(clazz).values());
    }

    private Map<Object, Object> table(Class<?> clazz) {
        Map<Object, Object> table = tables.get(clazz);
        if (table == null) {
            table = new LinkedHashMap<>();
            tables.put(clazz, table);
        }
        return table;
    }

    private static String primaryKey(Class<?> clazz) {
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(PrimaryKey.class)) return field.getName();
        }
        throw new IllegalArgumentException(clazz + " has no @PrimaryKey");
    }
}
