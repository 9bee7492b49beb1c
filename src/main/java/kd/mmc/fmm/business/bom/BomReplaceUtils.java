package kd.mmc.fmm.business.bom;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Replacement-group (替代组) helpers for BOM components: the saved rows of a replacement plan,
 * the group numbers in use and the next free one, and the setting for actual times.
 */
public final class BomReplaceUtils {

    private BomReplaceUtils() {
    }

    /**
     * The saved entries of the BOM that belong to the replacement plan (and to the group, when
     * given), split by entryisreplace: "false" holds the main materials' entry ids and "true" the
     * replacement materials' ones. Both sets are always present and may be changed by the caller.
     */
    public static Map<String, Set<Long>> queryReplaceEntry(long bomId, long planId, String replaceGroup) {
        Map<String, Set<Long>> result = new HashMap<>(4);
        result.put(String.valueOf(false), new HashSet<Long>(16));
        result.put(String.valueOf(true), new HashSet<Long>(16));

        QFilter filter = new QFilter("bomid", "=", bomId);
        filter.and(new QFilter("entryreplaceplan", "=", planId));
        if (StringUtils.isNotEmpty(replaceGroup)) {
            filter.and(new QFilter("entryreplacegroup", "=", replaceGroup));
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("pdm_mftbomentry", "entryid,entryisreplace",
                new QFilter[] {filter});
        for (DynamicObject row : rows) {
            result.get(String.valueOf(row.getBoolean("entryisreplace"))).add(row.getLong("entryid"));
        }
        return result;
    }

    /**
     * Whether an actual time is carried by the change order itself, so that it is not copied to
     * the other rows of a replacement group when the order's adjust type says so.
     * Reads fmm_bomsetting.istimecarried (bool) of the setting record without an org (the
     * system-wide one); false when there is none.
     */
    public static boolean isTimeCarried() {
        DynamicObject setting = QueryServiceHelper.queryOne("fmm_bomsetting", "org,istimecarried",
                new QFilter[] {new QFilter("org", "is null", null)});
        return setting != null && setting.getBoolean("istimecarried");
    }

    /** The non-blank replacement group numbers (entryreplacegroup) of the rows. */
    public static Set<String> getAllReplacementGroupNo(DynamicObjectCollection rows) {
        Set<String> groupNos = new HashSet<>(16);
        if (rows == null) {
            return groupNos;
        }
        for (DynamicObject row : rows) {
            String groupNo = row.getString("entryreplacegroup");
            if (StringUtils.isNotBlank(groupNo)) {
                groupNos.add(groupNo);
            }
        }
        return groupNos;
    }

    /** The highest numeric replacement group number on the grid's rows; 0 when there is none. */
    public static int getMaxReplacementGroupNo(IDataModel model, String entryEntity) {
        int max = 0;
        DynamicObjectCollection rows = model.getEntryEntity(entryEntity);
        if (rows == null) {
            return max;
        }
        for (DynamicObject row : rows) {
            String groupNo = row.getString("entryreplacegroup");
            if (groupNo != null && groupNo.trim().matches("[0-9]+")) {
                max = Math.max(max, Integer.parseInt(groupNo.trim()));
            }
        }
        return max;
    }

    /** A replacement group number as the text kept in entryreplacegroup. */
    public static String transformReplacementNo(int replacementNo) {
        return String.valueOf(replacementNo);
    }
}
