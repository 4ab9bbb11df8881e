// Stand-in for Realm (io.realm): the real one needs Android native code and a Gradle transform.
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/** Filters the rows of one class step by step; fields are read by reflection. */
public class RealmQuery<E> {

    private final List<E> rows;

    RealmQuery(Collection<E> rows) {
        // Rows are copied when where() is called, so rows written before findAllSorted are missed;
        // Realm runs the query only when results are fetched.
        this.rows = new ArrayList<>(rows);
    }

    public RealmQuery<E> equalTo(String field, long value) {
        return keep(field, value, 0);
    }

    public RealmQuery<E> lessThan(String field, int value) {
        return keep(field, value, -1);
    }

    private RealmQuery<E> keep(String field, long value, int wanted) {
        Iterator<E> it = rows.iterator();
        while (it.hasNext()) {
            long v = ((Number) value(it.next(), field)).longValue();
            if (Long.signum(Long.compare(v, value)) != wanted) it.remove();
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public RealmResults<E> findAllSorted(final String field, Sort sort) {
        final int sign = sort == Sort.ASCENDING ? 1 : -1;
        RealmResults<E> results = new RealmResults<>(rows);
        Collections.sort(results, new Comparator<E>() {
            @Override
            public int compare(E a, E b) {
                return sign * ((Comparable<Object>) value(a, field)).compareTo(value(b, field));
            }
        });
        return results;
    }

    static Object value(Object row, String field) {
        try {
            Field f = row.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(row);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No field " + field + " in " + row.getClass(), e);
        }
    }
}
