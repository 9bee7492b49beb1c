package kd.mmc.fmm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the organisation's BOM setting (fmm_bomsetting) for the rules that keep BOM data unique.
 */
public final class BOMUniqueUtil {

    private BOMUniqueUtil() {
    }

    /**
     * Whether the org validates a replacement group as one unit, so that disabling one member
     * disables the whole group. False when the org has no setting.
     * Reads fmm_bomsetting.repvalidemode (bool): the group-as-one switch of the org's setting.
     */
    public static boolean getRepValideMode(Long orgId) {
        long org = orgId == null ? 0L : orgId.longValue();
        if (org <= 0L) {
            return false;
        }
        DynamicObject setting = QueryServiceHelper.queryOne("fmm_bomsetting", "org,repvalidemode",
                new QFilter[] {new QFilter("org", "=", org)});
        return setting != null && setting.getBoolean("repvalidemode");
    }
}
