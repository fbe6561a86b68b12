/* Stand-in for the host platform's API. */
package kd.bos.servicehelper;

import kd.bos.orm.MemoryStore;

public class DBServiceHelper {

    /** Ids from a rising sequence per table. */
    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = MemoryStore.nextId(table);
        }
        return ids;
    }
}
