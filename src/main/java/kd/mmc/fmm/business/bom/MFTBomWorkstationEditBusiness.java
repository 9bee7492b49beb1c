package kd.mmc.fmm.business.bom;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * The workstation page (workstationtab) of the BOM form: the workstations of a component row.
 */
public final class MFTBomWorkstationEditBusiness {

    private MFTBomWorkstationEditBusiness() {
    }

    /**
     * Shows the row's workstationentry. Without a component row the grid is hidden and the user
     * is asked to pick one, as on the other detail pages.
     */
    public static void showTabPage(IFormView view, IDataModel model, int row) {
        if (view == null || model == null) {
            return;
        }
        if (row < 0 || model.getEntryRowEntity("entry", row) == null) {
            view.setVisible(Boolean.FALSE, "workstationentry");
            view.showTipNotification(ResManager.loadKDString("请选择一行组件。", "MFTBomWorkstationEditBusiness_0",
                    "mmc-fmm-business"));
            return;
        }
        view.setVisible(Boolean.TRUE, "workstationentry");
        view.updateView("workstationentry");
    }
}
