// Stand-in for the host platform's master-data module: material production info lookups.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

/**
 * Reads material production info (mpdm_materialmftinfo) from the store.
 */
public final class MaterialMftQueryHelper {

    private MaterialMftQueryHelper() {
    }

    /** The record of that id, or null. */
    public static DynamicObject getDataCacheByID(Long id) {
        return Store.load("mpdm_materialmftinfo", id);
    }
}
