package kd.mmc.fmm.business.bom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Loads the feature-material page (featuremattab) of the BOM form: the materials of a component
 * row's feature (pdm_feature), shown in the row's featurematentry.
 */
public final class BOMFeatureMatEntryLoadBusiness {

    private static final BOMFeatureMatEntryLoadBusiness INSTANCE = new BOMFeatureMatEntryLoadBusiness();

    private BOMFeatureMatEntryLoadBusiness() {
    }

    public static BOMFeatureMatEntryLoadBusiness getInstance() {
        return INSTANCE;
    }

    /** Shows the feature-material page only for a configuration BOM type (purpose "C"). */
    public void setFeatureEntryVisable(IFormView view, DynamicObject typeObj) {
        if (view == null) {
            return;
        }
        boolean usesFeatures = typeObj != null && "C".equals(typeObj.getString("purpose"));
        view.setVisible(usesFeatures, "featuremattab");
    }

    /**
     * Refills the row's featurematentry with the materials of the row's feature: one line per
     * line of the feature, featurematerial = its material. A row without a feature gets none.
     * Reads pdm_feature.entryentity (rows: material -> bd_material): the feature's materials.
     */
    public void showMatEntry(DynamicObject entryRow) {
        if (entryRow == null) {
            return;
        }
        DynamicObjectCollection matRows = entryRow.getDynamicObjectCollection("featurematentry");
        matRows.clear();
        long featureId = MFTBomEditbusiness.refId(entryRow.get("feature"));
        DynamicObject feature = featureId > 0L ? BusinessDataServiceHelper.loadSingle(featureId, "pdm_feature") : null;
        DynamicObjectCollection featureLines = feature == null ? null : feature.getDynamicObjectCollection("entryentity");
        if (featureLines == null) {
            return;
        }
        for (DynamicObject featureLine : featureLines) {
            Object material = featureLine.get("material");
            long materialId = MFTBomEditbusiness.refId(material);
            if (!(material instanceof DynamicObject) && materialId > 0L) {
                material = BusinessDataServiceHelper.loadSingle(materialId, "bd_material");
            }
            matRows.addNew().set("featurematerial", material);
        }
    }
}
