// Stand-in for the host platform's master-data module: material lookups.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * Reads materials (bd_material) from the store.
 */
public final class MaterialQueryHelper {

    private MaterialQueryHelper() {
    }

    /** The record of that id, or null. */
    public static DynamicObject getDataCacheByID(Long id) {
        return Store.load("bd_material", id);
    }
}
