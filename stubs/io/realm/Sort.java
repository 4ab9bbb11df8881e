// Stand-in for Realm (io.realm): the real one needs Android native code and a Gradle transform.
package io.realm;

public enum Sort {
    ASCENDING, DESCENDING
}
