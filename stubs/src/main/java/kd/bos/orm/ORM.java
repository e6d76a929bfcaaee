// Stand-in for the platform class of this name: the id generator.
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ORM {
    private static final AtomicLong NEXT_ID = new AtomicLong(100001L);

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityNumber) {
        return NEXT_ID.getAndIncrement();
    }

    public long genLongId(DynamicObjectType type) {
        return NEXT_ID.getAndIncrement();
    }

    /** Stand-in: keeps generated ids above the ids of records stored with an id of their own. */
    public static void reserve(long usedId) {
        NEXT_ID.accumulateAndGet(usedId + 1, Math::max);
    }
}
