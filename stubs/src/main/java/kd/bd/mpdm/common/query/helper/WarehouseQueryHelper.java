// Stand-in for the host platform's master-data module: warehouse lookups.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * Reads warehouses (bd_warehouse) from the store.
 */
public final class WarehouseQueryHelper {

    private WarehouseQueryHelper() {
    }

    /** The record of that id, or null. */
    public static DynamicObject getDataCacheByID(Long id) {
        return Store.load("bd_warehouse", id);
    }
}
