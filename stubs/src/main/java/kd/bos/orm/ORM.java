// Stand-in for the host platform: the id generator of the data layer.
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Gives new primary keys: one increasing sequence for all entities, from 1000000.
 */
public class ORM {

    private static final AtomicLong NEXT = new AtomicLong(1000000L);

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entity) {
        return NEXT.getAndIncrement();
    }
}
