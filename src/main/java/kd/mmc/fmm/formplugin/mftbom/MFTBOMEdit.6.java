/*
 * Mirrors the focused row of the "entry" grid into side-panel fields whose names carry a suffix
 * picked from the flex page: "_ctrl", "_qty" or "_set". updateChildPage first checks that the
 * view, model, page cache, grid focus and row object all exist, and returns quietly if any is
 * missing. It then writes values into the model between beginInit and endInit, enabling, showing
 * or clearing dependent fields as the row's flags require. Only after endInit does it refresh each
 * touched control with updateView, and it ends with setBizChanged. The model writes must finish
 * before the view refreshes, and that fixed order must be kept.
 */
package kd.mmc.fmm.formplugin.mftbom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.fmm.common.enums.MFTBOMEntryOwnerTypeEnum;
import kd.mmc.fmm.common.enums.MaterialAttrEnum;
import kd.mmc.fmm.common.util.MMCUtils;

/*
 * Refreshes the child-page controls of the BOM entry row that has focus, copying that
 * row's values into the controls named for the selected flex page and then refreshing
 * the views.
 */
public class MFTBOMEdit extends AbstractFormPlugin implements BeforeF7SelectListener, TabSelectListener,
        HyperLinkClickListener {
    /**
     * pageFlex names the child page to fill, and null means the control page. isUpdateSubEntry
     * adds the detailed control-page fields, such as owner, warehouse, stock allocation and
     * replacement. On the quantity and setup pages it only adds a refresh of their sub-entry
     * grids.
     */
    protected void updateChildPage(String pageFlex, boolean isUpdateSubEntry) {
        IFormView fv = this.getView();
        if (fv == null)
            return;
        IDataModel dm = fv.getModel();
        if (dm == null)
            return;
        IPageCache pc = this.getPageCache();
        if (pc == null)
            return;
        // A missing grid or grid state gives a focus row of -1, so the check below stops before
        // the model is touched. A negative focus also means no row is selected.
        EntryGrid entryGrid = (EntryGrid) this.getControl("entry");
        AbstractGrid.GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
        int entryRowIndex = entryGS == null ? -1 : entryGS.getFocusRow();
        if (entryRowIndex < 0)
            return;

        // The row is read from the model by the grid's focus index, so the grid and the model
        // entity "entry" must use the same row order.
        DynamicObject entryDO = dm.getEntryRowEntity("entry", entryRowIndex);
        if (entryDO == null)
            return;

        String suffix = null;
        if (pageFlex == null)
            pageFlex = "flex_entrycontrol";
        // Page names are compared without regard to case, so "FLEX_QTYENTRY" gives "_qty" and
        // turns "entryprocessseq" into "entryprocessseq_qty". An unknown page name returns here,
        // before beginInit, so the model never stays in init mode.
        suffix = pageFlex.equalsIgnoreCase("flex_entrycontrol") ? "_ctrl"
                : (pageFlex.equalsIgnoreCase("flex_qtyentry") ? "_qty"
                        : (pageFlex.equalsIgnoreCase("flex_setupentry") ? "_set" : null));
        if (suffix == null)
            return;

        // Every setValue below runs inside this init bracket. No return lies between here and
        // endInit, and any early exit added later must still call endInit.
        dm.beginInit();

        DynamicObject entryMFTInfoDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,
                "entrymaterial");
        // Base-data keys are turned into Long values: a missing object or key becomes 0, and 0 or
        // less is later written as null. A key whose text is not a whole number makes
        // Long.parseLong throw NumberFormatException. The same pattern repeats for unit, owner,
        // supply org, warehouse, location, out-org, out-warehouse, out-location and replace plan.
        Object entryMFTInfoPKObj = entryMFTInfoDO == null ? null : entryMFTInfoDO.getPkValue();
        Long entryMFTInfoPK;
        if (entryMFTInfoPKObj == null)
            entryMFTInfoPK = 0L;
        else
            entryMFTInfoPK = Long.parseLong(entryMFTInfoPKObj.toString());

        // These three fields are copied on every page, which is why their views are refreshed on
        // every page below.
        dm.setValue("entrymaterialattr" + suffix,
                MMCUtils.getDynamicObjectData(entryDO, "entrymaterialattr"));
        dm.setValue("entryoperationnumber" + suffix,
                MMCUtils.getDynamicObjectData(entryDO, "entryoperationnumber"));
        dm.setValue("entryprocessseq" + suffix,
                MMCUtils.getDynamicObjectData(entryDO, "entryprocessseq"));

        if (pageFlex.equalsIgnoreCase("flex_entrycontrol")) {
            // The displayed sequence is one-based, so focus row 0 shows as 1 and row 4 shows as 5.
            dm.setValue("entryseq" + suffix, entryRowIndex + 1);
            // A material key of 0 or less is written as null, which leaves the field empty instead
            // of pointing at key 0.
            dm.setValue("entrymaterial" + suffix, entryMFTInfoPK <= 0 ? null : entryMFTInfoPK);

            DynamicObject entryMFTUnitDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,
                    "entryunit");
            Object entryMFTUnitPKObj = entryMFTUnitDO == null ? null : entryMFTUnitDO.getPkValue();
            Long entryMFTUnitPK;
            if (entryMFTUnitPKObj == null)
                entryMFTUnitPK = 0L;
            else
                entryMFTUnitPK = Long.parseLong(entryMFTUnitPKObj.toString());

            dm.setValue("entryunit" + suffix, entryMFTUnitPK <= 0 ? null : entryMFTUnitPK);
            dm.setValue("entryisreplaceplanmm" + suffix,
                    MMCUtils.getDynamicObjectData(entryDO, "entryisreplaceplanmm"));
            String entryqtytype = MMCUtils.getDynamicObjectStringData(entryDO, "entryqtytype");
            dm.setValue("entryqtytype" + suffix, entryqtytype);
        }

        // Everything up to the end of this block runs only for the control page with
        // isUpdateSubEntry set. The quantity and setup pages get just the three shared fields.
        if (isUpdateSubEntry && pageFlex.equalsIgnoreCase("flex_entrycontrol")) {
            // 更新辅助栏 -- 主控
            String entryMaterialAttr = MMCUtils.getDynamicObjectStringData(entryDO, "entrymaterialattr");
            MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entryreplaceplan");
            // Jump-level needs both a material key above 0 and a non-null attribute. Without
            // either, it is forced to false and locked. With both, the row's value is copied, and
            // the field is editable only when the attribute is neither the phantom-part nor the
            // purchased-part value.
            if (entryMFTInfoPK > 0 && entryMaterialAttr != null) {
                if (MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(entryMaterialAttr) ||
                        MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(entryMaterialAttr)) {
                    fv.setEnable(Boolean.FALSE, "entryisjumplevel" + suffix);
                    dm.setValue("entryisjumplevel" + suffix,
                            MMCUtils.getDynamicObjectData(entryDO, "entryisjumplevel"));
                } else {
                    fv.setEnable(Boolean.TRUE, "entryisjumplevel" + suffix);
                    dm.setValue("entryisjumplevel" + suffix,
                            MMCUtils.getDynamicObjectData(entryDO, "entryisjumplevel"));
                }
            } else {
                dm.setValue("entryisjumplevel" + suffix, Boolean.FALSE);
                fv.setEnable(Boolean.FALSE, "entryisjumplevel" + suffix);
            }

            dm.setValue("entryleadtime" + suffix, MMCUtils.getDynamicObjectData(entryDO, "entryleadtime"));

            // 所有者类型
            String entryOwnerType = MMCUtils.getDynamicObjectStringData(entryDO, "entryownertype");
            dm.setValue("entryownertype" + suffix, entryOwnerType);

            // The owner field is enabled and shown only for the supplier or customer owner types.
            // Any other type, including null, disables it and clears its value but does not hide
            // it.
            if (MFTBOMEntryOwnerTypeEnum.SUPPLIER.getValue().equalsIgnoreCase(entryOwnerType)
                    || MFTBOMEntryOwnerTypeEnum.CUSTOMER.getValue().equalsIgnoreCase(entryOwnerType)) {
                fv.setEnable(Boolean.TRUE, "entryowner" + suffix);
                fv.setVisible(Boolean.TRUE, "entryowner" + suffix);
                DynamicObject entryOwnerDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entryowner");
                Object entryOwnerDOPKObj = entryOwnerDO == null ? null : entryOwnerDO.getPkValue();
                Long entryOwnerDOPK;
                if (entryOwnerDOPKObj == null)
                    entryOwnerDOPK = 0L;
                else
                    entryOwnerDOPK = Long.parseLong(entryOwnerDOPKObj.toString());
                dm.setValue("entryowner" + suffix, entryOwnerDOPK <= 0 ? null : entryOwnerDOPK);
            } else {
                fv.setEnable(Boolean.FALSE, "entryowner" + suffix);
                dm.setValue("entryowner" + suffix, null);
            }
            dm.setValue("entryiskey" + suffix, MMCUtils.getDynamicObjectData(entryDO, "entryiskey"));
            dm.setValue("entryissuemode" + suffix,
                    MMCUtils.getDynamicObjectData(entryDO, "entryissuemode"));
            DynamicObject entrySupplyOrgDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,
                    "entrysupplyorg");
            Object entrySupplyOrgPKObj = entrySupplyOrgDO == null ? null : entrySupplyOrgDO.getPkValue();
            Long entrySupplyOrgPK;
            if (entrySupplyOrgPKObj == null)
                entrySupplyOrgPK = 0L;
            else
                entrySupplyOrgPK = Long.parseLong(entrySupplyOrgPKObj.toString());
            dm.setValue("entrysupplyorg" + suffix, entrySupplyOrgPK <= 0 ? null : entrySupplyOrgPK);

            DynamicObject entryWarehouseDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,
                    "entrywarehouse");
            Object entryWarehousePKObj = entryWarehouseDO == null ? null : entryWarehouseDO.getPkValue();
            Long entryWarehousePK;
            if (entryWarehousePKObj == null)
                entryWarehousePK = 0L;
            else
                entryWarehousePK = Long.parseLong(entryWarehousePKObj.toString());
            dm.setValue("entrywarehouse" + suffix, entryWarehousePK <= 0 ? null : entryWarehousePK);

            // 根据仓库字段是否开启仓位来控制仓位字段的可编辑性
            boolean isopenlocation = MMCUtils.getDynamicObjectBooleanData(entryWarehouseDO,
                    "isopenlocation");
            // Location is editable only when the row's warehouse has isopenlocation set. Otherwise
            // it is disabled and emptied, so a stale location cannot remain under a warehouse
            // without locations.
            if (isopenlocation) {
                fv.setEnable(Boolean.TRUE, "entrylocation" + suffix);
                DynamicObject entryLocationDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,
                        "entrylocation");
                Object entryLocationPKObj = entryLocationDO == null ? null : entryLocationDO.getPkValue();
                Long entryLocationPK;
                if (entryLocationPKObj == null)
                    entryLocationPK = 0L;
                else
                    entryLocationPK = Long.parseLong(entryLocationPKObj.toString());
                dm.setValue("entrylocation" + suffix, entryLocationPK <= 0 ? null : entryLocationPK);
            } else {
                fv.setEnable(Boolean.FALSE, "entrylocation" + suffix);
                dm.setValue("entrylocation" + suffix, null);
            }

            dm.setValue("entryisbulkmaterial" + suffix,
                    MMCUtils.getDynamicObjectData(entryDO, "entryisbulkmaterial"));
            // 是否散装物料
            Boolean entryIsBulkMaterial = MMCUtils.getDynamicObjectBooleanData(entryDO,
                    "entryisbulkmaterial");
            // A bulk-material row locks the issue-mode field, while its value is still the one
            // copied from the row above.
            if (entryIsBulkMaterial)
                fv.setEnable(Boolean.FALSE, "entryissuemode" + suffix);
            else
                fv.setEnable(Boolean.TRUE, "entryissuemode" + suffix);

            // 是否倒冲
            dm.setValue("entryisbackflush" + suffix,
                    MMCUtils.getDynamicObjectData(entryDO, "entryisbackflush"));

            // 货源调拨设置
            Boolean entryIsStockAlloc = MMCUtils.getDynamicObjectBooleanData(entryDO,
                    "entryisstockalloc");
            dm.setValue("entryisstockalloc" + suffix, entryIsStockAlloc);

            // Stock allocation controls a chain of fields from out-org to out-warehouse to
            // out-location. When it is off, all three are disabled, hidden and cleared. When it is
            // on, all three are first copied from the row and then narrowed by the out-org and
            // warehouse checks below.
            if (entryIsStockAlloc) {
                fv.setEnable(Boolean.TRUE, "entryoutorg" + suffix, "entryoutwarehouse" + suffix,
                        "entryoutlocation" + suffix);
                fv.setVisible(Boolean.TRUE, "entryoutorg" + suffix, "entryoutwarehouse" + suffix,
                        "entryoutlocation" + suffix);
                DynamicObject entryOutOrgDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,
                        "entryoutorg");
                Object entryOutOrgPKObj = entryOutOrgDO == null ? null : entryOutOrgDO.getPkValue();
                Long entryOutOrgPK;
                if (entryOutOrgPKObj == null)
                    entryOutOrgPK = 0L;
                else
                    entryOutOrgPK = Long.parseLong(entryOutOrgPKObj.toString());
                dm.setValue("entryoutorg" + suffix, entryOutOrgPK <= 0 ? null : entryOutOrgPK);

                DynamicObject entryOutWarehouseDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,
                        "entryoutwarehouse");
                Object entryOutWarehousePKObj = entryOutWarehouseDO == null ? null : entryOutWarehouseDO.getPkValue();
                Long entryOutWarehousePK;
                if (entryOutWarehousePKObj == null)
                    entryOutWarehousePK = 0L;
                else
                    entryOutWarehousePK = Long.parseLong(entryOutWarehousePKObj.toString());
                dm.setValue("entryoutwarehouse" + suffix,
                        entryOutWarehousePK <= 0 ? null : entryOutWarehousePK);

                DynamicObject entryOutLocationDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,
                        "entryoutlocation");
                Object entryOutLocationPKObj = entryOutLocationDO == null ? null : entryOutLocationDO.getPkValue();
                Long entryOutLocationPK;
                if (entryOutLocationPKObj == null)
                    entryOutLocationPK = 0L;
                else
                    entryOutLocationPK = Long.parseLong(entryOutLocationPKObj.toString());
                dm.setValue("entryoutlocation" + suffix,
                        entryOutLocationPK <= 0 ? null : entryOutLocationPK);

                // The narrowing runs after the copies on purpose, so a clear here overrides the
                // copied value. For example, out-org key 0 hides and clears the warehouse and
                // location even if the row holds them.
                if (entryOutOrgPK > 0) {
                    fv.setEnable(Boolean.TRUE, "entryoutwarehouse" + suffix,
                            "entryoutlocation" + suffix);
                    fv.setVisible(Boolean.TRUE, "entryoutwarehouse" + suffix,
                            "entryoutlocation" + suffix);
                    // 出库仓库是否开启仓位
                    isopenlocation = MMCUtils.getDynamicObjectBooleanData(entryOutWarehouseDO,
                            "isopenlocation");
                    // A non-null isopenlocation flag is reused and re-read from the out-warehouse.
                    // When that warehouse has no locations, the out-location copied a few lines
                    // earlier is set back to null and locked.
                    if (!isopenlocation) {
                        fv.setEnable(Boolean.FALSE, "entryoutlocation" + suffix);
                        dm.setValue("entryoutlocation" + suffix, null);
                    }
                } else {
                    fv.setEnable(Boolean.FALSE, "entryoutwarehouse" + suffix,
                            "entryoutlocation" + suffix);
                    fv.setVisible(Boolean.FALSE, "entryoutwarehouse" + suffix,
                            "entryoutlocation" + suffix);
                    dm.setValue("entryoutwarehouse" + suffix, null);
                    dm.setValue("entryoutlocation" + suffix, null);
                }
            } else {
                fv.setEnable(Boolean.FALSE, "entryoutorg" + suffix, "entryoutwarehouse" + suffix,
                        "entryoutlocation" + suffix);
                fv.setVisible(Boolean.FALSE, "entryoutorg" + suffix, "entryoutwarehouse" + suffix,
                        "entryoutlocation" + suffix);
                dm.setValue("entryoutorg" + suffix, null);
                dm.setValue("entryoutwarehouse" + suffix, null);
                dm.setValue("entryoutlocation" + suffix, null);
            }

            // 照单替代设置
            DynamicObject entryReplacePlanDO = MMCUtils.getDynamicObjectDynamicObjectData(entryDO,
                    "entryreplaceplan");
            // The eight replacement fields are editable only when the row has a non-blank replace
            // group and no replace plan. For example, group "G1" with no plan makes them editable,
            // while any linked plan locks them.
            String replacementGroupNo = entryDO.getString("entryreplacegroup");
            boolean isNewReplace = StringUtils.isNotBlank(replacementGroupNo) && null == entryReplacePlanDO;
            fv.setEnable(isNewReplace, "entrybyratio" + suffix, "entryrepbynum" + suffix,
                    "entryisreplaceplanmm" + suffix, "entryreplacemethod" + suffix,
                    "entryreplacestra" + suffix, "entrygrouprepclass" + suffix,
                    "entrykittingrepclass" + suffix, "entryreplaceratio" + suffix);

            Object entryReplacePlanPKObj = entryReplacePlanDO == null ? null : entryReplacePlanDO.getPkValue();
            Long entryReplacePlanPK;
            if (entryReplacePlanPKObj == null) {
                entryReplacePlanPK = 0L;
            } else
                entryReplacePlanPK = Long.parseLong(entryReplacePlanPKObj.toString());
            // Replacement priority is read with getLong and written as a primitive long, so it is
            // never null here.
            long reppriority = entryDO.getLong("reppriority");
            dm.setValue("reppriority" + suffix, reppriority);
            dm.setValue("entryreplaceplan" + suffix, entryReplacePlanPK <= 0 ? null : entryReplacePlanPK);
            // The replacement fields are copied as raw values, without the key-to-Long conversion
            // used for base-data fields.
            dm.setValue("entrybyratio" + suffix, entryDO.get("entrybyratio"));
            dm.setValue("entryreplacestra" + suffix, entryDO.get("entryreplacestra"));
            dm.setValue("entryreplacemethod" + suffix, entryDO.get("entryreplacemethod"));
            dm.setValue("entrygrouprepclass" + suffix, entryDO.get("entrygrouprepclass"));
            dm.setValue("entryrepbynum" + suffix, entryDO.get("entryrepbynum"));
            dm.setValue("entrykittingrepclass" + suffix, entryDO.get("entrykittingrepclass"));
            dm.setValue("entryreplaceratio" + suffix, entryDO.get("entryreplaceratio"));

            // The ratio settings survive only when the row's strategy is exactly "1002" and its
            // method exactly "A". Any other pair resets by-ratio to false and the ratio to 0. For
            // example, strategy "1002" with method "B" still clears them, because this check runs
            // after the copies.
            if (!"1002".equals(entryDO.getString("entryreplacestra"))
                    || !"A".equals(entryDO.getString("entryreplacemethod"))) {
                dm.setValue("entrybyratio" + suffix, false);
                dm.setValue("entryreplaceratio" + suffix, 0);
            }
        }

        // Closing init mode here, before any updateView call, lets the refreshed controls show the
        // values written above. The refresh list follows the setValue groups, and a few names are
        // refreshed without the suffix.
        dm.endInit();
        fv.updateView("entryseq" + suffix);
        fv.updateView("entrymaterialattr" + suffix);
        fv.updateView("entrymatinfoattrctrl");
        fv.updateView("entryoperationnumber" + suffix);
        fv.updateView("entryprocessseq" + suffix);

        // The control page also refreshes its material name and model fields, even though this
        // method wrote only the material key.
        if (pageFlex.equalsIgnoreCase("flex_entrycontrol")) {
            fv.updateView("entrymaterial" + suffix);
            fv.updateView("entrymaterialname" + suffix);
            fv.updateView("entrymaterialmodel" + suffix);
            fv.updateView("entryunit" + suffix);
            fv.updateView("entryisreplaceplanmm" + suffix);
            fv.updateView("entryqtytype" + suffix);

            fv.updateView("reppriority" + suffix);
            fv.updateView("repacetype" + suffix);

        }

        // The refresh groups match the write groups. The control page refreshes each field it set,
        // while the quantity and setup pages refresh their whole sub-entry grid only when
        // isUpdateSubEntry is set.
        if (isUpdateSubEntry) {
            if (pageFlex.equalsIgnoreCase("flex_entrycontrol")) {
                // 更新辅助栏 -- 主控
                fv.updateView("entryleadtime" + suffix);
                fv.updateView("entryisjumplevel" + suffix);
                fv.updateView("entryownertype" + suffix);
                fv.updateView("entryowner" + suffix);
                fv.updateView("entryiskey" + suffix);
                fv.updateView("entryissuemode" + suffix);

                fv.updateView("entrysupplyorg" + suffix);
                fv.updateView("entrywarehouse" + suffix);
                fv.updateView("entrylocation" + suffix);
                fv.updateView("entryisbulkmaterial" + suffix);
                fv.updateView("entryisbackflush" + suffix);
                fv.updateView("entryisstockalloc" + suffix);

                fv.updateView("entryoutorg" + suffix);
                fv.updateView("entryoutwarehouse" + suffix);
                fv.updateView("entryoutlocation" + suffix);

                fv.updateView("entryreplaceplan" + suffix);
                fv.updateView("entryreplaceplanname");
                fv.updateView("entryreplacestra" + suffix);
                fv.updateView("entrybyratio" + suffix);
                fv.updateView("entryrepbynum" + suffix);
                fv.updateView("entryreplacemethod" + suffix);
                fv.updateView("entrygrouprepclass" + suffix);
                fv.updateView("entrykittingrepclass" + suffix);
                fv.updateView("entryreplaceratio" + suffix);
            } else if (pageFlex.equalsIgnoreCase("flex_qtyentry")) {
                fv.updateView("qtyentry");
            } else if (pageFlex.equalsIgnoreCase("flex_setupentry")) {
                fv.updateView("setupentry");
            }
        }
        // This is reached on every path that passed the suffix check, including the short quantity
        // and setup paths, so the form is flagged as changed after every refresh.
        this.setBizChanged();
    }
}
