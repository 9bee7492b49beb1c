// Stand-in for the host platform's master-data module: material plan info lookups.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Reads material plan info (mpdm_materialplan) from the store.
 */
public final class MaterialPlanQueryHelper {

    private MaterialPlanQueryHelper() {
    }

    /** The first record passing the filters, or null. */
    public static DynamicObject getSingleDataCacheByQFilter(QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle("mpdm_materialplan", "", filters);
    }
}
