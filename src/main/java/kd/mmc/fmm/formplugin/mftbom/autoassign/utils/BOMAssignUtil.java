package kd.mmc.fmm.formplugin.mftbom.autoassign.utils;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

/**
 * Opens the auto-assign management form (bd_autoassign) for a bill's entity.
 */
public final class BOMAssignUtil {

    /** The auto-assign management form. */
    private static final String FORM_AUTOASSIGN = "bd_autoassign";

    private BOMAssignUtil() {
    }

    /**
     * The app the entity's auto-assign belongs to: the app prefix of the entity name ("pdm" for
     * "pdm_mftbom"), else the app the form was opened in.
     */
    public static String getAppId(String entity, FormShowParameter fsp) {
        int prefixEnd = entity == null ? -1 : entity.indexOf('_');
        if (prefixEnd > 0) {
            return entity.substring(0, prefixEnd);
        }
        return fsp == null ? null : fsp.getAppId();
    }

    /**
     * The show parameter of the auto-assign management form: opened in a new main tab with the
     * given page id, in the current app, for the entity's app (custom param "appId").
     */
    public static FormShowParameter getAutoAssignMangeForm(String appId, String currentAppId, String pageId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId(FORM_AUTOASSIGN);
        fsp.setShowType(ShowType.MainNewTabPage);
        fsp.setPageId(pageId);
        fsp.setAppId(currentAppId);
        fsp.setCustomParam("appId", appId);
        return fsp;
    }
}
