// Stand-in for Realm (io.realm): the real one needs Android native code and a Gradle transform.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/** A snapshot of the rows a query found (the real one is live). */
public class RealmResults<E> extends ArrayList<E> {

    /**
     * Being an ArrayList, it accepts add, which Realm's results reject.
     */
    RealmResults(Collection<E> rows) {
        super(rows);
    }
}
