package kd.mmc.fmm.business.bom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.common.enums.MFTBOMEntryTypeEnum;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * Business rules of the manufacturing BOM form: the layout its BOM type (mpdm_bomtype) gives,
 * the selection filters of its material and version lists, and the values derived from a chosen
 * material for the header and the component rows.
 */
public final class MFTBomEditbusiness {

    /** BOM type purpose: production BOM. */
    private static final String PURPOSE_PRODUCTION = "A";
    /** BOM type purpose: configuration BOM. */
    private static final String PURPOSE_CONFIG = "C";

    /** Header and component columns of a BOM kept on the material's production info. */
    private static final String[] MATINFO_KEYS = {"material", "entrymaterial", "entrymaterialname", "entrymaterialmodel"};
    /** Header and component columns of a BOM kept on the material itself. */
    private static final String[] MATID_KEYS = {"materialid", "materialidname", "materialidmodel", "entrymaterialid",
            "entrymatidname", "entrymatidmodel"};
    /** Component fields that only a stock-material row (entry type STORAGE) uses. */
    private static final String[] STORAGE_KEYS = {"entrymaterialattr"};
    /** Component fields that only a configuration BOM uses. */
    private static final String[] CONFIG_KEYS = {"featuretype", "feature"};

    /** Feature type of an optional feature (可选特征); "A" is a mandatory one. */
    private static final String FEATURETYPE_OPTIONAL = "B";

    private MFTBomEditbusiness() {
    }

    /**
     * Shows the material columns the type works with and hides the others: the material's own
     * columns (materialid, entrymaterialid and their name and model) or its production info's
     * (material, entrymaterial and their name and model).
     * Reads mpdm_bomtype.usematerialid (bool): the type's BOMs are kept on the material itself.
     */
    public static void matOrMatId(DynamicObject typeObj, IFormView view) {
        if (typeObj == null || view == null) {
            return;
        }
        boolean useMaterialId = typeObj.getBoolean("usematerialid");
        view.setVisible(useMaterialId, MATID_KEYS);
        view.setVisible(!useMaterialId, MATINFO_KEYS);
    }

    /**
     * Shows the row-number (entryseq) and level (entrylevel) columns when the type numbers its
     * components, and then gives each row without a number the next one after the highest.
     * Reads mpdm_bomtype.showentryseq (bool): the type numbers its components.
     */
    public static void setEntryType(DynamicObject typeObj, IFormView view, IDataModel dm) {
        if (typeObj == null || view == null || dm == null) {
            return;
        }
        boolean showSeq = typeObj.getBoolean("showentryseq");
        view.setVisible(showSeq, "entryseq", "entrylevel");
        if (!showSeq) {
            return;
        }
        int rowCount = dm.getEntryRowCount("entry");
        int maxSeq = 0;
        for (int row = 0; row < rowCount; row++) {
            maxSeq = Math.max(maxSeq, intOf(dm.getValue("entryseq", row)));
        }
        // 行号是默认值，不算用户修改
        for (int row = 0; row < rowCount; row++) {
            if (intOf(dm.getValue("entryseq", row)) > 0) {
                continue;
            }
            maxSeq++;
            dm.beginInit();
            dm.setValue("entryseq", maxSeq, row);
            dm.endInit();
            view.updateView("entryseq", row);
        }
    }

    /**
     * Makes the header's replacement-number fields editable only for types that use them.
     * Reads mpdm_bomtype.enablereplaceno (bool): the type's BOMs carry a replacement number.
     */
    public static void setReplacenoEnable(DynamicObject typeObj, IFormView view) {
        if (typeObj == null || view == null) {
            return;
        }
        view.setEnable(typeObj.getBoolean("enablereplaceno"), "replaceno", "replacenonum");
    }

    /**
     * Makes the component material column of the type (entrymaterialid when it keeps BOMs on the
     * material itself, else entrymaterial) editable and locks the other one. After a type change
     * the component grid is redrawn with its new columns.
     * Reads mpdm_bomtype.usematerialid (bool), as matOrMatId.
     */
    public static void isEntryMatInfoEnable(DynamicObject typeObj, IFormView view, IDataModel dm,
            boolean isTypeChange) {
        if (typeObj == null || view == null || dm == null) {
            return;
        }
        boolean useMaterialId = typeObj.getBoolean("usematerialid");
        view.setEnable(useMaterialId, "entrymaterialid");
        view.setEnable(!useMaterialId, "entrymaterial");
        if (isTypeChange) {
            view.updateView("entry");
        }
    }

    /**
     * Sets each component row's hasbom: whether a BOM (pdm_mftbom) exists whose product is the
     * row's material (entrymaterialid). Written as data, not as a user's edit.
     */
    public static void setHasEntryBom(IDataModel dm) {
        if (dm == null) {
            return;
        }
        int rowCount = dm.getEntryRowCount("entry");
        List<Long> materialIds = new ArrayList<>(rowCount);
        for (int row = 0; row < rowCount; row++) {
            long materialId = refId(dm.getValue("entrymaterialid", row));
            if (materialId > 0L) {
                materialIds.add(materialId);
            }
        }
        Set<Long> withBom = new HashSet<>(16);
        if (!materialIds.isEmpty()) {
            DynamicObjectCollection boms = QueryServiceHelper.query("pdm_mftbom", "materialid",
                    new QFilter[] {new QFilter("materialid", "in", materialIds)});
            for (DynamicObject bom : boms) {
                withBom.add(bom.getLong("materialid"));
            }
        }
        dm.beginInit();
        for (int row = 0; row < rowCount; row++) {
            dm.setValue("hasbom", withBom.contains(refId(dm.getValue("entrymaterialid", row))), row);
        }
        dm.endInit();
    }

    /**
     * Sets each component row's hasconfigrule: whether the row has characteristic rules (rows in
     * its subentryentity). Written as data, not as a user's edit.
     */
    public static void setHasEntryConfigRule(IDataModel dm) {
        if (dm == null) {
            return;
        }
        DynamicObjectCollection rows = dm.getEntryEntity("entry");
        dm.beginInit();
        for (int row = 0; row < rows.size(); row++) {
            DynamicObjectCollection rules = rows.get(row).getDynamicObjectCollection("subentryentity");
            dm.setValue("hasconfigrule", rules != null && !rules.isEmpty(), row);
        }
        dm.endInit();
    }

    /**
     * The version list (pdm_bomversion) filter: versions of the material (none without one), of
     * the type's version rule when it has one.
     */
    public static QFilter createVerFilter(DynamicObject typeObj, DynamicObject matObj) {
        QFilter filter = new QFilter("material", "=", MMCUtils.getDynamicObjectPK(matObj));
        long ruleId = typeObj == null ? 0L : refId(typeObj.get("versionrule"));
        if (ruleId > 0L) {
            filter.and(new QFilter("versionrule", "=", ruleId));
        }
        return filter;
    }

    /**
     * The component material list (bd_material) filter: not the product itself, and the
     * configuration properties the type's purpose allows (production "" or "1", configuration
     * also "2"). Null when there is neither a product nor a purpose rule.
     */
    public static QFilter filterEntryMaterial(DynamicObject matObj, DynamicObject typeObj) {
        String purpose = typeObj == null ? null : typeObj.getString("purpose");
        QFilter filter = null;
        if (PURPOSE_PRODUCTION.equals(purpose)) {
            filter = new QFilter("configproperties", "in", Arrays.asList("", "1"));
        } else if (PURPOSE_CONFIG.equals(purpose)) {
            filter = new QFilter("configproperties", "in", Arrays.asList("", "1", "2"));
        }
        long productId = MMCUtils.getDynamicObjectPK(matObj);
        if (productId > 0L) {
            QFilter notProduct = new QFilter("id", "<>", productId);
            filter = filter == null ? notProduct : filter.and(notProduct);
        }
        return filter;
    }

    /**
     * The header product list (bd_material) filter by the type's purpose: a configuration BOM
     * is made for a configured material ("2"), a production BOM for an ordinary one ("" or "1").
     * Null without a type or for another purpose.
     */
    public static QFilter getMaterialIdFilter(DynamicObject typeObj) {
        String purpose = typeObj == null ? null : typeObj.getString("purpose");
        if (PURPOSE_CONFIG.equals(purpose)) {
            return new QFilter("configproperties", "=", "2");
        } else if (PURPOSE_PRODUCTION.equals(purpose)) {
            return new QFilter("configproperties", "in", Arrays.asList("", "1"));
        }
        return null;
    }

    /**
     * Fills the header from a newly chosen product (materialid) for the org: material gets the
     * product's production info (mpdm_materialmftinfo of that material, and of the org when there
     * is one) without raising its change, yieldrate the org's material plan yield (1 when none)
     * and qtybaseunit the product's base unit.
     */
    public static void setMaterialInfoByMaterial(IDataModel dm, DynamicObject createOrgObj, DynamicObject matObj) {
        if (dm == null) {
            return;
        }
        long materialId = MMCUtils.getDynamicObjectPK(matObj);
        long orgId = MMCUtils.getDynamicObjectPK(createOrgObj);
        Object matInfoId = null;
        BigDecimal yield = BigDecimal.ONE;
        Object baseUnitId = null;
        if (materialId > 0L) {
            matInfoId = findMaterialInfoId(materialId, orgId);
            if (orgId > 0L) {
                DynamicObject plan = MaterialPlanQueryHelper.getSingleDataCacheByQFilter(new QFilter[] {
                        new QFilter("masterid", "=", materialId), new QFilter("createorg", "=", orgId)});
                if (plan != null && plan.getBigDecimal("yield") != null) {
                    yield = plan.getBigDecimal("yield");
                }
            }
            long unitId = refId(matObj.get("baseunit"));
            baseUnitId = unitId > 0L ? unitId : null;
        }
        // 生产信息随物料带出，不再触发物料的改变事件
        dm.beginInit();
        dm.setValue("material", matInfoId);
        dm.endInit();
        dm.setValue("yieldrate", yield);
        dm.setValue("qtybaseunit", baseUnitId);
    }

    /** Removes every co-product row (copentry). */
    public static void DeleteCOPENTRY(IDataModel model) {
        if (model == null) {
            return;
        }
        model.deleteEntryData("copentry");
    }

    /**
     * Sets which fields of the component row are editable: the stock fields (entrymaterialattr)
     * only on a stock-material row (entry type STORAGE), the feature fields (featuretype,
     * feature) only in a configuration BOM (purpose "C"). With clearLocked, the fields it locks
     * are emptied (as data, not as a user's edit).
     */
    public static void setEntryFieldInput(DynamicObject entryObj, String purpose, IFormView fv, IDataModel dm,
            boolean clearLocked, int rowIndex) {
        if (fv == null || dm == null || rowIndex < 0) {
            return;
        }
        String entryType = entryObj == null ? MMCUtils.getDataModelStringData(dm, "entrytype", rowIndex)
                : entryObj.getString("entrytype");
        boolean isStorage = MFTBOMEntryTypeEnum.STORAGE.getValue().equals(entryType);
        boolean isConfig = PURPOSE_CONFIG.equals(purpose);
        fv.setEnable(isStorage, rowIndex, STORAGE_KEYS);
        fv.setEnable(isConfig, rowIndex, CONFIG_KEYS);
        if (!clearLocked) {
            return;
        }
        List<String> cleared = new ArrayList<>(4);
        if (!isStorage) {
            cleared.addAll(Arrays.asList(STORAGE_KEYS));
        }
        if (!isConfig) {
            cleared.addAll(Arrays.asList(CONFIG_KEYS));
        }
        dm.beginInit();
        for (String key : cleared) {
            dm.setValue(key, null, rowIndex);
        }
        dm.endInit();
        for (String key : cleared) {
            fv.updateView(key, rowIndex);
        }
    }

    /**
     * Fills a component row from its newly chosen material (entrymaterialid) for the org: the
     * material's production info (mpdm_materialmftinfo of that material, and of the org when
     * there is one) goes to entrymaterial, whose change fills the rest of the row; then entryunit
     * gets the material's base unit and entrynumber its number. Without production info the row's
     * entrymaterial is emptied quietly, so the chosen material stays.
     */
    public static void setEntryMaterialInfoByMaterial(IDataModel dm, DynamicObject createOrgObj, ChangeData changeData,
            int rowIndex, IFormView fv) {
        if (dm == null || rowIndex < 0) {
            return;
        }
        Object newValue = changeData == null ? null : changeData.getNewValue();
        DynamicObject matObj = newValue instanceof DynamicObject ? (DynamicObject) newValue : null;
        long materialId = MMCUtils.getDynamicObjectPK(matObj);
        long orgId = MMCUtils.getDynamicObjectPK(createOrgObj);
        Object matInfoId = materialId > 0L ? findMaterialInfoId(materialId, orgId) : null;
        long currentInfoId = refId(dm.getValue("entrymaterial", rowIndex));
        if (matInfoId != null || materialId <= 0L) {
            if (currentInfoId != refId(matInfoId)) {
                dm.setValue("entrymaterial", matInfoId, rowIndex);
            }
        } else if (currentInfoId > 0L) {
            dm.beginInit();
            dm.setValue("entrymaterial", null, rowIndex);
            dm.endInit();
            if (fv != null) {
                fv.updateView("entrymaterial", rowIndex);
            }
        }
        long unitId = matObj == null ? 0L : refId(matObj.get("baseunit"));
        dm.setValue("entryunit", unitId > 0L ? unitId : null, rowIndex);
        dm.setValue("entrynumber", matObj == null ? null : matObj.getString("number"), rowIndex);
    }

    /**
     * Sets the row's defaults for its new feature type: opt (optional component) is ticked for an
     * optional feature ("B") and cleared otherwise, and a row without a feature type loses its
     * feature.
     */
    public static void setDefaultValueByFeatureType(IDataModel dm, ChangeData changeData, int rowIndex) {
        if (dm == null || changeData == null || rowIndex < 0) {
            return;
        }
        Object newValue = changeData.getNewValue();
        String featureType = newValue == null ? null : newValue.toString();
        dm.setValue("opt", FEATURETYPE_OPTIONAL.equals(featureType), rowIndex);
        if (MMCUtils.isEmptyString(featureType) && dm.getValue("feature", rowIndex) != null) {
            dm.setValue("feature", null, rowIndex);
        }
    }

    /**
     * Whether the material (a production info record) is used by version under this type: the
     * type has a version rule and the material (masterid) has isenablematerialversion; a
     * co-product's material must also be a joint product (isjointproduct).
     */
    public static boolean isEntryMaterialVersion(DynamicObject matInfoObj, DynamicObject typeObj, boolean isCopEntry) {
        if (matInfoObj == null || typeObj == null || refId(typeObj.get("versionrule")) <= 0L) {
            return false;
        }
        DynamicObject material = materialOf(matInfoObj);
        if (!MMCUtils.getDynamicObjectBooleanData(material, "isenablematerialversion")) {
            return false;
        }
        return !isCopEntry || matInfoObj.getBoolean("isjointproduct");
    }

    /** Whether the header's BOM type is a configuration type (purpose "C"). */
    public static boolean isConfigType(IDataModel dm) {
        DynamicObject type = MMCUtils.getDataModelDynamicObjectData(dm, "type");
        return type != null && PURPOSE_CONFIG.equals(type.getString("purpose"));
    }

    /** Sets the co-product row's copentrymaterialid to its production info's material (masterid). */
    public static void updateCopEntryMatId(IDataModel dm, DynamicObject copMatInfoObj, int rowIndex) {
        if (dm == null || rowIndex < 0) {
            return;
        }
        long materialId = copMatInfoObj == null ? 0L : refId(copMatInfoObj.get("masterid"));
        dm.setValue("copentrymaterialid", materialId > 0L ? materialId : null, rowIndex);
    }

    /**
     * Gives a new component row of a typed BOM its validity: from today (00:00) to 2999-12-31,
     * for whichever of entryvaliddate and entryinvaliddate is still empty.
     */
    public static void setValidateTime(DynamicObject typeObj, IDataModel model, int index) {
        if (typeObj == null || model == null || index < 0) {
            return;
        }
        if (model.getValue("entryvaliddate", index) == null) {
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            model.setValue("entryvaliddate", today.getTime(), index);
        }
        if (model.getValue("entryinvaliddate", index) == null) {
            Calendar end = Calendar.getInstance();
            end.clear();
            end.set(2999, Calendar.DECEMBER, 31);
            model.setValue("entryinvaliddate", end.getTime(), index);
        }
    }

    /** The id of the material's production info, of the org when one is given; null when none. */
    private static Object findMaterialInfoId(long materialId, long orgId) {
        QFilter filter = new QFilter("masterid", "=", materialId);
        if (orgId > 0L) {
            filter.and(new QFilter("createorg", "=", orgId));
        }
        DynamicObject matInfo = QueryServiceHelper.queryOne("mpdm_materialmftinfo", "id", new QFilter[] {filter});
        return matInfo == null ? null : matInfo.get("id");
    }

    /** The material (bd_material) of a production info record, loaded when only its key is held. */
    static DynamicObject materialOf(DynamicObject matInfoObj) {
        Object master = matInfoObj == null ? null : matInfoObj.get("masterid");
        if (master instanceof DynamicObject || master == null) {
            return (DynamicObject) master;
        }
        long materialId = refId(master);
        return materialId > 0L ? MaterialQueryHelper.getDataCacheByID(materialId) : null;
    }

    /** A reference value's key: an object's pk or a number; 0 for anything else. */
    static long refId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value instanceof Number ? ((Number) value).longValue() : 0L;
    }

    private static int intOf(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : 0;
    }
}
