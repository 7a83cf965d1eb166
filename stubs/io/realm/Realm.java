/*
 * Stand-in for Realm's Realm (the real library needs phone-only native code): a small in-memory
 * replacement written from CacheManager.handle_clearCache's calls. Records are kept per class in
 * a static map for the life of the process; delete(Class) clears that class's records.
 */
package io.realm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    public interface Transaction {
        void execute(Realm realm);
    }

    // Package-private: nothing in the app stores records yet. Also the lock of every transaction.
    static final Map<Class<? extends RealmObject>, List<RealmObject>> tables = new HashMap<Class<? extends RealmObject>, List<RealmObject>>();

    private static final Realm defaultInstance = new Realm();

    private Realm() {
    }

    public static Realm getDefaultInstance() {
        return defaultInstance;
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (tables) {
            transaction.execute(this);
        }
    }

    /** The records stay in memory for the process: nothing is held per instance to release. */
    public void close() {
    }

    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (tables) {
            tables.remove(clazz);
        }
    }
}
