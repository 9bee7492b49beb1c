// Stand-in for the host platform's master-data module: BOM version lookups.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Finds BOM versions (pdm_bomversion) in the store.
 */
public final class BomVersionQueryHelper {

    private BomVersionQueryHelper() {
    }

    /**
     * The id of a version of that material created by that org, of that version rule when ruleId
     * is above 0; 0 when there is none.
     */
    public static Long getBomVersionByMaterial(Long orgId, Long materialId, Long ruleId) {
        QFilter filter = new QFilter("material", "=", materialId).and(new QFilter("createorg", "=", orgId));
        if (ruleId != null && ruleId > 0L) {
            filter.and(new QFilter("versionrule", "=", ruleId));
        }
        DynamicObject version = QueryServiceHelper.queryOne("pdm_bomversion", "id", new QFilter[] {filter});
        return version == null ? 0L : version.getLong("id");
    }
}
