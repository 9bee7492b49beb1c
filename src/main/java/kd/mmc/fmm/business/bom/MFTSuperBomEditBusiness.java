package kd.mmc.fmm.business.bom;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.field.FieldEdit;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * Rules of the configuration side of the BOM form: the match-control panel (the header's
 * "<x>_optctl" fields, for the component row in entryseq_optctl), the characteristic-rule page
 * (the row's subentryentity, for the row in entryseq_rulctl) and the header's mandatory fields.
 */
public final class MFTSuperBomEditBusiness {

    /** Suffix of the match-control panel fields. */
    private static final String SUFFIX_OPTCTL = "_optctl";
    /** The panel's row selector: the 1-based row of the component it shows. */
    private static final String KEY_ENTRYSEQ_OPTCTL = "entryseq_optctl";
    /** The characteristic-rule page's row selector: the 1-based row whose rules it shows. */
    private static final String KEY_ENTRYSEQ_RULCTL = "entryseq_rulctl";

    private MFTSuperBomEditBusiness() {
    }

    /**
     * Shows the component row on the match-control or characteristic-rule page. Match control:
     * entryseq_optctl gets the row's number and each header "<x>_optctl" field the row's "<x>".
     * Characteristic rules: entryseq_rulctl gets the row's number (the chararuleno list reads the
     * row back from it) and the row's subentryentity is redrawn. Both are written as data, not as
     * a user's edit.
     */
    public static void showTabPage(IFormView view, IDataModel model, int row, String tabPageKey) {
        if (view == null || model == null || row < 0 || MMCUtils.isEmptyString(tabPageKey)) {
            return;
        }
        DynamicObject entryRow = model.getEntryRowEntity("entry", row);
        if (entryRow == null) {
            return;
        }
        if ("tabpage_matchctlentry".equalsIgnoreCase(tabPageKey)) {
            List<String> panelKeys = new ArrayList<>(8);
            for (IDataEntityProperty property : model.getDataEntityType().getProperties()) {
                String name = property.getName();
                String field = name.endsWith(SUFFIX_OPTCTL)
                        ? name.substring(0, name.length() - SUFFIX_OPTCTL.length()) : null;
                if (field != null && !KEY_ENTRYSEQ_OPTCTL.equals(name)
                        && entryRow.getDataEntityType().getProperty(field) != null) {
                    panelKeys.add(name);
                }
            }
            model.beginInit();
            model.setValue(KEY_ENTRYSEQ_OPTCTL, row + 1);
            for (String key : panelKeys) {
                model.setValue(key, entryRow.get(key.substring(0, key.length() - SUFFIX_OPTCTL.length())));
            }
            model.endInit();
            view.updateView(KEY_ENTRYSEQ_OPTCTL);
            for (String key : panelKeys) {
                view.updateView(key);
            }
        } else if ("tabpage_chararule".equalsIgnoreCase(tabPageKey)) {
            model.beginInit();
            model.setValue(KEY_ENTRYSEQ_RULCTL, row + 1);
            model.endInit();
            view.updateView(KEY_ENTRYSEQ_RULCTL);
            view.updateView("subentryentity");
        }
    }

    /**
     * Sets which header fields are mandatory for the chosen product (materialid) and type:
     * version when the type has a version rule and the product uses versions
     * (isenablematerialversion), auxproperty when the product uses auxiliary properties
     * (isuseauxpty).
     */
    public static void fieldMustInput(IFormView fv, IDataModel dm) {
        if (fv == null || dm == null) {
            return;
        }
        DynamicObject material = MMCUtils.getDataModelDynamicObjectData(dm, "materialid");
        DynamicObject type = MMCUtils.getDataModelDynamicObjectData(dm, "type");
        boolean hasVersionRule = type != null && MFTBomEditbusiness.refId(type.get("versionrule")) > 0L;
        setMustInput(fv, "version",
                hasVersionRule && MMCUtils.getDynamicObjectBooleanData(material, "isenablematerialversion"));
        setMustInput(fv, "auxproperty", MMCUtils.getDynamicObjectBooleanData(material, "isuseauxpty"));
    }

    /**
     * Copies a change of a match-control panel field "<x>_optctl" to field "<x>" of the component
     * row the panel shows (row index, -1 for none).
     */
    public static void changeOptVal(IFormView fv, IDataModel dm, String propertyName, int row, ChangeData changeData) {
        if (dm == null || changeData == null || row < 0 || propertyName == null
                || !propertyName.endsWith(SUFFIX_OPTCTL) || KEY_ENTRYSEQ_OPTCTL.equals(propertyName)) {
            return;
        }
        String field = propertyName.substring(0, propertyName.length() - SUFFIX_OPTCTL.length());
        dm.setValue(field, changeData.getNewValue(), row);
        if (fv != null) {
            fv.updateView(field, row);
        }
    }

    private static void setMustInput(IFormView fv, String key, boolean mustInput) {
        Control control = fv.getControl(key);
        if (control instanceof FieldEdit) {
            ((FieldEdit) control).setMustInput(mustInput);
        }
    }
}
