/*
 * Edit-form plugin for a BOM change sub-document that opens inside a parent change form, whose
 * focused "pentry" row supplies the change type, start date and a cached serialized BOM. When data
 * is created or bound, it copies that cached BOM into the model. The edit and disable buttons open
 * a production-BOM list, and the closed callback turns the picked ids into change rows in modes
 * such as before-change, after-change and disable. Deleting rows cascades through paired
 * before/after rows and replacement groups, restoring or clearing replacement data on the rows
 * that stay. After every structural change, field enablement is recomputed from the parent change
 * type and each row's mode, and property changes keep paired rows and same-group rows in step.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ISVInfo;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid.GridState;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterBindingDataEvent;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.business.bom.BomReplaceUtils;
import kd.mmc.fmm.business.bom.MFTBomEditbusiness;
import kd.mmc.fmm.common.enums.ECOBomModeEnum;
import kd.mmc.fmm.common.util.BOMUniqueUtil;
import kd.mmc.fmm.common.util.EcoCommonHelper;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 *
 * 述：    BOM变更单子单据单据编辑插件类。
 */
public class ECOBOMEdit extends AbstractBillPlugIn implements TabSelectListener, BasedataEditListener, BeforeF7SelectListener {

    /**
     * Used only in afterCreateNewData, to log a failure while the cached BOM is loaded, just
     * before the exception is rethrown.
     */
    private static Log logger = LogFactory.getLog(ECOBOMEdit.class);

    /* 变更主表属性标识"启用" */
    public static final String PROP_ENABLE = "enable";
    /* 变更主表属性标识"组件" */
    public static final String PROP_ENTRY = "entry";
    /* 变更主表属性标识"副产品" */
    public static final String PROP_COPENTRY = "copentry";
    /* 组件属性标识"失效日期" */
    public static final String PROP_ENTRYINVALIDDATE = "entryinvaliddate";
    /* 组件属性标识"组件物料编码" */
    public static final String PROP_ENTRYMATERIAL = "entrymaterial";
    /* 组件属性标识"组件物料编码ID" */
    public static final String PROP_ENTRYMATERIALID = "entrymaterialid";
    /* 组件属性标识"顺序号" */
    public static final String PROP_ENTRYSEQ = "entryseq";
    /* 组件属性标识"组件供应模式" */
    public static final String PROP_ENTRYSUPPLYMODE = "entrysupplymode";
    /* 组件属性标识"组件供应组织" */
    public static final String PROP_ENTRYSUPPLYORG = "entrysupplyorg";
    /* 组件属性标识"组件供货类型" */
    public static final String PROP_ENTRYSUPPLYTYPE = "entrysupplytype";
    /* 组件属性标识"提前期单位" */
    public static final String PROP_ENTRYTIMEUNIT = "entrytimeunit";
    /* 组件属性标识"组件类型" */
    public static final String PROP_ENTRYTYPE = "entrytype";
    /* 组件属性标识"组件单位" */
    public static final String PROP_ENTRYUNIT = "entryunit";
    /* 组件属性标识"生效日期" */
    public static final String PROP_ENTRYVALIDDATE = "entryvaliddate";
    /* ECO 变更单子单据单据属性标识"物料" */
    public static final String PROP_MATERIAL = "material";

    /**
     * Keys of the replacement-plan fields on a component row. The plan, the main-material plan and
     * the group number are cleared or restored together with the KEY_ENTRY_* fields whenever a row
     * leaves its replacement group, so these groups of keys must stay in step.
     */
    public static final String BOM_ENTRY_PLAN = "entryreplaceplan";
    public static final String BOM_ENTRY_PLANMM = "entryisreplaceplanmm";
    /**
     * Read as a string and compared with "true" by isReplace; its string form ("true"/"false") is
     * also the key of the delTypeMap built during row deletion.
     */
    public static final String BOM_ENTRY_ISREPLACE = "entryisreplace";
    public static final String BOM_ENTRY_REPLACEGROUP = "entryreplacegroup";

    /**
     * Replacement strategy fields. Both the delete cascade and clearMMReplacePlan reset them to
     * blank, false or zero; the cascade can also restore them from a before-change row.
     */
    public static final String KEY_ENTRY_ENTRYREPLACESTRA = "entryreplacestra";
    public static final String KEY_ENTRY_ENTRYREPLACEMETHOD = "entryreplacemethod";
    public static final String KEY_ENTRY_ENTRYREPBYNUM = "entryrepbynum";
    public static final String KEY_ENTRY_ENTRYGROUPREPCLASS = "entrygrouprepclass";
    public static final String KEY_ENTRY_ENTRYKITTINGREPCLASS = "entrykittingrepclass";
    public static final String KEY_ENTRY_ENTRYREPLACERATIO = "entryreplaceratio";
    public static final String KEY_ENTRY_ENTRYBYRATIO = "entrybyratio";

    public static final String PRO_FPARENTID = "processseq";
    public static final String PRO_OPERATION = "operation";
    public static final String PRO_OPERATIONNO = "operationno";
    public static final String PRO_WORKCENTER = "workcenter";
    public static final String PRO_NUMBER = "number";
    public static final String PRO_ENTRYPROCESSSEQCTRL = "entryprocessseq_ctrl";

    // 基本单位
    public static final String PRO_BOMMATERIALUNIT = "bommaterialunit";
    public static final String PRO_ENTRYNUMBER = "entrynumber";

    /* 组件分录属性标识"组件分录内码" */
    public static final String PROP_ENTRYBOMENTRYID = "entrybomentryid";
    /* 组件分录属性标识"组件分录模式" */
    public static final String PROP_ENTRYMODE = "entrymode";
    public static final String PROP_COPENTRYMODE = "copentrymode";
    /* 组件分录属性标识"预计状态" */
    public static final String PROP_ESTIMATESTATUS = "estimatestatus";

    /* 操作工具栏标识“增加” */
    public static final String TBI_ENTRYNEW = "acptbi_entry_new_fmm";
    /* 操作工具栏标识“删除行” */
    public static final String TBI_ENTRYNEWDELETE = "acptbi_entry_delete_fmm";
    /* 操作工具栏标识“失效” */
    public static final String TBI_ENTRYNEWDISABLE = "acptbi_entry_newdisable";
    /* 操作工具栏标识“编辑” */
    public static final String TBI_ENTRYNEWEDIT = "acptbi_entry_newedit";

    /* 操作工具栏标识“变更后副产品-增加” */
    public static final String TBI_COPENTRYNEW = "acptbi_copentry_new";
    /* 操作工具栏标识“副产品-删除行” */
    public static final String TBI_COPENTRYNEWDELETE = "acptbi_copentry_delete";
    /* 操作工具栏标识“变更后副产品-失效” */
    public static final String TBI_COPENTRYNEWDISABLE = "disable_copentry";
    /* 操作工具栏标识“变更后副产品-编辑” */
    public static final String TBI_COPENTRYNEWEDIT = "edit_copentry";


    /* 页面列表标识"变更主表.组件" */
    public static final String TB_ENTRY = "acptb_entry";
    /* 页面列表标识"变更主表.副产品" */
    public static final String TB_COPENTRY = "acptb_copentry";
    /**
     * Operation key of the replacement delete; afterDoOperation reacts to it by rebuilding the
     * main and replacement rows of the cleared group.
     */
    public static final String REPLACE_DEL = "btn_delreplace";
    // 父页面变更单启用日期
    public static final String PROP_PENTRYVALIDDATE = "pentryvaliddate";

    public static final String KEY_BASEUNIT = "baseunit";


    /**
     * Three mirror fields that tabSelected and afterDoOperation fill with the focused component
     * row's entrymode, so the sub-tabs can show the mode of the row they belong to.
     */
    public static final String PROP_ENTRYMODE_EC = "entrymode_ec";
    public static final String PROP_ENTRYMODE_Q = "entrymode_qty";
    public static final String PROP_ENTRYMODE_S = "entrymode_set";
    /**
     * Page-cache keys. The serialized BOM string and the two flags below are copied from the
     * parent page cache into this page's cache, so later calls can read them without going back to
     * the parent.
     */
    public static final String CACHE_ECOBOMSTR="cache_ecobomstring";
    public static final String KEY_SERIALIZECACHETYPE = "SerializeCacheType";
    public static final String KEY_ISDISABLEGROUPNO = "isDisableGroupno";

    /**
     *
     * 方法介绍：       注册控件的监听。
     *
     * @param event
     */
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        if (event == null) {
            return; //如果事件参数对象为空，则结束本次方法调用
        }
        // The tab listener drives tabSelected. The two toolbar registrations route the edit,
        // disable and delete buttons of both grids to itemClick.
        Tab tab = this.getControl("tab_entry");
        if (tab != null) {
            tab.addTabSelectListener(this);
        }
        // 给基本表单添加 Toolbar 事件监听器
        this.addItemClickListeners(TB_ENTRY);
        this.addItemClickListeners(TB_COPENTRY);
    }

    /**
     *
     * 方法介绍：       页签切换事件，按当前组件行的模式控制附属分录的可编辑性。
     *
     * @param event
     */
    @Override
    public void tabSelected(TabSelectEvent event) {
        if (event == null) {
            return; //如果事件参数对象为空，则结束本次方法调用
        }
        IFormView fv = this.getView();
        if (fv == null) {
            return; //如果当前界面视图对象为空，则结束本次方法调用
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return; //如果当前界面视图对象的数据模型为空，则结束本次方法调用
        }
        String tabPageKey = event.getTabKey();//获取界面的分录标识
        if (MMCUtils.isEmptyString(tabPageKey)) {
            return; //如果界面的分录标识为空，则结束本次方法调用
        }
        EntryGrid entryGrid = this.getControl(PROP_ENTRY);//获取当前的分录控件
        // The focus row falls back to -1 when the grid or its state is missing; the entryDO null
        // check below is what stops work in that case.
        GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();//获取当前分录的选中状态,如果当前的分录控件为空，则返回空
        int entryRowIndex = entryGS == null ? -1 : entryGS.getFocusRow();//获取当前的分录控件的聚焦行，如果当前分录控件的状态为空，则返回-1
        DynamicObject entryDO = dm.getEntryRowEntity(PROP_ENTRY, entryRowIndex);//获取到变更组件分录选中行的业务实体
        // Only the control, quantity, setup, characteristic-rule and workstation tabs depend on
        // the focused component row, so only those tabs resync the mode mirrors and enablement.
        if ((tabPageKey.equalsIgnoreCase("tabpage_entrycontrol") || tabPageKey.equalsIgnoreCase("tabpage_qtyentry")
                || tabPageKey.equalsIgnoreCase("tabpage_setupentry") || tabPageKey.equalsIgnoreCase("tabpage_chararule")) && entryDO != null || tabPageKey.equalsIgnoreCase("workstationtab") && entryDO != null) {
            String entrymode = entryDO.getString("entrymode");
            dm.setValue(PROP_ENTRYMODE_EC, entrymode);
            dm.setValue(PROP_ENTRYMODE_Q, entrymode);
            dm.setValue(PROP_ENTRYMODE_S, entrymode);
            // Rows in modes B, D or E make every sub-entry grid and its toolbar buttons read-only;
            // any other mode opens them. For example, a row with mode "C" enables them, and a row
            // with mode "E" locks them.
            if (!"B".equals(entrymode) && !"D".equals(entrymode) && !"E".equals(entrymode)) {
                fv.setEnable(true, "qtyentry", "setupentry", "acpp_entrycontrol", "acptbi_qtyentry_new", "acptbi_qtyentry_delete", "acptbi_qtyentry_insert", "acptbi_setupentry_new", "acptbi_setupentry_delete", "acptbi_setupentry_insert", "subentryentity", "workstationentry", "acptbi_chararule_new1", "acptbi_chararule_delete1", "acptbi_chararule_new", "acptbi_chararule_delete");
            } else {
                fv.setEnable(false, "qtyentry", "setupentry", "acpp_entrycontrol", "acptbi_qtyentry_new", "acptbi_qtyentry_delete", "acptbi_qtyentry_insert", "acptbi_setupentry_new", "acptbi_setupentry_delete", "acptbi_setupentry_insert", "subentryentity", "workstationentry", "acptbi_chararule_new1", "acptbi_chararule_delete1", "acptbi_chararule_new", "acptbi_chararule_delete");
            }
            // The mirror fields were written through the model, so they are pushed to the view
            // explicitly to show the new mode right away.
            fv.updateView(PROP_ENTRYMODE_EC);
            fv.updateView(PROP_ENTRYMODE_Q);
            fv.updateView(PROP_ENTRYMODE_S);
        }

    }

    /**
     *
     * 方法介绍：       获取变更组件分录的状态。
     *
     * @param entryEntity
     *
     * @return GridState
     */
    public GridState getEntryGridState(String entryEntity) {
        // Returns null when the grid control is missing; callers treat null as nothing to do.
        EntryGrid entryEG = this.getControl(entryEntity);//获取分录
        return entryEG == null ? null : entryEG.getEntryState();//若当前分录行不为空，返回当前分录状态信息，反之返回空
    }

    /**
     *
     * 方法介绍：       ECM变更单子单据单据编辑分录工具栏点击事件。
     *
     * @param evt
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);//调用父类的点击事件
        if (evt == null) {
            return; //如果点击事件参数对象为空，则结束本次方法调用
        }
        IFormView fv = this.getView();//获取当前视图
        if (fv == null) {
            return; //如果当前界面视图对象为空，则结束本次方法调用
        }
        IDataModel dm = fv.getModel();//获取数据模型
        if (dm == null) {
            return; //如果当前界面视图对象的数据模型为空，则结束本次方法调用
        }
        String itemKey = evt.getItemKey();
        if (MMCUtils.isEmptyString(itemKey)) {
            return; //如果事件对象标识为空，则结束本次方法调用
        }
        //编辑、失效操作时打开生产BOM分录列表供选择
        if (itemKey.equalsIgnoreCase(TBI_ENTRYNEWEDIT) || itemKey.equalsIgnoreCase(TBI_ENTRYNEWDISABLE) || itemKey.equalsIgnoreCase(TBI_COPENTRYNEWEDIT) || itemKey.equalsIgnoreCase(TBI_COPENTRYNEWDISABLE)) {
            // The filters limit the list to the current BOM and exclude rows already referenced.
            // genQFilterList always adds the bomid filter, so the list below is never empty.
            List<QFilter> qFilterList = genQFilterList(dm, itemKey);
            // 创建列表参数
            String entitykey = "pdm_mftbomentry";
            boolean isMulti = true;
            if (itemKey.equalsIgnoreCase(TBI_COPENTRYNEWEDIT) || itemKey.equalsIgnoreCase(TBI_COPENTRYNEWDISABLE)) {
                entitykey = "pdm_mftbomcopentry";
            }
            ListShowParameter lsp = ShowFormHelper.createShowListForm(entitykey, isMulti);
            if (lsp != null) {
                // The button key is used as the callback action id, so closedCallBack can tell
                // which grid and which mode the returned ids are for.
                CloseCallBack ccb = new CloseCallBack(this, itemKey);
                lsp.setCloseCallBack(ccb);
                ListFilterParameter lfp = lsp.getListFilterParameter() == null ? new ListFilterParameter() : lsp.getListFilterParameter();
                lfp.setOrderBy("entryseq");
                if (!MMCUtils.isEmptyList(qFilterList)) {
                    lfp.setQFilters(qFilterList);
                    lsp.setListFilterParameter(lfp);
                }
                lsp.setHasRight(true);
                fv.showForm(lsp);//打开列表
            }
        } else if (itemKey.equalsIgnoreCase(TBI_ENTRYNEWDELETE)) {
            GridState entryGS = getEntryGridState(PROP_ENTRY);//获取分录
            if (entryGS == null) {
                return; //如果当前分录状态为空，则结束本次方法调用
            }
            // Selected indexes are collected before any row is removed. They are deleted in one
            // call at the end, so every index refers to the position before the delete.
            int[] entryRowIndexes = entryGS.getSelectedRows();//获取选中的分录行对象
            if (entryRowIndexes.length <= 0) {
                fv.showTipNotification(ResManager.loadKDString("请选择一条组件分录数据。", "ECOBOMEdit_6", "mmc-fmm-formplugin"));
                return; //提示信息：请选择一条组件分录数据。，并结束结束本次方法调用
            }
            // Using a set removes duplicates, because the later passes add the same index again
            // for a paired row or a group member.
            Set<Integer> dealRowIndexes = new HashSet<Integer>(entryRowIndexes.length);//创建行序列集合
            int size = dm.getEntryRowCount(PROP_ENTRY);//获取组件分录总行数
            // BOM entry ids of the selected rows. Empty and "0" ids are ignored, so newly added
            // rows without a source entry do not pull in other rows.
            List<String> entryidList = new ArrayList<String>(entryRowIndexes.length);//创建内码集合
            // 替代件分组
            Set<String> repSet = new HashSet<>(16);
            Set<String> delrepSet = new HashSet<>(16);
            Map<String, Set<String>> delTypeMap = new HashMap<>(16);
            for (int i = 0; i < entryRowIndexes.length; i++) {
                int index = entryRowIndexes[i];
                DynamicObject rowentity = dm.getEntryRowEntity(PROP_ENTRY, index);//获取到变更组件分录对应行的业务实体
                if (rowentity != null) {
                    String entryid = rowentity.getString(PROP_ENTRYBOMENTRYID);//获取物料清单分录的内码
                    if (StringUtils.isNotEmpty(entryid) && !"0".equals(entryid)) {
                        entryidList.add(entryid);
                    }
                    dealRowIndexes.add(index);
                    String seq = rowentity.getString("seq");
                    // A replacement row in add mode, or in disable mode, stops the whole delete
                    // with a tip, so nothing is deleted even if other selected rows were valid.
                    if (isReplace(rowentity) && isAddMode(rowentity)) {
                        fv.showTipNotification(String.format(ResManager.loadKDString("第“%s”行是替代件，请通过“替代删除”实施删除。", "ECOBOMEdit_8", "mmc-fmm-formplugin"), seq));
                        return;
                    }
                    if (isReplace(rowentity) && isDisableMode(rowentity)) {
                        fv.showTipNotification(String.format(ResManager.loadKDString("第“%s”行是替代件，请通过选中变更后的主料行后进行“删除行”实施删除。", "ECOBOMEdit_7", "mmc-fmm-formplugin"), seq));
                        return;
                    }
                    String replacementGroupNo = rowentity.getString(BOM_ENTRY_REPLACEGROUP);
                    if (StringUtils.isBlank(replacementGroupNo)) {
                        continue;
                    }
                    String repKeys = getEntryRepKeys(rowentity);
                    repSet.add(repKeys);
                    delrepSet.add(repKeys);

                    if (isEditOrDisable(rowentity)) {
                        String isEntryReplace = rowentity.getString(BOM_ENTRY_ISREPLACE);
                        Set<String> delTypeSet = delTypeMap.get(isEntryReplace);
                        if (delTypeSet == null) {
                            delTypeSet = new HashSet<>(16);
                        }
                        // The key joins the group number and the BOM entry id; for example, group
                        // "2" and entry id 1001 give "2_1001". Later passes use it to check
                        // whether a group member was selected itself.
                        delTypeSet.add(repKeys + "_" + entryid);
                        delTypeMap.put(isEntryReplace, delTypeSet);
                    }

                }
            }
            // Second pass over all rows. Any row sharing a BOM entry id with a selected row, such
            // as the before-change partner of a selected after-change row, is added to the
            // deletion.
            for (int k = 0; k < size; k++) {
                DynamicObject rentity = dm.getEntryRowEntity(PROP_ENTRY, k);//获取组件分录对应行的业务实体
                if (rentity != null) {
                    String entryid = rentity.getString(PROP_ENTRYBOMENTRYID);//获取物料清单分录的内码
                    if (entryidList.contains(entryid)) {
                        dealRowIndexes.add(k);
                    }
                    String replacementGroupNo = rentity.getString(BOM_ENTRY_REPLACEGROUP);
                    if (StringUtils.isBlank(replacementGroupNo)) {
                        continue;
                    }
                    String repKeys = getEntryRepKeys(rentity);
                    if (dealRowIndexes.contains(k)) {
                        delrepSet.add(repKeys);
                    }
                    // For rows in a selected group, replacement rows are left for the third pass
                    // and disable rows are deleted outright. The remaining main-material rows may
                    // lose their replacement data.
                    if (repSet.contains(repKeys)) {
                        Set<String> mmSet = delTypeMap.get("false");
                        Set<String> replaceSet = delTypeMap.get("true");
                        if (isReplace(rentity)) {
                            continue;
                        }
                        if (isDisableMode(rentity)) {
                            dealRowIndexes.add(k);
                            continue;
                        }
                        String materialKeys = repKeys + "_" + entryid;
                        // Before/after rows keep their data unless their key is in every non-null
                        // set of delTypeMap; added rows, and rows with no map sets at all, fall
                        // through and are cleared.
                        if (isEditOrDisable(rentity) && ((mmSet != null && !mmSet.contains(materialKeys)) || (replaceSet != null && !replaceSet.contains(materialKeys)))) {
                            continue;
                        }

                        // 清除主料行的替代数据
                        rentity.set(BOM_ENTRY_PLAN, null);
                        rentity.set(BOM_ENTRY_PLANMM, null);
                        rentity.set(BOM_ENTRY_REPLACEGROUP, "");
                        rentity.set(KEY_ENTRY_ENTRYREPLACESTRA, "");
                        rentity.set(KEY_ENTRY_ENTRYREPLACEMETHOD, "");
                        rentity.set(KEY_ENTRY_ENTRYREPBYNUM, false);
                        rentity.set(KEY_ENTRY_ENTRYGROUPREPCLASS, "");
                        rentity.set(KEY_ENTRY_ENTRYKITTINGREPCLASS, "");
                        rentity.set(KEY_ENTRY_ENTRYREPLACERATIO, BigDecimal.ZERO);
                        rentity.set(KEY_ENTRY_ENTRYBYRATIO, false);
                    }
                }
            }
            // Third pass, run only when a group was touched. It decides, row by row, between
            // restoring data from the before-change partner, keeping the row, and deleting it.
            if (!delrepSet.isEmpty()) {
                for (int k = 0; k < size; k++) {
                    DynamicObject rentity = dm.getEntryRowEntity(PROP_ENTRY, k);//获取组件分录对应行的业务实体
                    if (rentity != null) {
                        String entryid = rentity.getString(PROP_ENTRYBOMENTRYID);//获取物料清单分录的内码
                        // Rows not tied to a selected entry id and not marked as replacements are
                        // the candidates for keeping.
                        if (!entryidList.contains(entryid) && !isReplace(rentity)) {
                            // 替代件被移除后。更新移除前的替代字段
                            if (isAfterChangeMode(rentity)) {
                                DynamicObject beforeEntry = getBeforeEntry(rentity);
                                if (beforeEntry != null) {
                                    // 替代计划
                                    rentity.set(BOM_ENTRY_PLAN, beforeEntry.get(BOM_ENTRY_PLAN));
                                    rentity.set(BOM_ENTRY_PLANMM, beforeEntry.get(BOM_ENTRY_PLANMM));
                                    // 替代组号
                                    rentity.set(BOM_ENTRY_REPLACEGROUP, beforeEntry.get(BOM_ENTRY_REPLACEGROUP));
                                    // 替代策略
                                    rentity.set(KEY_ENTRY_ENTRYREPLACESTRA, beforeEntry.get(KEY_ENTRY_ENTRYREPLACESTRA));
                                    // 替代方式
                                    rentity.set(KEY_ENTRY_ENTRYREPLACEMETHOD, beforeEntry.get(KEY_ENTRY_ENTRYREPLACEMETHOD));
                                    rentity.set(KEY_ENTRY_ENTRYGROUPREPCLASS, beforeEntry.get(KEY_ENTRY_ENTRYGROUPREPCLASS));
                                    rentity.set(KEY_ENTRY_ENTRYKITTINGREPCLASS, beforeEntry.get(KEY_ENTRY_ENTRYKITTINGREPCLASS));
                                    rentity.set(KEY_ENTRY_ENTRYREPBYNUM, beforeEntry.get(KEY_ENTRY_ENTRYREPBYNUM));
                                    rentity.set(KEY_ENTRY_ENTRYREPLACERATIO, beforeEntry.get(KEY_ENTRY_ENTRYREPLACERATIO));
                                    rentity.set(KEY_ENTRY_ENTRYBYRATIO, beforeEntry.get(KEY_ENTRY_ENTRYBYRATIO));
                                    continue;
                                }
                            } else if (isBeforeChangeMode(rentity)) {
                                continue;
                            }
                        }
                        String replacementGroupNo = rentity.getString(BOM_ENTRY_REPLACEGROUP);
                        if (StringUtils.isBlank(replacementGroupNo)) {
                            continue;
                        }
                        // A row whose group is not among the touched groups is never deleted by
                        // this pass.
                        String repKeys = getEntryRepKeys(rentity);
                        if (!delrepSet.contains(repKeys)) {
                            continue;
                        }
                        Set<String> mmSet = delTypeMap.get("false");
                        Set<String> replaceSet = delTypeMap.get("true");

                        // For before/after/disable rows in a touched group, a replacement row is
                        // deleted when its key is in the main-material set, and kept when a
                        // replacement set exists without its key. A main row is kept when a
                        // main-material set exists without its key.
                        if (isEditOrDisable(rentity)) {
                            String materialKeys = repKeys + "_" + entryid;

                            if (isReplace(rentity)) {
                                if (mmSet != null && mmSet.contains(materialKeys)) {
                                    dealRowIndexes.add(k);
                                } else if (replaceSet != null && !replaceSet.contains(materialKeys)) {
                                    continue;
                                }
                            } else if (mmSet != null && !mmSet.contains(materialKeys)) {
                                continue;
                            }
                        }

                        // Rows reaching this point are deleted, including added rows of a touched
                        // group. Adding an index twice does no harm, because the target is a set.
                        dealRowIndexes.add(k);
                    }
                }
            }
            int[] deleteRowIndexes = dealRowIndexes.stream().mapToInt(Integer::intValue).toArray();

            // All collected indexes are removed in one call. Row positions then shift, which is
            // why enablement is recomputed from the parent change type right after.
            dm.deleteEntryRows(PROP_ENTRY, deleteRowIndexes);//删除分录行

            DynamicObject ecoType = (DynamicObject) this.getPentryPropertyValue("ecotype");

            setEntryFiledEnable(ecoType);
        } else if (itemKey.equalsIgnoreCase(TBI_COPENTRYNEWDELETE)) {
            GridState entryGS = getEntryGridState(PROP_COPENTRY);//获取分录
            if (entryGS == null) {
                return; //如果当前分录状态为空，则结束本次方法调用
            }
            int[] entryRowIndexes = entryGS.getSelectedRows();//获取选中的分录行对象
            if (entryRowIndexes.length <= 0) {
                fv.showTipNotification(ResManager.loadKDString("请选择一条联副产品分录数据。", "ECOBOMEdit_1", "mmc-fmm-formplugin"));
                return; //提示信息：请选择一条联副产品分录数据。，并结束结束本次方法调用
            }
            Set<Integer> dealRowIndexes = new HashSet<Integer>(entryRowIndexes.length);//创建行序列集合
            int size = dm.getEntryRowCount(PROP_COPENTRY);//获取副产品分录总行数
            List<String> entryidList = new ArrayList<String>(entryRowIndexes.length);//创建内码集合
            for (int i = 0; i < entryRowIndexes.length; i++) {
                int index = entryRowIndexes[i];
                DynamicObject rowentity = dm.getEntryRowEntity(PROP_COPENTRY, index);//获取到变更副产品分录对应行的业务实体
                if (rowentity != null) {
                    String entryid = rowentity.getString("oldcopentryid");//获取物料清单分录的内码
                    if (StringUtils.isNotEmpty(entryid) && !"0".equals(entryid)) {
                        entryidList.add(entryid);
                    }
                    dealRowIndexes.add(index);
                }
            }
            for (int k = 0; k < size; k++) {
                DynamicObject rentity = dm.getEntryRowEntity(PROP_COPENTRY, k);//获取副产品分录对应行的业务实体
                if (rentity != null) {
                    String entryid = rentity.getString("oldcopentryid");//获取物料清单分录的内码
                    if (entryidList.contains(entryid)) {
                        dealRowIndexes.add(k);
                    }
                }
            }
            int[] deleteRowIndexes = dealRowIndexes.stream().mapToInt(Integer::intValue).toArray();
            dm.deleteEntryRows(PROP_COPENTRY, deleteRowIndexes);//删除分录行
            DynamicObject ecoType = (DynamicObject) this.getPentryPropertyValue("ecotype");

            setCopEntryFiledEnable(ecoType);

            // After co-product rows are removed, the iscoproduct header flag is recalculated from
            // the rows that remain or from the source BOM.
            isCopProduct(getModel());
        }
    }

    /**
     * 操作后事件。
     * 1. 当用户单击Tab控件事件。包含“组件明汇总信息、BOM工艺属性、组件附加属性” Tab切换后，事件处理。
     * 2. 当用户单击“向下”和”向上”事件。包含“组件明汇总信息、BOM工艺属性、组件附加属性” Tab切换后，事件处理。
     * 3. 新增行、替代删除后的处理。
     *
     * @param event 当前针对事件对象
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        // 1. 基础数据校验
        if (event == null) {
            return; //如果事件参数为空，则结束本次方法调用
        }
        IFormView fv = this.getView();
        if (fv == null) {
            return; //如果当前界面视图对象为空，则结束本次方法调用
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return; //如果当前界面视图对象的数据模型为空，则结束本次方法调用
        }
        String opKey = event.getOperateKey();
        if (MMCUtils.isEmptyString(opKey)) {
            return; //如果事件对象标识为空，则结束本次方法调用
        }
        // 2. 构建Tab按钮切换页签事件
        // 参数初始化
        Tab entryTab = this.getControl("tab_entry");//变更明细汇总信息
        // The current tab and focused row are read again, because the next/previous operations
        // move the focus without raising tabSelected.
        String tabPageKey = entryTab == null ? null : entryTab.getCurrentTab();
        EntryGrid entryGrid = this.getControl(PROP_ENTRY);
        GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
        int entryRowIndex = entryGS == null ? -1 : entryGS.getFocusRow();
        // 获取当前汇总分录
        DynamicObject entryDO = dm.getEntryRowEntity(PROP_ENTRY, entryRowIndex);
        // 构建Tab切换事件，并同步更新数据模型值
        if (("tabpage_entrycontrol".equalsIgnoreCase(tabPageKey) || "tabpage_qtyentry".equalsIgnoreCase(tabPageKey)
                || "tabpage_setupentry".equalsIgnoreCase(tabPageKey) || "tabpage_chararule".equalsIgnoreCase(tabPageKey)) && entryRowIndex >= 0 && ("nextentry".equalsIgnoreCase(opKey) || "preventry".equalsIgnoreCase(opKey)) && entryDO != null
                || "workstationtab".equalsIgnoreCase(tabPageKey) && entryRowIndex >= 0 && ("nextentry".equalsIgnoreCase(opKey) || "preventry".equalsIgnoreCase(opKey)) && entryDO != null) {
            String entrymode = entryDO.getString("entrymode");
            dm.setValue(PROP_ENTRYMODE_EC, entrymode);
            dm.setValue(PROP_ENTRYMODE_Q, entrymode);
            dm.setValue(PROP_ENTRYMODE_S, entrymode);
            if (!"B".equals(entrymode) && !"D".equals(entrymode) && !"E".equals(entrymode)) {
                fv.setEnable(true, "qtyentry", "setupentry", "acpp_entrycontrol", "acptbi_qtyentry_new", "acptbi_qtyentry_delete", "acptbi_qtyentry_insert", "acptbi_setupentry_new", "acptbi_setupentry_delete", "acptbi_setupentry_insert", "subentryentity", "workstationentry", "acptbi_chararule_new1", "acptbi_chararule_delete1", "acptbi_chararule_new", "acptbi_chararule_delete");
            } else {
                fv.setEnable(false, "qtyentry", "setupentry", "acpp_entrycontrol", "acptbi_qtyentry_new", "acptbi_qtyentry_delete", "acptbi_qtyentry_insert", "acptbi_setupentry_new", "acptbi_setupentry_delete", "acptbi_setupentry_insert", "subentryentity", "workstationentry", "acptbi_chararule_new1", "acptbi_chararule_delete1", "acptbi_chararule_new", "acptbi_chararule_delete");
            }
            fv.updateView(PROP_ENTRYMODE_EC);//更新界面视图
            fv.updateView(PROP_ENTRYMODE_Q);//更新界面视图
            fv.updateView(PROP_ENTRYMODE_S);//更新界面视图
        }
        // 新增组件行后
        if ("newentry".equals(opKey)) {

            DynamicObject ecoType = (DynamicObject) this.getPentryPropertyValue("ecotype");

            setEntryFiledEnable(ecoType);
        }
        if ("newcopentry".equals(opKey)) {
            DynamicObject ecoType = (DynamicObject) this.getPentryPropertyValue("ecotype");
            setCopEntryFiledEnable(ecoType);
        }

        // A replacement delete on an after-change row rebuilds the rows of the cleared group from
        // the saved BOM and then strips replacement data from the group's after-change rows.
        if (REPLACE_DEL.equals(opKey) && entryDO != null && isAfterChangeMode(entryDO)) {
            long replacementPlanId = entryDO.getLong("entryreplaceplan_id");
            DynamicObject replacementPlan = entryDO.getDynamicObject("entryreplaceplan");
            String replaceGroup = entryDO.getString(BOM_ENTRY_REPLACEGROUP);

            // A plan id with no loadable plan object and a numeric group number makes the query
            // run with an empty group instead of that number.
            if (replacementPlanId != 0L && replacementPlan == null && StringUtils.isNumeric(replaceGroup)) {
                replaceGroup = "";
            }
            String bomid = MMCUtils.getDataModelStringData(dm, "bomid");
            // Nothing is rebuilt without a plan id or a saved BOM id. An empty or "0" bomid means
            // the sub-document has no source BOM.
            if (replacementPlanId == 0 || bomid == null || "0".equals(bomid) || "".equals(bomid)) {
                return;
            }
            // The result is keyed "false" for main materials and "true" for replacement materials.
            // getRepMaterial drops the ids already on the grid, so existing rows are not
            // duplicated.
            Map<String, Set<Long>> replaceMap = BomReplaceUtils.queryReplaceEntry(Long.parseLong(bomid), replacementPlanId, replaceGroup);
            Set<Long> editBomEntryIdSet = getRepMaterial(replaceMap, "false");
            Set<Long> disableBomEntryIdSet = getRepMaterial(replaceMap, "true");
            // Main materials come back as edit rows and replacements as disable rows. The false
            // flag keeps their original group numbers instead of assigning new ones.
            genEntryData(editBomEntryIdSet, ECOBomModeEnum.EDIT.getValue(), PROP_ENTRY, false);
            genEntryData(disableBomEntryIdSet, ECOBomModeEnum.DISABLE.getValue(), PROP_ENTRY, false);
            // 清除同组变更后行的替代数据
            clearMMReplacePlan(entryDO);
        }
    }

    /**
     * 清除因删除替代计划的Mm替代数据
     *
     * @param refEntry 参考分录
     */
    private void clearMMReplacePlan(DynamicObject refEntry) {
        // All after-change rows that share the reference row's replacement group lose their plan
        // and strategy data. Other modes and other groups are left alone.
        String repKeys = getEntryRepKeys(refEntry);
        IFormView fv = this.getView();
        if (fv == null) {
            return; //如果当前界面视图对象为空，则结束本次方法调用
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return; //如果当前界面视图对象的数据模型为空，则结束本次方法调用
        }
        int size = dm.getEntryRowCount(PROP_ENTRY);//获取组件分录总行数
        for (int entryRowIndex = 0; entryRowIndex < size; entryRowIndex++) {
            DynamicObject entry = dm.getEntryRowEntity(PROP_ENTRY, entryRowIndex);//获取组件分录对应行的业务实体
            // Rows without a group cannot belong to the reference group, so they are skipped
            // before the group keys are compared.
            if (StringUtils.isBlank(entry.getString(BOM_ENTRY_REPLACEGROUP))) {
                continue;
            }

            if (!isAfterChangeMode(entry)) {
                continue;
            }

            if (!repKeys.equals(getEntryRepKeys(entry))) {
                continue;
            }
            entry.set(BOM_ENTRY_PLAN, null);
            entry.set(BOM_ENTRY_PLANMM, null);
            entry.set(BOM_ENTRY_REPLACEGROUP, "");
            // 替代策略
            entry.set(KEY_ENTRY_ENTRYREPLACESTRA, "");
            // 替代方式
            entry.set(KEY_ENTRY_ENTRYREPLACEMETHOD, "");
            entry.set(KEY_ENTRY_ENTRYREPBYNUM, false);
            entry.set(KEY_ENTRY_ENTRYGROUPREPCLASS, "");
            entry.set(KEY_ENTRY_ENTRYKITTINGREPCLASS, "");
            entry.set(KEY_ENTRY_ENTRYREPLACERATIO, BigDecimal.ZERO);
            entry.set(KEY_ENTRY_ENTRYBYRATIO, false);
            // The values are written to the row objects directly rather than through the model, so
            // each changed cell is refreshed by hand.
            fv.updateView(BOM_ENTRY_PLAN, entryRowIndex);
            fv.updateView(BOM_ENTRY_PLANMM, entryRowIndex);
            fv.updateView(BOM_ENTRY_REPLACEGROUP, entryRowIndex);
            fv.updateView(KEY_ENTRY_ENTRYREPLACESTRA, entryRowIndex);
            fv.updateView(KEY_ENTRY_ENTRYREPLACEMETHOD, entryRowIndex);
            fv.updateView(KEY_ENTRY_ENTRYREPBYNUM, entryRowIndex);
            fv.updateView(KEY_ENTRY_ENTRYGROUPREPCLASS, entryRowIndex);
            fv.updateView(KEY_ENTRY_ENTRYKITTINGREPCLASS, entryRowIndex);
            fv.updateView(KEY_ENTRY_ENTRYREPLACERATIO, entryRowIndex);
            fv.updateView(KEY_ENTRY_ENTRYBYRATIO, entryRowIndex);
        }
    }

    /**
     * Returns the ids stored under the given key, minus any id already held by a grid row. For
     * example, a map entry "false" to {11, 12} with row 12 on the grid gives {11}. A missing or
     * empty entry yields an empty set.
     */
    private Set<Long> getRepMaterial(Map<String, Set<Long>> replaceMap, String isReplace) {
        Set<Long> bomEntryIdSet = replaceMap.get(isReplace);
        if (bomEntryIdSet == null || bomEntryIdSet.isEmpty()) {
            return Collections.emptySet();
        }
        IFormView fv = this.getView();
        if (fv == null) {
            return Collections.emptySet(); //如果当前界面视图对象为空，则结束本次方法调用
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return Collections.emptySet(); //如果当前界面视图对象的数据模型为空，则结束本次方法调用
        }
        int size = dm.getEntryRowCount(PROP_ENTRY);//获取组件分录总行数
        for (int entryRowIndex = 0; entryRowIndex < size; entryRowIndex++) {
            // A zero BOM entry id marks a row with no source entry, so it cannot match and is not
            // removed from the set.
            long entrybomentryid = (Long) dm.getValue(PROP_ENTRYBOMENTRYID, entryRowIndex);//获取行的物料清单分录内码
            if (entrybomentryid != 0) {
                bomEntryIdSet.remove(entrybomentryid);
            }
        }
        return bomEntryIdSet;
    }

    /**
     *
     * 方法介绍：       列表选择关闭后的回调事件。
     *
     * @param event
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (event == null) {
            return; //如果事件参数为空，则结束本次方法调用
        }
        String actID = event.getActionId();//获取标识
        Object retDataObj = event.getReturnData();//获取返回的数据对象
        // 事件参数校验
        if (MMCUtils.isEmptyString(actID) || retDataObj == null) {
            return; //如果标识为空或者返回的数据对象为空，则结束本次方法调用
        }
        //返回数据转换
        ListSelectedRowCollection returnLSRC = retDataObj instanceof ListSelectedRowCollection ? (ListSelectedRowCollection) retDataObj : null;
        int returnLSRCSize =
                (returnLSRC == null || returnLSRC.isEmpty()) ? 0 : returnLSRC.size();
        // 编辑、失效按钮的返回数据
        if (TBI_ENTRYNEWEDIT.equalsIgnoreCase(actID) || TBI_ENTRYNEWDISABLE.equalsIgnoreCase(actID) || TBI_COPENTRYNEWEDIT.equalsIgnoreCase(actID) || TBI_COPENTRYNEWDISABLE.equalsIgnoreCase(actID)) {
            if (returnLSRCSize <= 0) {
                return; //如果返回的数据对象行长度小于等于0，则结束本次方法调用
            }
            Set<Long> returnMFTInfoPKSet = new HashSet<Long>(returnLSRCSize);
            for (int index = 0; index < returnLSRCSize; index++) {
                ListSelectedRow returnLSR = returnLSRC.get(index);
                if (returnLSR != null) {
                    // Primary keys of the picked production-BOM entry rows. A null row in the
                    // returned collection is skipped.
                    Long returnPK = (Long) returnLSR.getPrimaryKeyValue();
                    returnMFTInfoPKSet.add(returnPK);
                }
            }
            // Edit buttons produce mode "C" and disable buttons produce "E". genEntryData turns
            // each "C" pick into a before/after pair.
            String entryMode = "C";

            if (TBI_ENTRYNEWDISABLE.equalsIgnoreCase(actID) || TBI_COPENTRYNEWDISABLE.equalsIgnoreCase(actID)) {
                entryMode = "E";
            }
            String entryEntity = TBI_ENTRYNEWEDIT.equalsIgnoreCase(actID) || TBI_ENTRYNEWDISABLE.equalsIgnoreCase(actID) ? PROP_ENTRY : PROP_COPENTRY;
            // Only a component disable is widened to whole replacement groups; co-product disable
            // and both edits use exactly the picked ids.
            if (TBI_ENTRYNEWDISABLE.equalsIgnoreCase(actID)) {
                // 失效组件时，还需查询对应替代组件
                initReplacePkSet(returnMFTInfoPKSet);
            }
            // This call assigns new group numbers to regrouped rows, unlike the rebuild after a
            // replacement delete.
            genEntryData(returnMFTInfoPKSet, entryMode, entryEntity);
        }
    }

    /**
     * 填充换件组合寻找替代的pkset
     *
     * @param returnMFTInfoPKSet
     * @see BOMUniqueUtil
     */
    public void initReplacePkSet(Set<Long> returnMFTInfoPKSet) {
        // 按创建组织的替代校验模式决定是否查询同组替代件
        if (!BOMUniqueUtil.getRepValideMode(getOrgId())) {
            return;
        }
        // 通过替代组查询同组的组件
        Set<String> replaceGroupNoSet = new HashSet<>(16);
        // The first query finds the replacement groups of the picked entries. Entries without a
        // group add nothing.
        QFilter qfilter = new QFilter("entryid", "in", returnMFTInfoPKSet);
        String entity = "pdm_mftbomentry";
        DynamicObjectCollection coll = QueryServiceHelper.query(entity, "bomid,entryreplacegroup", new QFilter[]{qfilter});
        Long bomId = 0L;
        for (DynamicObject bomentry : coll) {
            String replaceGroupNo = bomentry.getString("entryreplacegroup");
            if (StringUtils.isEmpty(replaceGroupNo)) {
                continue;
            }
            // Only one BOM id is kept. The list form was filtered by the current bomid, so the
            // picked entries all belong to that BOM.
            bomId = bomentry.getLong("bomid");
            replaceGroupNoSet.add(replaceGroupNo);
        }
        if (replaceGroupNoSet.isEmpty()) {
            return;
        }
        // The second query adds every entry of the same BOM in those groups to the caller's set.
        // For example, picking 101 in group "1" also adds entries 102 and 103 of group "1".
        qfilter = new QFilter("bomid", "=", bomId);
        qfilter.and(new QFilter("entryreplacegroup", "in", replaceGroupNoSet));
        coll = QueryServiceHelper.query(entity, "entryid", new QFilter[]{qfilter});
        for (DynamicObject bomentry : coll) {
            returnMFTInfoPKSet.add(bomentry.getLong("entryid"));
        }
    }

    /**
     *
     * 方法介绍：       属性改变事件。
     *
     * @param event
     */
    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        // A null event ends the call before the superclass handler runs; otherwise the superclass
        // runs first.
        if (event == null) {
            return; //如果事件参数为空，则结束本次方法调用
        }
        super.propertyChanged(event);
        IDataEntityProperty dataEntityProperty = event.getProperty();//获取得到单据属性
        String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();
        if (MMCUtils.isEmptyString(propertyName)) {
            return; //如果单据属性的属性名称为空，则结束本次方法调用
        }
        //判断所有单据属性的值是否发生改变
        ChangeData[] changeDatas = event.getChangeSet();
        // Each changed row is handled separately, so a batch edit of several rows runs the per-row
        // logic once per row.
        for (ChangeData changeData : changeDatas) {
            Object oldObject = changeData.getOldValue();
            Object newObject = changeData.getNewValue();
            // The old and new values are compared as strings, ignoring case. A null on either side
            // always counts as a change, while a change such as "abc" to "ABC" is ignored.
            if (oldObject == null || newObject == null || !oldObject.toString().equalsIgnoreCase(newObject.toString())) {
                //如果oldObject为空或 newObject为空或者oldObject与newObject不相等，则单据属性执行propertyChanged方法
                propertyChanged(propertyName, changeData);
            }
        }
    }

    /**
     * 单据属性值改变事件。
     *
     * @param propertyName
     * @param propertyValue
     */
    protected void propertyChanged(String propertyName, Object propertyValue) {
        // 输入参数校验
        if (MMCUtils.isEmptyString(propertyName)) {
            return; //如果单据属性的属性名称为空，则结束本次方法调用
        }
        // 模型/视图/缓存对象
        IFormView fv = this.getView();//界面视图
        if (fv == null) {
            return; //如果当前界面视图对象为空，则结束本次方法调用
        }
        IDataModel dm = fv.getModel();
        if (dm == null) {
            return; //如果当前界面视图对象的数据模型为空，则结束本次方法调用
        }
        IPageCache pc = getPageCache();
        if (pc == null) {
            return; //如果当前界面视图对象的page缓存数据为空，则结束本次方法调用
        }
        // 父模型
        IFormView parentfv = fv.getParentView();//获取当前界面视图对象的父视图
        if (parentfv == null) {
            return; //如果当前界面视图对象的父视图为空，则结束本次方法调用
        }
        IDataModel parentdm = parentfv.getModel();//获取当前界面父视图的数据模型
        if (parentdm == null) {
            return; //如果当前界面父视图的数据模型为空，则结束本次方法调用
        }
        // 模型参数获取
        EntryGrid parentEntryEG = parentfv.getControl("pentry");
        GridState parententryGS = parentEntryEG == null ? null : parentEntryEG.getEntryState();
        // The parent's focused pentry row supplies the change type. The first row is used when
        // nothing is focused but rows exist.
        int parententryRowIndex = parententryGS == null ? -1 : parententryGS.getFocusRow();
        DynamicObjectCollection pentrys = parentdm.getEntryEntity("pentry");
        if (parententryRowIndex < 0 && !pentrys.isEmpty()) {
            parententryRowIndex = 0;
        }
        DynamicObject ecoType = null;
        DynamicObject pentryRowEntity = parentdm.getEntryRowEntity("pentry", parententryRowIndex);//获取当前界面父视图的指定分录行业务实体
        if (pentryRowEntity != null) {
            ecoType = pentryRowEntity.getDynamicObject("ecotype");
        }
        ChangeData propertyValueCD = propertyValue instanceof ChangeData ? (ChangeData) propertyValue : null;
        // 模型值变更参数
        int rowIndex = propertyValueCD == null ? -1 : propertyValueCD.getRowIndex();
        Object propertyValueObj = propertyValueCD == null ? propertyValue : propertyValueCD.getNewValue();
        String propertyValueStr = propertyValueObj == null ? null : propertyValueObj.toString();

        // 属性值改变事件处理
        // 2.1 启用选择性判断
        if (propertyName.equalsIgnoreCase(PROP_ENTRYMODE)) {
            if (rowIndex < 0) {
                return; //如果行序列小于0，则结束本次方法调用
            }
            if (ECOBomModeEnum.NEW.getValue().equalsIgnoreCase(propertyValueStr) || ECOBomModeEnum.EDIT.getValue().equalsIgnoreCase(propertyValueStr)) {
                fv.setEnable(true, rowIndex, "entryunit", "entryversion", "entryqtytype", "entryqtynumerator", "entryqtydenominator", "entryfixscrap", "entryscraprate", "entryvaliddate", "entryinvaliddate", "entryauxproperty", "entryremark", "entrymaterial");
            } else if (ECOBomModeEnum.BCHANGE.getValue().equalsIgnoreCase(propertyValueStr) || ECOBomModeEnum.DISABLE.getValue().equalsIgnoreCase(propertyValueStr) || ECOBomModeEnum.DELETE.getValue().equalsIgnoreCase(propertyValueStr)) {
                fv.setEnable(false, rowIndex, "entryunit", "entryversion", "entryqtytype", "entryqtynumerator", "entryqtydenominator", "entryfixscrap", "entryscraprate", "entryvaliddate", "entryinvaliddate", "entryauxproperty", "entryremark", "entrymaterial", "entryconfiguredcode");
            }
            // 2.1.1 设置字段锁定状态
            fv.setEnable(false, rowIndex, "refkey", "groupkey");
            if (ECOBomModeEnum.BCHANGE.getValue().equalsIgnoreCase(propertyValueStr) || ECOBomModeEnum.DISABLE.getValue().equalsIgnoreCase(propertyValueStr)) {
                if (isEcoTypeEditMode(ecoType, "refkeytype")) {
                    fv.setEnable(true, rowIndex, "refkey");
                }
                if (isEcoTypeEditMode(ecoType, "groupkeytype")) {
                    fv.setEnable(true, rowIndex, "groupkey");
                }
            }
        } // 2.2. 物料选择性判断
        else if (propertyName.equalsIgnoreCase(PROP_ENTRYMATERIAL) && propertyValueObj != null) {
            String entryMode = (String) dm.getValue("entrymode", rowIndex);
            if (!ECOBomModeEnum.EDIT.getValue().equalsIgnoreCase(entryMode)) {
                // 2.2.1 物料ID重新生成
                Long pBomEntryPK = ORM.create().genLongId("pdm_ecobom.entry");
                dm.setValue(PROP_ENTRYBOMENTRYID, pBomEntryPK, rowIndex);
            }
        } else if (propertyName.equalsIgnoreCase("entryqtynumerator")) {
            // 分子 = 0时，则赋值为1
            if (propertyValueObj instanceof BigDecimal) {
                BigDecimal numerator = (BigDecimal) propertyValueObj;
                if (BigDecimal.ZERO.compareTo(numerator) == 0) {
                    dm.setValue("entryqtynumerator", BigDecimal.ONE, rowIndex);
                }
            }
        } else if (propertyName.equalsIgnoreCase("entryqtydenominator")) {
            // 分母 = 0时，则赋值为1
            if (propertyValueObj instanceof BigDecimal) {
                BigDecimal denominator = (BigDecimal) propertyValueObj;
                if (BigDecimal.ZERO.compareTo(denominator) == 0) {
                    dm.setValue("entryqtydenominator", BigDecimal.ONE, rowIndex);
                }
            }
        } else if (propertyName.equalsIgnoreCase("entryrefno")) {
            // 2.2.2 同步到对应的变更前行
            updateChangeBeforeValue(rowIndex, propertyName);
        } else if (propertyName.equalsIgnoreCase("entrygroupno")) {
            // 2.2.2 同步到对应的变更前行
            updateChangeBeforeValue(rowIndex, propertyName);
        } else if ("acttime".equalsIgnoreCase(propertyName) || "copacttime".equalsIgnoreCase(propertyName)) {
            String entryEntity = getEntryByActtimeField(propertyName);// "copentry" : "entry";
            String entryModeField = getEntryModeField(entryEntity);// "copentrymode" : "entrymode";
            String entryValidDateField = getEntryValidDateField(entryEntity);// "copentryvaliddate" : "entryvaliddate";
            String oldEntryField = getOldEntryIdField(entryEntity);
            String acttimeFiled = getActtimeField(entryEntity);
            String entrymode = (String) dm.getValue(entryModeField, rowIndex);
            List<String> values = Arrays.asList("B", "E");
            if (!values.contains(entrymode)) {
                // The valid date is set inside beginInit/endInit, the usual way in this model to
                // write a value without running change handling, so it is refreshed in the view by
                // hand.
                dm.beginInit();
                dm.setValue(entryValidDateField, propertyValueObj, rowIndex);
                dm.endInit();
                this.getView().updateView(entryValidDateField, rowIndex);
            }
            if ("C".equalsIgnoreCase(entrymode)) {
                // 变更后行修改实际时间时，同步对应变更前行的实际时间
                long entrybomentryid = (Long) dm.getValue(oldEntryField, rowIndex);
                DynamicObjectCollection entryColl = dm.getEntryEntity(entryEntity);
                Optional<DynamicObject> optional = entryColl.stream().filter(f -> "B".equals(f.getString(entryModeField)) && entrybomentryid == f.getLong(oldEntryField)).findFirst();
                if (optional.isPresent()) {
                    DynamicObject dynamicObject = optional.get();
                    dynamicObject.set(acttimeFiled, propertyValueObj);
                    getView().updateView(acttimeFiled, entryColl.indexOf(dynamicObject));
                }
            } else {
                // Co-product rows have no replacement groups, and rows without a group number have
                // nobody to sync with.
                if (isCopEntry(entryEntity)) {
                    return;
                }
                String replaceGroupNo = (String) dm.getValue(BOM_ENTRY_REPLACEGROUP, rowIndex);
                if (StringUtils.isEmpty(replaceGroupNo)) {
                    return;
                }
                if (!canUpdateOtherReplaceRowTime()) {
                    return;
                }
                // 同步同一替代组其他行的实际时间
                DynamicObjectCollection entryColl = dm.getEntryEntity(entryEntity);
                // Every other row with the same group number gets the same actual time. The edited
                // row itself is skipped because it already holds the value.
                for (int i = 0; i < entryColl.size(); i++) {
                    DynamicObject dynamicObject = entryColl.get(i);
                    if (i == rowIndex) {
                        continue;
                    }
                    String otherReplaceGroupNo = dynamicObject.getString(BOM_ENTRY_REPLACEGROUP);
                    if (otherReplaceGroupNo != null && otherReplaceGroupNo.equals(replaceGroupNo)) {
                        dynamicObject.set(acttimeFiled, propertyValueObj);
                        getView().updateView(acttimeFiled, i);
                    }
                }
            }
        } else if (propertyName.equalsIgnoreCase("entrytype")) {
            // 组件类型决定字段的输入性
            DynamicObject typeObj = (DynamicObject) dm.getValue("type");//BOM类型
            if (typeObj == null) {
                return; //如果BOM类型的值为空，则结束本次方法调用
            }
            String purpose = typeObj.getString("purpose");//BOM类型的用途
            DynamicObject entryObj = dm.getEntryRowEntity("entry", rowIndex);
            MFTBomEditbusiness.setEntryFieldInput(entryObj, purpose, fv, dm, true, rowIndex);
        }

    }

    /**
     * Returns false, blocking the group-wide time sync, only when time carry-over is on, the
     * parent is a pdm_bom_eco form, and its change type's adjusttype is "A". Any missing piece
     * allows the sync.
     */
    private boolean canUpdateOtherReplaceRowTime() {
        if (!BomReplaceUtils.isTimeCarried()) {
            return true;
        }
        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return true;
        }
        // 父单据为BOM变更单且变更类型的调整类型为A时，不同步其他替代行时间
        IDataModel parentModel = parentView.getModel();
        String entityNumber = parentModel.getDataEntityType().getName();
        if (!"pdm_bom_eco".equals(entityNumber)) {
            return true;
        }
        DynamicObject ecnType = (DynamicObject) parentModel.getValue("ecotype");
        return ecnType == null || !"A".equals(ecnType.getString("adjusttype"));
    }


    /**
         *
         * 方法介绍：       数据绑定前事件。
         *
         * @param evt
         */
        public void beforeBindData(EventObject evt){
            // Runs before binding to copy values and visibility from the parent's selected row.
            // beforeBindData has no override annotation here, but the form runs it at bind time.
            IFormView fv = this.getView();
            if (fv == null){
                return; //如果当前界面视图对象为空，则结束本次方法调用
            }
            IDataModel dm = fv.getModel();
            if (dm == null){
                return; //如果数据模型数据体为空，则结束本次方法调用
            }
            IPageCache pc = getPageCache();
            if (pc == null){
                return; //如果当前界面视图对象的page缓存数据为空，则结束本次方法调用
            }
            IFormView parentfv = fv.getParentView();
            if(parentfv == null){
                return; //如果当前界面视图的父视图为空，则结束本次方法调用
            }
            IDataModel parentdm = parentfv.getModel();
            if (parentdm == null){
                return; //如果当前界面父视图的数据模型体为空，则结束本次方法调用
            }
            EntryGrid entryGrid = parentfv.getControl("pentry");
            IPageCache parentpc = parentfv.getPageCache();
            // "lastindex" is a row index stored as text in the parent page cache. It is parsed as
            // an int, so a non-numeric value would throw.
            String lindex = parentfv.getPageCache().get("lastindex");
            DynamicObject bomType = null;

            // 从父页面缓存同步序列化类型和变更组禁用标识
            this.getSerialiationCacheType(parentpc);
            this.getIsDisableGroupNo(parentpc);
            if(StringUtils.isNotBlank(lindex)){
                int lastIndex = Integer.parseInt(lindex);
                bomType = (DynamicObject) parentdm.getValue("bomtype",lastIndex);
                // Version control "D" opens the add, insert and delete buttons of both grids and
                // hides edit and disable. Other values hide yield rate and group and show the edit
                // and disable buttons instead.
                String contrVersion = null== parentdm.getValue("entryversioncontrol",lastIndex)?null:parentdm.getValue("entryversioncontrol",lastIndex).toString();
                if (null!=contrVersion && "D".equals(contrVersion)){
                    dm.beginInit();
                    dm.setValue("type", bomType);
                    Object org = parentdm.getValue("org");
                    dm.setValue("createorg", org);
                    dm.endInit();
                    fv.setVisible(false, TBI_ENTRYNEWEDIT);
                    fv.setVisible(false, TBI_ENTRYNEWDISABLE);
                    fv.setEnable(true, TBI_ENTRYNEW);
                    fv.setEnable(true, "acptbi_entry_insert_fmm");
                    fv.setEnable(true, TBI_ENTRYNEWDELETE);
                    fv.setVisible(false, TBI_COPENTRYNEWEDIT);
                    fv.setVisible(false, TBI_COPENTRYNEWDISABLE);
                    fv.setEnable(true, TBI_COPENTRYNEW);
                    fv.setEnable(true, "acptbi_copentry_insert");
                    fv.setEnable(true, TBI_COPENTRYNEWDELETE);
                    fv.setEnable(true, "replacenonum");
                    fv.setEnable(true, "wbs");

                }
                if (null!=contrVersion && !"D".equals(contrVersion)){
                    fv.setEnable(false, "configuredcode");

                    fv.setVisible(false, "yieldrate");
                    fv.setVisible(false, "group");

                    fv.setVisible(true, TBI_ENTRYNEWEDIT);
                    fv.setVisible(true, TBI_ENTRYNEWDISABLE);
                    fv.setVisible(true, TBI_COPENTRYNEWEDIT);
                    fv.setVisible(true, TBI_COPENTRYNEWDISABLE);
                    fv.setEnable(false, "replacenonum");
                    fv.setEnable(false, "wbs");
                }


            }else{
                fv.setEnable(false, "configuredcode");
                fv.setVisible(false, "yieldrate");
                fv.setVisible(false, "group");
                fv.setEnable(false, "replacenonum");
                fv.setEnable(false, "wbs");
            }
            GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
            int entryRowIndex = entryGS == null ? -1 : entryGS.getFocusRow();
            if(entryRowIndex >= 0){
                // The product number is the focused parent row's position counted from one; a
                // focused row of 0 gives "1".
                dm.setValue("productno", String.valueOf(entryRowIndex + 1));
                bomType = (DynamicObject) parentfv.getModel().getValue("bomtype",entryRowIndex);
                String contrVersion = null== parentdm.getValue("entryversioncontrol",entryRowIndex)?null:parentdm.getValue("entryversioncontrol",entryRowIndex).toString();
                if (null!=contrVersion && "D".equals(contrVersion)){
                    DynamicObject pDo = parentfv.getModel().getEntryRowEntity("pentry", entryRowIndex);
                    String ecobomid = pDo.getString("ecobomid");

                    // The cached BOM string is looked up by the row's ecobomid. It is applied only
                    // when it differs from the string last applied, so an unchanged BOM is not
                    // reloaded on every bind.
                    if (StringUtils.isNotBlank(ecobomid)){
                        String fmmeco = parentfv.getPageCache().get(ecobomid);
                        if (!isSameEcoBom(fmmeco)){
                            this.setEcoBomCacheString(fmmeco);
                            this.setYieldrate(fmmeco,dm);
                        }
                    }
                }
            }
            this.setBomType(parentfv, fv, bomType);
            fv.setVisible(false, "entrymaterialid");
            fv.setVisible(false, "entrymatidmodel");
            fv.setVisible(false, "entrymatidname");
            fv.setVisible(false, "featuretype");
        }

    private String getEcoBomCacheString() {
        return getPageCache().get(CACHE_ECOBOMSTR);
    }

    private void setEcoBomCacheString(String ecoBomStr) {
        getPageCache().put(CACHE_ECOBOMSTR, ecoBomStr);
    }

    /**
     * Two nulls count as the same, and one null against a value counts as different. This makes a
     * first non-null string always load.
     */
    private boolean isSameEcoBom(String ecoBomStr) {
        String cacheStr = getEcoBomCacheString();
        if (ecoBomStr == null && cacheStr == null) return true;

        if (ecoBomStr != null && cacheStr != null) return ecoBomStr.equals(cacheStr);
        return false;
    }

    /**
     * The BOM type is written inside beginInit/endInit, then refreshed in the view. A null type
     * leaves the field as it was.
     */
    private void setBomType(IFormView parentFv, IFormView fv, DynamicObject bomType) {
        if (bomType == null ) return;

        fv.getModel().beginInit();
        fv.getModel().setValue("type", bomType);
        fv.getModel().endInit();
        this.getView().updateView("type");
    }

    /**
     * The serialized BOM is decoded with the serialization type cached earlier. Its header values
     * replace those in the model, and a zero yield rate is stored as 1.
     */
    private void setYieldrate(String fmmeco,IDataModel dm){
        if (StringUtils.isNotBlank(fmmeco)){
            DynamicObject fmmEcobom = ECNLocalCacheUtils.deSerializeFromBase64(fmmeco, getSerialiationCacheType(null));
            if (fmmEcobom != null) {
                dm.beginInit();
                if(fmmEcobom.getBigDecimal("yieldrate").compareTo(new BigDecimal("0"))==0){
                    dm.setValue("yieldrate", 1);
                }else{
                        dm.setValue("yieldrate", fmmEcobom.get("yieldrate"));
                }
                dm.setValue("version",        fmmEcobom.get("version"));
                dm.setValue("group",       fmmEcobom.get("group"));
                dm.setValue("materialid",     fmmEcobom.get("materialid"));
                dm.setValue("material",       fmmEcobom.get("material"));
                dm.setValue("configuredcode",       fmmEcobom.get("configuredcode"));
                dm.setValue("ctrlstrategy",      fmmEcobom.get("ctrlstrategy"));
                dm.setValue("wbs",       fmmEcobom.get("wbs"));
                dm.setValue("replacenonum",     fmmEcobom.get("replacenonum"));
                dm.setValue("replacenoname",       fmmEcobom.get("replacenoname"));
                dm.setValue("newreplaceno",      fmmEcobom.get("newreplaceno"));
                dm.setValue("replaceentity",       fmmEcobom.get("replaceentity"));
                dm.setValue("replaceno",      fmmEcobom.get("replaceno"));

                dm.endInit();
            }
        }
    }

    /**
     *
     * 方法介绍：       新建数据时执行。
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        IFormView fv = this.getView();//获取当前视图
        if (fv == null){
            return; //如果当前界面视图对象为空，则结束本次方法调用
        }
        IDataModel dm = fv.getModel();//获取数据模型
        if (dm == null){
            return; //如果当前界面视图对象的数据模型为空，则结束本次方法调用
        }
        IPageCache pc = getPageCache();
        if (pc == null){
            return; //如果当前界面视图对象的page缓存数据为空，则结束本次方法调用
        }
        // The parent page cache is taken through the parent's service lookup; without a parent, no
        // data is loaded.
        IPageCache parentpc = fv.getParentView() == null ? null : fv.getParentView().getService(IPageCache.class);
        if (parentpc == null){
            return; //如果父页面的pageCache缓存数据为空，则结束本次方法调用
        }
        try {
            // The parent cache holds the selected BOM id under one key, and the serialized BOM
            // under that id.
            String ecobomid =parentpc.get("mmc_pdm_selectbomid");
            String bomjson = parentpc.get(ecobomid);
            // An empty string, or the one already applied, leaves the model untouched.
            if (StringUtils.isNotEmpty(bomjson) && !isSameEcoBom(bomjson)){
                this.setEcoBomCacheString(bomjson);
                DynamicObject ecobomObj = ECNLocalCacheUtils.deSerializeFromBase64(bomjson, this.getSerialiationCacheType(parentpc));
                DynamicObjectCollection entrys = null;
                DynamicObjectCollection copentrys = null;
                if (ecobomObj != null){
                    // Header values are written inside beginInit/endInit. The component and
                    // co-product collections are read afterwards and set as whole entries.
                    dm.beginInit();
                    dm.setValue("id",        ecobomObj.getLong("id"));
                    dm.setValue("number",       ecobomObj.get("number"));
                    dm.setValue("material",     ecobomObj.get("material"));
                    dm.setValue("materialid",       ecobomObj.get("materialid"));
                    dm.setValue("createorg",      ecobomObj.get("createorg"));
                    dm.setValue("type",       ecobomObj.get("type"));
                    dm.setValue("version",      ecobomObj.get("version"));
                    dm.setValue("status",       ecobomObj.get("status"));
                    dm.setValue("bomid",      ecobomObj.get("bomid"));
                    dm.setValue("pentryvaliddate",       ecobomObj.get("pentryvaliddate"));
                    dm.setValue("qtybaseunit",      ecobomObj.get("qtybaseunit"));
                    // FMM 特有字段的值
                    dm.setValue("productno",      ecobomObj.get("productno"));
                    dm.setValue("configuredcode",      ecobomObj.get("configuredcode"));
                    dm.setValue("optioncontrol",      ecobomObj.get("optioncontrol"));
                    dm.setValue("ctrlstrategy",      ecobomObj.get("ctrlstrategy"));
                    dm.setValue("iscoproduct",      ecobomObj.get("iscoproduct"));
                    dm.setValue("wbs",      ecobomObj.get("wbs"));
                    dm.setValue("replacenonum",      ecobomObj.get("replacenonum"));
                    dm.setValue("replacenoname",      ecobomObj.get("replacenoname"));
                    dm.setValue("newreplaceno",      ecobomObj.get("newreplaceno"));
                    dm.setValue("replaceentity",      ecobomObj.get("replaceentity"));
                    dm.setValue("replaceno",      ecobomObj.get("replaceno"));
                    setIsvFieldValue(dm, ecobomObj);

                    dm.endInit();
                    entrys = ecobomObj.getDynamicObjectCollection("entry");
                    copentrys = ecobomObj.getDynamicObjectCollection("copentry");

                }
                if(entrys != null){
                    dm.setValue(PROP_ENTRY, entrys);
                    for(DynamicObject obj : entrys){
                        String entryMode = obj.getString("entrymode");
                        int seq = obj.getInt("seq");
                        // Before-change and disable rows get their configured code locked. seq is
                        // one-based, so seq 3 maps to row index 2.
                        if("B".equals(entryMode) || "E".equals(entryMode)){
                            this.getView().setEnable(false, seq - 1, "entryconfiguredcode");
                        }
                    }
                }
                if(copentrys != null){
                    dm.setValue(PROP_COPENTRY, copentrys);
                }
            }

        }catch (Exception ex){
            logger.error(ex);
            this.closeShowLoading();
            throw ex;
        }
    }

    /**
     * Every header property whose name starts with the current ISV id followed by "_" is copied
     * from the cached BOM, so extension fields travel with the standard ones.
     */
    private void setIsvFieldValue(IDataModel dm, DynamicObject ecobomObj){
        ISVInfo isvInfo = ISVServiceHelper.getISVInfo();
        String isvNum = isvInfo.getId() + "_";
        DynamicObject entity = dm.getDataEntity();
        DataEntityPropertyCollection properties = entity.getDataEntityType().getProperties();
        for (IDataEntityProperty fieldPro : properties) {
            String fieldName = fieldPro.getName();
            if(fieldName.startsWith(isvNum)){
                dm.setValue(fieldName, ecobomObj.get(fieldName));
            }
        }
    }
    /**
     * 隐藏父页面的加载进度条
     */
    private void closeShowLoading() {
        // The loading indicator is hidden only when the parent is a pdm_bom_eco form.
        IFormView formView = this.getView().getParentView();
        if(null != formView && formView.getEntityId().equals("pdm_bom_eco")){
            formView.hideLoading();
        }
    }


    /**
     *
     * 方法介绍：       数据绑定操作。
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e){
        super.afterBindData(e);//调用父类的数据绑定操作
        // 加载变更类型
        DynamicObject ecoType = (DynamicObject) this.getPentryPropertyValue("ecotype");
        this.setFiledEnable(ecoType);//设置字段的锁定状态
        // 移除组件分录hasbom字段的修改标记
        DynamicObjectCollection entryColl = this.getModel().getDataEntity(true).getDynamicObjectCollection(PROP_ENTRY);
        DataEntityPropertyCollection treeEntryProperties = entryColl.getDynamicObjectType().getProperties();
        for (DynamicObject dynamicObject : entryColl) {
            IDataEntityProperty property = treeEntryProperties.get("hasbom");
            if (property != null) {
                dynamicObject.getDataEntityState().setBizChanged(property.getOrdinal(), false);
            }
        }

        // 配置了不启用变更组时隐藏
        if (isDisableGroupNo()) {
            // When the group flag reads "true", the group number and group key columns are hidden.
            this.getView().setVisible(Boolean.FALSE, "entrygroupno", "groupkey");
        }
        // 替代计划组件
        int entryRowCount = getModel().getEntryRowCount(PROP_ENTRY);
        for (int i = 0; i < entryRowCount; i++) {
            DynamicObject entryDO = getModel().getEntryRowEntity(PROP_ENTRY, i);
            setReplacementFieldEnable(entryDO, i);
        }

    }

    /**
     *
     * 方法介绍：       设置变更项目属性的状态（是否锁定）。
     *
     * @param ecoType
     */
    private void setFiledEnable(DynamicObject ecoType) {
        this.setEntryFiledEnable(ecoType);//设置变更组件分录的状态（是否锁定）
        this.setCopEntryFiledEnable(ecoType);//设置变更副产品分录的状态（是否锁定）
    }

    /**
     *
     * 方法介绍：       是否能调整实际时间。
     *
     * @param ecoType
     *
     * @return boolean
     */
    private boolean isAdjustActTime(DynamicObject ecoType) {
        // Returns true only when the change type has adjustacttime on and adjusttype "A"; a null
        // type gives false.
        return ecoType == null ? false : ecoType.getBoolean("adjustacttime") //调整时间启用
                && "A".equals(ecoType.getString("adjusttype"));
    }

    /**
     *
     * 方法介绍：       设置变更主表“副产品”分录的锁定状态。
     *
     * @param ecoType
     */
    private void setCopEntryFiledEnable(DynamicObject ecoType) {
        // For each co-product row, the actual time is opened per the change type, and the
        // auxiliary property is opened only where isLockAux returns true.
        if (ecoType == null){
            return; //如果变更类型为空，则结束本次方法调用
        }
        boolean isAdjustActtime = isAdjustActTime(ecoType);
        int rowCount = getModel().getEntryRowCount(ECOBOMEdit.PROP_COPENTRY);
        IFormView view = getView();
        for (int i = 0; i < rowCount; i++) {
            view.setEnable(isAdjustActtime, i, "copacttime");
            // 辅助属性字段锁定与解锁
            // 物料未启用辅助属性，启动辅助属性列字段不可编辑
            view.setEnable(isLockAux(i,"copentrymaterialid"), i, "copentryauxproperty");
        }
    }

    /**
     *
     * 方法介绍：       设置变更主表“组件”分录的锁定状态。
     *
     * @param ecoType
     */
    private void setEntryFiledEnable(DynamicObject ecoType) {
        if(ecoType == null){
            return; //如果变更类型为空，则结束本次方法调用
        }
        // All flags come from the change type once, then apply to every row: "C" in refkeytype or
        // groupkeytype means editable, "D" means never editable, and pendingqtytype "B" locks the
        // transfer quantity.
        boolean isAdjustActtime = isAdjustActTime(ecoType);//是否能调整实际时间
        boolean  refkeytypeEdit= isEcoTypeEditMode(ecoType, "refkeytype");
        boolean groupkeytypeEdit = isEcoTypeEditMode(ecoType, "groupkeytype");
        boolean refkeytypeUnCompute = isEcoTypeUnComputeMode(ecoType, "refkeytype");
        boolean groupkeytypeUnCompute = isEcoTypeUnComputeMode(ecoType, "groupkeytype");
        boolean pendingQtyEnable = !"B".equals(ecoType.getString("pendingqtytype"));
        int rowCount = getModel().getEntryRowCount(ECOBOMEdit.PROP_ENTRY);//获取组件分录总行数
        IFormView view = getView();
        for (int i = 0; i < rowCount; i++) {
            view.setEnable(isAdjustActtime, i, "acttime");
            String entryMode = getModel().getValue("entrymode", i).toString();
            // 只有失效的固定分组和替代策略可以编辑
            if(ECOBomModeEnum.DISABLE.getValue().equalsIgnoreCase(entryMode)){
                view.setEnable(refkeytypeEdit, i, "refkey");
                view.setEnable(groupkeytypeEdit, i, "groupkey");
            } else {
                view.setEnable(false, i, "refkey");
                view.setEnable(false, i, "groupkey");
            }
            // The reference and group numbers open only on unlocked rows, unless the change type
            // forces them locked with "D".
            boolean isLock = isLockEntryRefNo(ecoType, i);
            // 按配置控制参考号，变更分组编号是否可以编辑
            if (refkeytypeUnCompute) {
                view.setEnable(false, i, "entryrefno");
            } else {
                view.setEnable(!isLock, i, "entryrefno");
            }
            if (groupkeytypeUnCompute) {
                view.setEnable(false, i, "entrygroupno");
            } else {
                view.setEnable(!isLock, i, "entrygroupno");
            }
            // 辅助属性字段锁定与解锁
            // 物料未启用辅助属性，启动辅助属性列字段不可编辑
            view.setEnable(isLockAux(i,"entrymaterialid"), i, "entryauxproperty");
            view.setEnable(pendingQtyEnable, i, "tranqty");
        }
    }

    /**
     * Returns true, which opens the auxiliary property, only for rows in mode A or C whose
     * material has isuseauxpty set. The field name picks the mode field; for example,
     * "entrymaterialid" reads entrymode, and any other name reads copentrymode.
     */
    private boolean isLockAux(int rowIndex,String field) {
        String entryModeField = PROP_ENTRYMATERIALID.equalsIgnoreCase(field) ? PROP_ENTRYMODE : PROP_COPENTRYMODE;
        if (getModel().getValue(entryModeField,rowIndex)==null) return false;
        String entryMode = getModel().getValue(entryModeField,rowIndex).toString();
        // 仅“变更后添加”、“变更后替换”的行按物料是否启用辅助属性控制
        if (!"A".equals(entryMode) && !"C".equals(entryMode))
            return false;
        DynamicObject material = (DynamicObject) getModel().getValue(field,rowIndex);
        if (material == null) return false;
        return material.getBoolean("isuseauxpty");
    }

    /**
     * Returns false, meaning editable, only when the estimate status is "A" and the mode is A, C
     * or E. The values are read with toString, so a null mode or status would throw.
     */
    private boolean isLockEntryRefNo(DynamicObject ecoType, int rowIndex) {
        // 预计状态为A且模式为A、C、E的行可以编辑
        String entryMode = getModel().getValue(PROP_ENTRYMODE,rowIndex).toString();
        String estimateStatus = getModel().getValue(PROP_ESTIMATESTATUS,rowIndex).toString();
        if ("A".equals(estimateStatus) && ("A".equals(entryMode) || "C".equals(entryMode) || "E".equals(entryMode))) return false;
        return true;
    }

    /**
     *
     * 方法介绍：       变更类型的指定字段是否为可编辑模式。
     *
     * @param ecoType
     * @param fieldType
     *
     * @return boolean
     */
    private boolean isEcoTypeEditMode(DynamicObject ecoType, String fieldType) {
        // "C" in the given change-type field means editable; a null type means not editable.
        if (ecoType == null){
            return false;
        }
        String value = ecoType.getString(fieldType);
        return "C".equals(value);
    }
    /**
     *
     * 方法介绍：       变更类型的指定字段是否为不计算模式。
     *
     * @param ecoType
     * @param fieldType
     *
     * @return boolean
     */
    private boolean isEcoTypeUnComputeMode(DynamicObject ecoType, String fieldType) {
        // "D" in the given change-type field means not computed, which setEntryFiledEnable treats
        // as permanently locked.
        if (ecoType == null){
            return false;
        }
        String value = ecoType.getString(fieldType);
        return "D".equals(value);
    }

    /**
     *
     * 方法介绍：       界面数据绑定操作。
     *
     * @param e
     */
    public void afterBindingData(AfterBindingDataEvent e){
    }

    /**
     *
     * 方法介绍：       分录新增行操作。
     *
     * @param e
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e){
        super.afterAddRow(e);
        // Only rows added to the component or co-product grid are handled; rows added to other
        // entries pass through.
        EntryProp prop = e.getEntryProp();//判断是否为组件分录或副产品分录操作
        String key = prop.getName();
        if (!ECOBOMEdit.PROP_ENTRY.equals(key) && !ECOBOMEdit.PROP_COPENTRY.equals(key)){
            return;
        }
        DynamicObject ecoType = (DynamicObject) this.getPentryPropertyValue("ecotype");
        Date pentryvaliddate = (Date) this.getPentryPropertyValue(PROP_PENTRYVALIDDATE);
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        String acttimeField = ECOBOMEdit.PROP_ENTRY.equals(key) ? "acttime" : "copacttime";
        // New rows get the parent's start date as their actual time, which also runs the
        // actual-time handler for each row.
        if(pentryvaliddate != null){
            for (RowDataEntity rowData : rowDataEntities){
                int row = rowData.getRowIndex();
                this.getModel().setValue(acttimeField, pentryvaliddate, row);
            }
        }
        // Enablement is recomputed for the grid that received the rows.
        if (ECOBOMEdit.PROP_ENTRY.equals(key)){
            this.setEntryFiledEnable(ecoType);
        } else {
            this.setCopEntryFiledEnable(ecoType);
        }
    }
    /**
     *
     * 方法介绍：       获取父界面的某个属性值。
     *
     * @param propertyName
     *
     * @return Object
     */
    private Object getPentryPropertyValue(String propertyName) {
        // Reads a value from the parent's focused pentry row, falling back to row 0 when nothing
        // is focused. Without a parent, a model or a pentry grid, it returns null.
        IFormView parentfv = this.getView().getParentView();
        if (parentfv == null) {
            return null; //如果父视图对象为空，则结束本次方法调用
        }
        IDataModel parentdm = parentfv.getModel();
        if (parentdm == null) {
            return null; //如果父视图对象的数据模型为空，则结束本次方法调用
        }
        EntryGrid parentEntryEG = parentfv.getControl("pentry");
        if (parentEntryEG == null) {
            return null; //如果父视图的分录控件为空，则结束本次方法调用
        }
        int parententryRowIndex = parentEntryEG.getEntryState().getFocusRow();
        DynamicObjectCollection pentrys = parentdm.getEntryEntity("pentry");
        if (parententryRowIndex < 0 && !pentrys.isEmpty()) {
            parententryRowIndex = 0;
        }
        return parentdm.getValue(propertyName, parententryRowIndex);
    }


    public void beforeF7Select(BeforeF7SelectEvent beforeF7Select) {
    }

    /**
     * With a parent cache, the value is copied into this page's cache (even when null) and
     * returned. Without one, the value copied earlier is read back.
     */
    private String getSerialiationCacheType(IPageCache parentpage) {
        IPageCache pc = this.getPageCache();
        if (parentpage != null) {
            String cacheType = parentpage.get(KEY_SERIALIZECACHETYPE);
            pc.put(KEY_SERIALIZECACHETYPE, cacheType);
            return cacheType;
        }
        return pc.get(KEY_SERIALIZECACHETYPE);
    }

    /**
     * Works like getSerialiationCacheType, for the flag that hides the group number columns.
     */
    private String getIsDisableGroupNo(IPageCache parentpage) {
        IPageCache pc = this.getPageCache();
        if (parentpage != null) {
            String disableGroupNo = parentpage.get(KEY_ISDISABLEGROUPNO);
            pc.put(KEY_ISDISABLEGROUPNO, disableGroupNo);
            return disableGroupNo;
        }
        return pc.get(KEY_ISDISABLEGROUPNO);
    }

    /**
     * 更新原组件
     *
     * @param currentRowIndex
     */
    private void updateChangeBeforeValue(int currentRowIndex, String fieldName) {
        // A reference or group number typed on an after-change row is copied to the first
        // before-change row with the same source entry id. Nothing happens when group numbers are
        // disabled or the row is not an after-change row.
        if (isDisableGroupNo()) {
            return;
        }
        // 当前行不是变更后，不更新非本行字段值
        String entryMode = (String) getModel().getValue("entrymode", currentRowIndex);
        if (!"C".equals(entryMode)) {
            return;
        }
        Long bomentryId = (Long) getModel().getValue("entrybomentryid", currentRowIndex);
        int rowCount = getModel().getEntryRowCount(PROP_ENTRY);
        for (int i = 0; i < rowCount; i++) {
            // 仅更新有引用关系的变更前行
            if (i == currentRowIndex) {
                continue;
            }
            String rowEntryMode = (String) getModel().getValue("entrymode", i);
            if (!"B".equals(rowEntryMode)) {
                continue;
            }
            Long rowBomEntryId = (Long) getModel().getValue(PROP_ENTRYBOMENTRYID, i);
            if (rowBomEntryId.equals(bomentryId)) {
                // If this write runs the change handler again, it does so for the before row,
                // which stops at the mode check, so the copying does not loop.
                getModel().setValue(fieldName, getModel().getValue(fieldName, currentRowIndex), i);
                break;
            }
        }
    }

    /**
     * 是否禁用变更组
     *
     * @return boolean
     */
    private boolean isDisableGroupNo() {
        // Any case of "true" counts as disabled; null or any other text means group numbers are in
        // use.
        String value = getIsDisableGroupNo(null);
        return "true".equalsIgnoreCase(value);
    }

    /**
     * 是否替代件
     *
     * @param entryObj
     *
     * @return boolean
     */
    private boolean isReplace(DynamicObject entryObj) {
        // A row counts as a replacement material when entryisreplace reads "true" in any case.
        String entryisreplace = entryObj.getString(BOM_ENTRY_ISREPLACE);
        return "true".equalsIgnoreCase(entryisreplace);
    }

    /**
     * 分录是新增行
     *
     * @param entryObj
     *
     * @return boolean
     */
    private boolean isAddMode(DynamicObject entryObj) {
        String entryMode = entryObj.getString("entrymode");
        return "A".equalsIgnoreCase(entryMode);
    }

    /**
     * 分录是失效行
     *
     * @param entryObj
     *
     * @return boolean
     */
    private boolean isDisableMode(DynamicObject entryObj) {
        String entryMode = entryObj.getString("entrymode");
        return "E".equalsIgnoreCase(entryMode);
    }

    /**
     * 分录是变更后行
     *
     * @param entryObj
     *
     * @return boolean
     */
    private boolean isAfterChangeMode(DynamicObject entryObj) {
        String entryMode = entryObj.getString("entrymode");
        return "C".equalsIgnoreCase(entryMode);
    }

    /**
     * 分录是变更前行
     *
     * @param entryObj
     *
     * @return boolean
     */
    private boolean isBeforeChangeMode(DynamicObject entryObj) {
        String entryMode = entryObj.getString("entrymode");
        return "B".equalsIgnoreCase(entryMode);
    }

    /**
     * 获取分录的替代keys
     *
     * @param entryObj 分录
     *
     * @return String
     */
    private String getEntryRepKeys(DynamicObject entryObj) {
        // A blank group number is returned as "", so whitespace-only groups compare equal to rows
        // without a group.
        String replacementGroupNo = entryObj.getString(BOM_ENTRY_REPLACEGROUP);
        if (StringUtils.isBlank(replacementGroupNo)) {
            return "";
        }
        return replacementGroupNo;
    }

    /**
     * 设置替代相关字段的锁定状态
     *
     * @param entryDO  分录
     * @param rowIndex 行号
     */
    private void setReplacementFieldEnable(DynamicObject entryDO, int rowIndex) {
        // Only before-change, after-change and disable rows are handled; added rows keep whatever
        // state the form gave them.
        if (entryDO == null || rowIndex < 0) {
            return;
        }
        String entrymode = entryDO.getString("entrymode");
        if (!"B".equals(entrymode) && !"C".equals(entrymode) && !"E".equals(entrymode)) {
            return;
        }

        IFormView fv = this.getView();
        if (fv == null) {
            return; //如果当前界面视图对象为空，则结束本次方法调用

        }

        DynamicObject replacePlan = entryDO.getDynamicObject(BOM_ENTRY_PLAN);
        String replaceGroupNo = entryDO.getString(BOM_ENTRY_REPLACEGROUP);
        // A row with a plan is always locked, and a row without a group is locked. Among the
        // handled modes, only an after-change row with a group and no plan is opened.
        boolean locked;
        if (replacePlan != null) {
            locked = true;
        } else {
            if (StringUtils.isNotBlank(replaceGroupNo)) {
                locked = !isAfterChangeMode(entryDO) && !isAddMode(entryDO);
            } else {
                locked = true;
            }
        }

        fv.setEnable(!locked, rowIndex, "reppriority", KEY_ENTRY_ENTRYREPLACEMETHOD, KEY_ENTRY_ENTRYREPLACESTRA, KEY_ENTRY_ENTRYREPBYNUM, KEY_ENTRY_ENTRYGROUPREPCLASS, KEY_ENTRY_ENTRYKITTINGREPCLASS, KEY_ENTRY_ENTRYBYRATIO, BOM_ENTRY_PLANMM);
    }

    /**
     * 获取变更前的那一行
     *
     * @param afterEntry 变更后的物料行
     *
     * @return DynamicObject
     */
    private DynamicObject getBeforeEntry(DynamicObject afterEntry) {
        // Returns the first before-change row with the same entrybomentryid, or null when the row
        // is not an after-change row or has no such partner.
        if (isAfterChangeMode(afterEntry)) {
            Long bomentryId = afterEntry.getLong("entrybomentryid");

            int rowCount = getModel().getEntryRowCount(PROP_ENTRY);
            for (int i = 0; i < rowCount; i++) {
                DynamicObject entryDO = getModel().getEntryRowEntity(PROP_ENTRY, i);
                if (isBeforeChangeMode(entryDO)) {
                    Long rowBomEntryId = entryDO.getLong("entrybomentryid");
                    if (rowBomEntryId.equals(bomentryId)) {
                        return entryDO;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 是否变更前、变更后或失效行
     *
     * @param rowentity
     *
     * @return boolean
     */
    private boolean isEditOrDisable(DynamicObject rowentity) {
        // True for modes B, C and E; added rows are the only common mode left out.
        return isBeforeChangeMode(rowentity) || isAfterChangeMode(rowentity) || isDisableMode(rowentity);
    }

    /**
     * 获取父级BOMID
     *
     * @return Long
     */
    private Long getBomId() {
        // bomid is kept as text, so an empty or non-numeric value makes the parse throw.
        return Long.parseLong((String) getModel().getValue("bomid"));
    }

    /**
     * 构建变更组件过虑器
     *
     * @param dm 主表模型
     *
     * @return List<QFilter>
     */
    private List<QFilter> genQFilterList(IDataModel dm, String keyItem) {
        // The filters limit the list to the current BOM, drop entries already on the grid, drop
        // entries that expired before the parent start date, and for component disable also drop
        // replacement rows and groups that already have a plan.
        List<QFilter> qFilterList = new ArrayList<QFilter>(16);
        String bomid = MMCUtils.getDataModelStringData(dm, "bomid");
        qFilterList.add(new QFilter("bomid", "=", Long.parseLong(bomid)));

        String entryEntity = PROP_ENTRY;
        String oldEntryId = "entrybomentryid";
        String entryinvaliddate = "entryinvaliddate";
        String entrymodeField = "entrymode";

        if (keyItem.equalsIgnoreCase(TBI_COPENTRYNEWEDIT) || keyItem.equalsIgnoreCase(TBI_COPENTRYNEWDISABLE)) {
            entryEntity = PROP_COPENTRY;
            oldEntryId = "oldcopentryid";
            entryinvaliddate = "copentryinvaliddate";
            entrymodeField = "copentrymode";
        }
        // Only component disable collects the groups to exclude; the other buttons record only the
        // referenced ids.
        boolean isEntryDisable = TBI_ENTRYNEWDISABLE.equalsIgnoreCase(keyItem);
        DynamicObjectCollection entryDOC = dm.getEntryEntity(entryEntity);
        int entryDOCSize = entryDOC.size();
        // 收集已引用的物料清单分录内码
        Set<Long> ignoreMFTInfoPKSet = new HashSet<Long>(16);
        Set<String> existReplaceGroupNoSet = new HashSet<>(16);
        for (int index = 0; index < entryDOCSize; index++) {
            DynamicObject entryDO = entryDOC.get(index);
            // Rows without a source id (null or 0) are new rows and do not hide any list entry.
            Long entryBOMEntryPK = entryDO.getLong(oldEntryId);
            if (entryBOMEntryPK == null || entryBOMEntryPK.equals(0L)) {
                continue;
            }
            ignoreMFTInfoPKSet.add(entryBOMEntryPK);
            if (!isEntryDisable) {
                continue;
            }
            // 变更前、变更后行已有替代计划的替代组，需要排除
            DynamicObject entryreplaceplan = (DynamicObject) entryDO.get(BOM_ENTRY_PLAN);
            String replaceGroupNo = entryDO.getString(BOM_ENTRY_REPLACEGROUP);
            String entryMode = entryDO.getString(entrymodeField);
            // A before or after row that already carries a plan and a group number excludes that
            // whole group from the list.
            if (("B".equals(entryMode) || "C".equals(entryMode)) && entryreplaceplan != null && !StringUtils.isEmpty(replaceGroupNo)) {
                existReplaceGroupNoSet.add(replaceGroupNo);
            }
        }
        // 排除已被选用的组件
        if (!MMCUtils.isEmptySet(ignoreMFTInfoPKSet)) {
            qFilterList.add(new QFilter("id", "not in", ignoreMFTInfoPKSet));
        }
        // 排除组件失效日期 < 启用日期
        Date validDate = (Date) this.getPentryPropertyValue(PROP_PENTRYVALIDDATE);// pentryvaliddate折叠区“启用日期”记录值
        if (validDate != null) {
            // Entries whose invalid date is before the start date are hidden; entries valid on the
            // start date itself remain.
            qFilterList.add(new QFilter(entryinvaliddate, ">=", validDate));
        }
        if (isEntryDisable) {
            // 不显示替代行
            qFilterList.add(new QFilter("entryisreplace", "=", false));
            if (!MMCUtils.isEmptySet(existReplaceGroupNoSet)) {
                qFilterList.add(new QFilter("entryreplacegroup", "not in", existReplaceGroupNoSet));
            }
        }

        return qFilterList;
    }

    /**
     * 不更新的字段
     *
     * @return Set<String>
     */
    private Set<String> getNotUpdateEntryFieldSet() {
        // id and seq are left out of the property copy, so generated rows keep their own identity
        // and position.
        Set<String> fieldSet = new HashSet<String>(16);
        fieldSet.add("id");
        fieldSet.add("seq");
        return fieldSet;
    }

    /**
     * 获取变更的组件分录的模式字段
     *
     * @param subEntryNumber 单据体标识
     *
     * @return String
     */
    public String getEntryModeField(String subEntryNumber) {
        // These helpers map a grid key to its field names. Only the exact, case-sensitive
        // "copentry" selects co-product fields; any other key, including "entry", selects
        // component fields.
        return isCopEntry(subEntryNumber) ? "copentrymode" : "entrymode";
    }

    /**
     * 获取变更的实际时间字段
     *
     * @param subEntryNumber 单据体标识
     *
     * @return String
     */
    public String getActtimeField(String subEntryNumber) {
        return isCopEntry(subEntryNumber) ? "copacttime" : "acttime";
    }

    /**
     * 是否是副产品分录
     *
     * @param subEntryNumber 副分录标识
     *
     * @return boolean
     */
    public boolean isCopEntry(String subEntryNumber) {
        return "copentry".equals(subEntryNumber);
    }

    /**
     * 获取变更的生效日期字段
     *
     * @param subEntryNumber 单据体标识
     *
     * @return String
     */
    public String getEntryValidDateField(String subEntryNumber) {
        return isCopEntry(subEntryNumber) ? "copentryvaliddate" : "entryvaliddate";
    }

    /**
     * 物料清单关联实体
     *
     * @param subEntryNumber 单据体标识
     *
     * @return String
     */
    public String getOldEntryIdField(String subEntryNumber) {
        return isCopEntry(subEntryNumber) ? "oldcopentryid" : "entrybomentryid";
    }

    /**
     * 物料清单新关联实体
     *
     * @param subEntryNumber
     *
     * @return String
     */
    public String getNewEntryIdField(String subEntryNumber) {
        return isCopEntry(subEntryNumber) ? "newcopentryid" : "bomentry";
    }

    /**
     * 获取变更分录预期状态
     *
     * @param subEntryNumber 单据体标识
     *
     * @return String
     */
    public String getEstimateStatusField(String subEntryNumber) {
        return isCopEntry(subEntryNumber) ? "copestimatestatus" : ECOBOMEdit.PROP_ESTIMATESTATUS;
    }

    /**
     *
     * 方法介绍：       根据选中的行的内码，生产变更组件分录。
     *
     * @param entryIdSet
     * @param entryMode                组件模式
     * @param entryEntity              单据体标识
     * @param resetReplacementGroupNo  是否重置替代组号
     */
    private void genEntryData(Set<Long> entryIdSet, String entryMode, String entryEntity, boolean resetReplacementGroupNo) {
        // 校验
        IFormView fv = this.getView();//获取当前视图
        // The model must be an AbstractFormDataModel, because its entry cache is updated at the
        // end; any other model makes the method return without changes.
        IDataModel dm = fv.getModel();//获取数据模型
        AbstractFormDataModel afdm = dm instanceof AbstractFormDataModel ? (AbstractFormDataModel) dm : null;//将获取的dm模型转换为afdm模型：抽象窗体数据视图
        if (afdm == null){
            return; //如果当前界面视图对象的数据模型为空，则结束本次方法调用
        }
        // GRID
        GridState entryGS = this.getEntryGridState(entryEntity);
        if (entryGS == null) {
            return; //如果当前界面视图对象的数据模型的当前分录状态为空，则结束本次方法调用
        }
        // The source rows come from the saved production BOM, loaded whole, using the same entry
        // key as the target grid.
        Long bomId = this.getBomId();//获取父级BOMID
        DynamicObject pEntryBomDO = BusinessDataServiceHelper.loadSingle(bomId, "pdm_mftbom");//根据BOMID加载生产BOM
        DynamicObjectCollection entryColl = pEntryBomDO.getDynamicObjectCollection(entryEntity);//获取生产BOM对应的分录
        if (entryColl == null || entryColl.isEmpty()){
            return; //如果生产BOM对应的分录为空，则结束本次方法调用
        }

        // 直接构建组件数据包
        Set<String> unIncludeFieldSet = this.getNotUpdateEntryFieldSet();//获取不更新的字段
        DynamicObjectCollection ecoEntryColl = this.getModel().getEntryEntity(entryEntity);//获取当前模型中的组件分录实体
        Date pentryvaliddate = (Date) this.getPentryPropertyValue(ECOBOMEdit.PROP_PENTRYVALIDDATE);//获取父视图的pentryvaliddate字段值
        // 实际时间字段
        String acttimeField = getActtimeField(entryEntity);
        String oldEntryIdField = getOldEntryIdField(entryEntity);
        String newEntryIdField = getNewEntryIdField(entryEntity);
        String entryModeField = getEntryModeField(entryEntity);
        String estimateStatusField = getEstimateStatusField(entryEntity);
        String validDateField = getEntryValidDateField(entryEntity);
        boolean isCopentry = isCopEntry(entryEntity);
        // One timestamp serves both as the cut-off for skipping expired rows and as the transfer
        // start date of every row generated in this call.
        Date transtartdate = new Date();
        // 记录备用替代组号
        int maxReplacementGroupNo = -1;
        Map<String, String> replacementNoMap = new HashMap<>(16);

        // 重新赋予替代组合号
        Set<String> replacementGroupNoSet = !isCopentry && resetReplacementGroupNo ? BomReplaceUtils.getAllReplacementGroupNo(ecoEntryColl) : Collections.emptySet();
        // 数据的构建
        for (DynamicObject entry : entryColl) {
            Long entryId = (Long) entry.getPkValue();//获取组件行的内码ID
            if (!entryIdSet.contains(entryId)) {
                continue;
            }
            // 当变更模式为失效时，不变更已失效的组件
            if("E".equals(entryMode)){
                Date entryInvalidDate = entry.getDate(isCopentry ? "copentryinvaliddate" : "entryinvaliddate");
                if (entryInvalidDate != null && entryInvalidDate.before(transtartdate)) {
                    continue;
                }
            }
            // 构建组件分录
            DynamicObject newEcoEntry = ecoEntryColl.addNew();
            EcoCommonHelper.putAllProperties(entry, newEcoEntry, unIncludeFieldSet);//获取的组件记录分录进行比对然后填充
            newEcoEntry.set(entryModeField, entryMode);//设置组件类型
            newEcoEntry.set(oldEntryIdField, entryId);//设置老的组件内码ID
            newEcoEntry.set(newEntryIdField, entryId);//设置新的组件内码ID
            newEcoEntry.set(acttimeField, pentryvaliddate);
            newEcoEntry.set(estimateStatusField, "A");

            if (!isCopentry) {
                // Only rows not in mode C or B go through regrouping; paired edit rows keep the
                // source group number.
                if (!"C".equals(entryMode) && !"B".equals(entryMode)) {
                    // 设置替代字段,替代组号变更需确保唯一性
                    maxReplacementGroupNo = resetReplacementGroupNo(entryEntity, newEcoEntry, replacementNoMap, maxReplacementGroupNo, replacementGroupNoSet);
                }
                newEcoEntry.set("transtartdate", transtartdate);

            }
            // 编辑时生成变更前、变更后两行
            if ("C".equals(entryMode)) {
                newEcoEntry.set(entryModeField, "B");
                newEcoEntry = ecoEntryColl.addNew();
                EcoCommonHelper.putAllProperties(entry, newEcoEntry, unIncludeFieldSet);//获取的组件记录分录进行比对然后填充
                newEcoEntry.set(entryModeField, entryMode);
                newEcoEntry.set(oldEntryIdField, entryId);
                newEcoEntry.set(newEntryIdField, 0L);
                newEcoEntry.set(acttimeField, pentryvaliddate);
                newEcoEntry.set(estimateStatusField, "A");
                newEcoEntry.set(validDateField, pentryvaliddate);
            }
        }
        // 缓存模型数据，避免被覆盖
        afdm.updateEntryCache(ecoEntryColl);

        // 视图更新
        fv.updateView(entryEntity);

        DynamicObject ecoType = (DynamicObject) this.getPentryPropertyValue("ecotype");

        if (isCopentry) {
            setCopEntryFiledEnable(ecoType);
        } else {
            this.setEntryFiledEnable(ecoType);
            // After the grid-wide locks, each component row gets its replacement-field lock from
            // its own mode, plan and group.
            int rowCount = dm.getEntryRowCount(entryEntity);
            for (int i = 0; i < rowCount; i++) {
                DynamicObject entryDO = dm.getEntryRowEntity(entryEntity, i);
                setReplacementFieldEnable(entryDO, i);
            }
        }
    }

    /**
     * 新增组件
     *
     * @param entryIdSet
     * @param entryMode
     * @param entryEntity entryEntity
     */
    public void genEntryData(Set<Long> entryIdSet, String entryMode, String entryEntity) {
        // The picked rows are always regrouped here, so picked groups that clash with groups
        // already on the grid get new numbers.
        this.genEntryData(entryIdSet, entryMode, entryEntity, true);
    }

    /**
     * 赋予替代关系
     *
     * @param entryEntity                entryEntity
     * @param newEcoEntry                 entryDO
     * @param replacementNoMap           已生成替代组号
     * @param maxReplacementGroupNo      起始组号位置
     * @param replacementGroupNoSet      已存在的替代组号
     * @return maxReplacementGroupNo     当前最大替代组号
     */
    private int resetReplacementGroupNo(String entryEntity, DynamicObject newEcoEntry, Map<String, String> replacementNoMap, int maxReplacementGroupNo, Set<String> replacementGroupNoSet) {
        // A picked group number that already exists on the grid is mapped to a new one, one above
        // the current highest. Other picks from the same source group reuse that mapping. Group
        // numbers not on the grid are kept.
        String rawReplacementGroupNo = newEcoEntry.getString(BOM_ENTRY_REPLACEGROUP);
        String replacementGroupNo = rawReplacementGroupNo;
        if (StringUtils.isNotBlank(rawReplacementGroupNo) && replacementGroupNoSet.contains(rawReplacementGroupNo)) {
            replacementGroupNo = replacementNoMap.get(rawReplacementGroupNo);
            if (replacementGroupNo == null) {
                if (maxReplacementGroupNo == -1) {
                    // The highest existing number is read once per call. Each new group then takes
                    // the next integer, for example 2 then 3 then 4, and is turned into
                    // group-number text by transformReplacementNo.
                    maxReplacementGroupNo = BomReplaceUtils.getMaxReplacementGroupNo(getModel(), entryEntity);
                }
                maxReplacementGroupNo = maxReplacementGroupNo + 1;
                replacementGroupNo = BomReplaceUtils.transformReplacementNo(maxReplacementGroupNo);
                replacementNoMap.put(rawReplacementGroupNo, replacementGroupNo);
            }
        }
        newEcoEntry.set(BOM_ENTRY_REPLACEGROUP, replacementGroupNo);
        return maxReplacementGroupNo;
    }

    /**
     *
     * 方法介绍：       实际时间改变字段值时，与entry和copentry是联动的。
     *
     * @return String
     */
    private String getEntryByActtimeField(String fieldNumber) {
        // Only "acttime", in any case, maps to the component grid; every other field name maps to
        // copentry.
        return "acttime".equalsIgnoreCase(fieldNumber) ? "entry" : "copentry";
    }

    /**
     *
     * 方法介绍：       entryMode 和 entry的实体标识 相互对应。
     *
     * @return String
     */
    private String getEntryByEntryModeField(String fieldNumber) {
        // Only "entrymode", in any case, maps to the component grid; every other field name maps
        // to copentry.
        return "entrymode".equalsIgnoreCase(fieldNumber) ? "entry" : "copentry";
    }

    /**
     * The header is flagged as having co-products when any co-product row has a material.
     * Otherwise, the flag is read from the source production BOM.
     */
    private void isCopProduct(IDataModel dm) {

        boolean isProduct = false;
        DynamicObjectCollection copEntryCol = dm.getEntryEntity("copentry");
        if (!copEntryCol.isEmpty()) {
            for (int i = 0; i < copEntryCol.size(); i++) {
                DynamicObject copEntryObj = copEntryCol.get(i);
                // 变更后副产品
                DynamicObject copEntryMaterial = copEntryObj.getDynamicObject("copentrymaterial");
                if (copEntryMaterial != null) {
                    isProduct = true;
                    break;
                }
            }
        }

        // 分录中没有副产品时，取原生产BOM的联副产品标识
        if (!isProduct) {
            String bomid = (String) dm.getValue("bomid");
            // With an empty bomid, the flag stays false and the source BOM is not queried.
            if (bomid != null && !"".equals(bomid)) {
                isProduct = isBomProductJoin(bomid);//查原生产BOM
            }
        }
        dm.setValue("iscoproduct", isProduct);
    }

    /**
     * A missing source BOM counts as having no co-products.
     */
    private boolean isBomProductJoin(String bomId) {
        DynamicObject bom = QueryServiceHelper.queryOne("pdm_mftbom", "iscoproduct", new QFilter[] { new QFilter("id", "=", Long.parseLong(bomId)) });
        if (bom != null) {
            return bom.getBoolean("iscoproduct");
        }
        return false;
    }

    /**
     * The creating organization may be held as a whole object, a Long or an Integer; the id is
     * taken from each, and any other value or null gives 0.
     */
    private Long getOrgId() {
        Object org = getModel().getValue("createorg");
        if (org instanceof DynamicObject) {
            return (Long) ((DynamicObject) org).getPkValue();
        } else if (org instanceof Long) {
            return (Long) org;
        } else if (org instanceof Integer) {
            return Long.parseLong(org.toString());
        }
        return 0L;
    }
}
