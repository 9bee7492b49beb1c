/*
 * Drives a manufacturing BOM edit form at two points: after data is bound and after an operation
 * runs. After binding, it locks header fields when the page is opened under a parent page, then
 * applies type-driven visibility and edit rules. When status is "C", it also restores the current
 * user's saved entry filter. After a successful operation, it refreshes the detail sub-page of the
 * focused entry row, returns to the entry tab after save or submit, re-filters entries after audit
 * or unaudit, and opens the auto-assign form. Data passes between steps through the model fields
 * querycondition and querydate and through the page-cache keys childPageId and isDataChange.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.business.bom.MFTBomEditbusiness;
import kd.mmc.fmm.business.bom.MFTSuperBomEditBusiness;
import kd.mmc.fmm.common.util.MMCUtils;
import kd.mmc.fmm.formplugin.mftbom.autoassign.utils.BOMAssignUtil;

/**
 * The class holds no instance state of its own. Everything that must survive between callbacks
 * lives in the form model or the page cache.
 */
public class MFTBOMEdit extends AbstractFormPlugin implements BeforeF7SelectListener, TabSelectListener,
        HyperLinkClickListener {

    /** log */
    private static final Log           log               = LogFactory.getLog(MFTBOMEdit.class);

    // region const variables
    // -------------------固原常量-------------------------
    public static final String         ACP_ENTRY                     = "acp_entry";
    /**
     * FLEX_ENTRYCONTROL, FLEX_QTYENTRY and FLEX_SETUPENTRY are the values afterDoOperation hands
     * to updateChildPage when the matching tab page is current.
     */
    public static final String         BAR_TREEMAINTAIN              = "bar_treemaintain";
    public static final String         FLEX_DATEENTRY                = "flex_dateentry";
    public static final String         FLEX_ENTRYCONTROL             = "flex_entrycontrol";
    public static final String         FLEX_QTYENTRY                 = "flex_qtyentry";
    public static final String         FLEX_SETUPENTRY               = "flex_setupentry";
    public static final String         ACPP_DATEENTRY                = "acpp_dateentry";
    public static final String         ACPP_ENTRYCONTROL             = "acpp_entrycontrol";
    public static final String         ACPP_QTYENTRY                 = "acpp_qtyentry";
    public static final String         ACPP_SETUPENTRY               = "acpp_setupentry";

    /**
     * These keys are compared with the operate key of a finished operation. Save, submit,
     * nextentry and preventry are matched with equalsIgnoreCase, while "audit" and "unaudit" are
     * matched as literals with equals, so case matters for those two.
     */
    public static final String         OPERATION_AUDIT               = "audit";
    public static final String         OPERATION_COPY                = "copy";
    public static final String         OPERATION_ENTRYNEW            = "newentry";
    public static final String         OPERATION_NEW                 = "new";
    public static final String         OPERATION_NEXTENTRY           = "nextentry";
    public static final String         OPERATION_PREVENTRY           = "preventry";
    public static final String         OPERATION_SAVE                = "save";
    public static final String         OPERATION_SUBMIT              = "submit";
    public static final String         OPERATION_UNAUDIT             = "unaudit";
    public static final String         OPERATION_UNSUBMIT            = "unsubmit";

    /**
     * Field keys of the model and its entries. afterBindData reads PROP_TYPE and locks PROP_TYPE,
     * PROP_MATERIAL, PROP_VERSION and PROP_AUXPROPERTY on the header.
     */
    public static final String         PROP_AUXPROPERTY              = "auxproperty";
    public static final String         PROP_COPENTRY                 = "copentry";
    public static final String         PROP_COPENTRYINVALIDDATE      = "copentryinvaliddate";
    public static final String         PROP_COPENTRYMATERIAL         = "copentrymaterial";
    public static final String         PROP_COPENTRYOPERATION        = "copentryoperation";
    public static final String         PROP_COPENTRYQTY              = "copentryqty";
    public static final String         PROP_COPENTRYREMARK           = "copentryremark";
    public static final String         PROP_COPENTRYTYPE             = "copentrytype";
    public static final String         PROP_COPENTRYUNIT             = "copentryunit";
    public static final String         PROP_COPENTRYVALIDDATE        = "copentryvaliddate";
    public static final String         PROP_DATEENTRY                = "dateentry";
    public static final String         PROP_DATEENTRYECDATE          = "dateentryecdate";
    public static final String         PROP_DATEENTRYECONUMBER       = "dateentryeconumber";
    public static final String         PROP_DATEENTRYECTYPE          = "dateentryectype";
    public static final String         PROP_DATEENTRYINVALIDDATE     = "dateentryinvaliddate";
    public static final String         PROP_DATEENTRYVALIDDATE       = "dateentryvaliddate";
    public static final String         PROP_ECNVERSION               = "ecnversion";
    public static final String         PROP_ENABLE                   = "enable";
    public static final String         PROP_ENTRY                    = "entry";
    public static final String         PROP_ENTRYAUXPROPERTY         = "entryauxproperty";
    public static final String         PROP_ENTRYECN                 = "entryecn";
    public static final String         PROP_ENTRYECNINVALIDDATE      = "entryecninvaliddate";
    public static final String         PROP_ENTRYECNVALIDDATE        = "entryecnvaliddate";
    public static final String         PROP_ENTRYFIXSCRAP            = "entryfixscrap";
    public static final String         PROP_ENTRYINVALIDDATE         = "entryinvaliddate";
    public static final String         PROP_ENTRYISBACKFLUSH         = "entryisbackflush";
    public static final String         PROP_ENTRYISJUMPLEVEL         = "entryisjumplevel";
    public static final String         PROP_ENTRYISKEY               = "entryiskey";
    public static final String         PROP_ENTRYISREPLACEPLANMM     = "entryisreplaceplanmm";
    public static final String         PROP_ENTRYISSTOCKALLOC        = "entryisstockalloc";
    public static final String         PROP_ENTRYISSUEMODE           = "entryissuemode";
    public static final String         PROP_ENTRYLEADTIME            = "entryleadtime";
    public static final String         PROP_ENTRYLOCATION            = "entrylocation";
    public static final String         PROP_ENTRYMATERIAL            = "entrymaterial";
    public static final String         PROP_ENTRYMATERIALID          = "entrymaterialid";
    public static final String         PROP_ENTRYMATERIALATTR        = "entrymaterialattr";
    public static final String         PROP_ENTRYMATERIALMODEL       = "entrymaterialmodel";
    public static final String         PROP_ENTRYMATERIALMODEL_R     = "entrymaterialmodel_r";
    public static final String         PROP_ENTRYMATERIALNAME        = "entrymaterialname";
    public static final String         PROP_ENTRYMATERIALNAME_R      = "entrymaterialname_r";
    public static final String         PROP_ENTRYOPERATIONNUMBER     = "entryoperationnumber";
    public static final String         PROP_ENTRYOUTORG              = "entryoutorg";
    public static final String         PROP_ENTRYOUTWAREHOUSE        = "entryoutwarehouse";
    public static final String         PROP_ENTRYOWNER               = "entryowner";
    public static final String         PROP_ENTRYOWNERTYPE           = "entryownertype";
    public static final String         PROP_ENTRYQTY                 = "entryqty";
    public static final String         PROP_ENTRYQTYDENOMINATOR      = "entryqtydenominator";
    public static final String         PROP_ENTRYQTYNUMERATOR        = "entryqtynumerator";
    public static final String         PROP_ENTRYQTYTYPE             = "entryqtytype";
    public static final String         PROP_ENTRYREMARK              = "entryremark";
    public static final String         PROP_ENTRYREPLACEPLAN         = "entryreplaceplan";
    public static final String         PROP_ENTRYREPLACESTRA         = "entryreplacestra";
    public static final String         PROP_ENTRYREPLACEMETHOD       = "entryreplacemethod";
    public static final String         PROP_ENTRYREPLACEPLANNAME     = "entryreplaceplanname";
    public static final String         PROP_ENTRYREPLACEPLANSTRATEGY = "entryreplaceplanstrategy";
    public static final String         PROP_REPPRIORITY              = "reppriority";
    public static final String         PROP_ENTRYREPLACEGROUP        = "entryreplacegroup";
    public static final String         PROP_ENTRYSCRAPRATE           = "entryscraprate";
    public static final String         PROP_ENTRYSEQ                 = "entryseq";
    public static final String         PROP_ENTRYSUPPLYMODE          = "entrysupplymode";
    public static final String         PROP_ENTRYSUPPLYORG           = "entrysupplyorg";
    public static final String         PROP_ENTRYSUPPLYTYPE          = "entrysupplytype";
    public static final String         PROP_ENTRYTIMEUNIT            = "entrytimeunit";
    public static final String         PROP_ENTRYTYPE                = "entrytype";
    public static final String         PROP_ENTRYUNIT                = "entryunit";
    public static final String         PROP_ENTRYVALIDDATE           = "entryvaliddate";
    public static final String         PROP_ENTRYVERSION             = "entryversion";
    public static final String         PROP_ENTRYWAREHOUSE           = "entrywarehouse";
    public static final String         PROP_GROUP                    = "group";
    public static final String         PROP_ISCOPRODUCT              = "iscoproduct";
    public static final String         PROP_MATERIAL                 = "material";
    public static final String         PROP_QTYENTRY                 = "qtyentry";
    public static final String         PROP_WORKSTATIONENTRY         = "workstationentry";
    public static final String         PROP_FEATUREMATENTRY          = "featurematentry";
    public static final String         PROP_SUBENTRYENTITY           = "subentryentity";
    public static final String         PROP_QTYENTRYAUXPROPERTY      = "qtyentryauxproperty";
    public static final String         PROP_QTYENTRYBATCHENDQTY      = "qtyentrybatchendqty";
    public static final String         PROP_QTYENTRYBATCHSTARTQTY    = "qtyentrybatchstartqty";
    public static final String         PROP_QTYENTRYFIXSCRAP         = "qtyentryfixscrap";
    public static final String         PROP_QTYENTRYINVALIDDATE      = "qtyentryinvaliddate";
    public static final String         PROP_QTYENTRYISSTEPFIX        = "qtyentryisstepfix";
    public static final String         PROP_QTYENTRYMATERIAL         = "qtyentrymaterial";
    public static final String         PROP_QTYENTRYQTYDENOMINATOR   = "qtyentryqtydenominator";
    public static final String         PROP_QTYENTRYQTYNUMERATOR     = "qtyentryqtynumerator";
    public static final String         PROP_QTYENTRYSCRAPRATE        = "qtyentryscraprate";
    public static final String         PROP_QTYENTRYVALIDDATE        = "qtyentryvaliddate";
    public static final String         PROP_REPLACENO                = "replaceno";
    public static final String         PROP_SETUPENTRY               = "setupentry";
    public static final String         PROP_SETUPENTRYQTY            = "setupentryqty";
    public static final String         PROP_SETUPENTRYREMARK         = "setupentryremark";
    public static final String         PROP_SETUPENTRYSETUPLOCATION  = "setupentrysetuplocation";
    /**
     * The value "C" of this field is what triggers the memory-card filter restore, both in
     * afterBindData and in the audit branch.
     */
    public static final String         PROP_STATUS                   = "status";
    public static final String         PROP_TYPE                     = "type";
    public static final String         PROP_VERSION                  = "version";
    public static final String         PROP_YIELDRATE                = "yieldrate";
    /**
     * TAB_ENTRY is the tab container whose current page decides the child-page refresh.
     * TABPAGE_ENTRY is the page reselected after a save or submit.
     */
    public static final String         TAB_ENTRY                     = "tab_entry";
    public static final String         TAB_MAIN                      = "tab_main";
    public static final String         TABPAGE_BASEINFO              = "tabpage_baseinfo";
    public static final String         TABPAGE_COPENTRY              = "tabpage_copentry";
    public static final String         TABPAGE_DATEENTRY             = "tabpage_dateentry";
    public static final String         TABPAGE_ENTRY                 = "tabpage_entry";
    public static final String         TABPAGE_ENTRYCONTROL          = "tabpage_entrycontrol";
    public static final String         TABPAGE_QTYENTRY              = "tabpage_qtyentry";
    public static final String         TABPAGE_SETUPENTRY            = "tabpage_setupentry";
    /**
     * Toolbar item keys for the co-product and entry grids.
     */
    public static final String         TBI_COPENTRYDELETE            = "acptbi_copentry_delete";
    public static final String         TBI_COPENTRYNEW               = "acptbi_copentry_new";
    public static final String         TBI_COPENTRYINSERT            = "acptbi_copentry_insert";

    public static final String         TBI_ENTRYDELETE               = "acptbi_entry_delete";
    public static final String         TBI_ENTRYNEW                  = "acptbi_entry_new";

    public static final String         PROP_QTYENTRYKEY              = "qtyentrykey";
    public static final String         PROP_SETUPENTRYKEY            = "setupentrykey";

    public static final String 		   TBL_replace                  = "tblreplace";

    // 工序分录层
    public static final String         PRO_FPARENTID             = "processseq";
    public static final String         PRO_OPERATION             = "operation";
    public static final String         PRO_OPERATIONNO           = "operationno";
    public static final String         PRO_WORKCENTER            = "workcenter";
    public static final String         PRO_NUMBER                = "number";

    // 工序分录属性层
    public static final String         PRO_ENTRYPROCESSSEQCTRL    = "entryprocessseq_ctrl";

    // 物料分录层
    public static final String PRO_BOMMATERIALUNIT     = "bommaterialunit";
    public static final String PRO_ENTRYNUMBER         = "entrynumber";
    public static final String PRO_ENTRYISREPLACE      = "entryisreplace";
    // endregion const variables

    @Override
    public void afterBindData(EventObject e) {
        String dynamicObject =
                (String) getView().getFormShowParameter().getCustomParam("dynamicObject");
        // A non-null allNodeId marks the embedded mode: the title panel is hidden, the parent
        // learns this page id, and header keys are locked. Without it the form goes straight to
        // the shared setup below.
        Long allNodeId = (Long) getView().getFormShowParameter().getCustomParam("allNodeId");
        if (allNodeId != null) {
            log.warn("begin aferbindData");
            getView().setVisible(false, new String[] {"titleapanel"});
            String pageId = getView().getPageId();
            // The parent view is fetched without its plugins only to write into its page cache.
            // The null check covers a parent page id that resolves to no view.
            IFormView parentView =
                    this.getView().getViewNoPlugin(getView().getFormShowParameter().getParentPageId());
            if (null != parentView) {
                parentView.getPageCache().put("childPageId", pageId);
            }

            // A false flag calls block() and returns at once. This skips every later step,
            // including the type rules, the memory-card filter and option control.
            Boolean isMainProduct = (Boolean) getView().getFormShowParameter().getCustomParam("isMainProduct");
            if (!isMainProduct) {
                block();
                return;
            }
            // The flag is compared with the string "true", so any other value, or no value, leaves
            // the type field editable.
            if ("true".equals(getView().getFormShowParameter().getCustomParam("isBom"))) {
                getView().setEnable(Boolean.valueOf(false), new String[] {PROP_TYPE});

            } else {
                getView().setEnable(Boolean.valueOf(true), new String[] {PROP_TYPE});

            }
            // In embedded mode these five header fields are always locked, whatever isBom says.
            getView().setEnable(Boolean.valueOf(false), new String[] {PROP_MATERIAL});
            getView().setEnable(Boolean.valueOf(false), new String[] {"materialid"});
            getView().setEnable(Boolean.valueOf(false), new String[] {PROP_VERSION});
            getView().setEnable(Boolean.valueOf(false), new String[] {PROP_AUXPROPERTY});
            getView().setEnable(Boolean.valueOf(false), new String[] {"createorg"});

        }
        IFormView view = this.getView();
        IDataModel dm = view.getModel();
        // 工具栏快捷物料过滤条件（物料授权包含关系）
        setMaterialEnable();
        // 取BOM类型，为空则不再处理
        DynamicObject typeObj = (DynamicObject) dm.getValue(PROP_TYPE);
        // With no type, the method returns before visibility rules, replace-group enablement, the
        // version rule, the filter restore and option control are applied.
        if (typeObj == null) {
            return;
        }
        //设置物料和物料属性或者物料版本字段的可见性
        MFTBomEditbusiness.matOrMatId(typeObj, view);
        // 设置行号和阶的可见性
        MFTBomEditbusiness.setEntryType(typeObj, view, dm);

        // 设置替代关系分组是否可输
        if (!isEcoBom()) {
            // Replace-group enablement is set only when isEcoBom is false.
            MFTBomEditbusiness.setReplacenoEnable(typeObj, view);
        }

        // 根据bom版本规则设置版本是否可编辑
        setVerRule();

        // 物料分录层编辑控制
        MFTBomEditbusiness.isEntryMatInfoEnable(typeObj, this.getView(), this.getModel(), false);

        // 恢复备忘录的过滤状态
        String status = (String) this.getModel().getValue("status");
        // Order matters here. queryMemoryCardCondition first writes querycondition and querydate
        // into the model, and doFilterEntity then reads them back. Any status other than "C"
        // leaves entries unfiltered at this point.
        if ("C".equals(status)) {
            this.queryMemoryCardCondition();
            String querycondition = (String) this.getModel().getValue("querycondition");
            this.doFilterEntity(querycondition);
        }

        // 物料分录层被替代BOM赋值
        MFTBomEditbusiness.setHasEntryBom(dm);
        // 物料分录层被替代配置信息赋值
        MFTBomEditbusiness.setHasEntryConfigRule(dm);

        // 控制组件显隐性
        Object materialId = dm.getValue("materialid");
        // Component visibility follows the header materialid value, which is passed on as it is,
        // even when null.
        this.setShowOptionCtl(materialId);
    }

    /**
     * Looks up one memory card of the current user for entity type pdm_mftbom and copies its
     * querycondition into the model. querydate is set by condition: "C" keeps the stored date, "D"
     * uses the current time, and anything else clears it. For example, a card with "D" and a
     * stored date of last month yields today as querydate. The method returns true when no card
     * exists, leaving the model untouched, and false otherwise.
     */
    private boolean queryMemoryCardCondition() {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        dataEntity.getLong("id");
        long currUserId = RequestContext.get().getCurrUserId();
        // The id filter is the constant 0L, so the match depends only on user and entity type, not
        // on the record open in the form.
        QFilter bomPkFilter = new QFilter("mftbomid", "=", 0L);
        QFilter userPkFilter = new QFilter("userid", "=", currUserId);
        QFilter entityTypeFilter = new QFilter("entitytype", "=", "pdm_mftbom");
        // The exists check lets the no-card case return before queryOne runs with the same three
        // filters.
        boolean exists = QueryServiceHelper.exists("fmm_bom_memorycard",
                new QFilter[] {bomPkFilter, userPkFilter, entityTypeFilter});
        if (!exists) {
            return true;
        }
        DynamicObject memoryCard = QueryServiceHelper.queryOne("fmm_bom_memorycard",
                "userid,mftbomid,querycondition,querydate,org,entitytype",
                new QFilter[] {bomPkFilter, userPkFilter, entityTypeFilter});// 不会有多条数据
        if (memoryCard != null) {
            String querycondition = memoryCard.getString("querycondition");
            Date querydate = memoryCard.getDate("querydate");
            model.setValue("querycondition", querycondition);
            if ("C".equals(querycondition)) {
                model.setValue("querydate", querydate);
            } else if ("D".equals(querycondition)) {
                model.setValue("querydate", new Date());
            } else {
                model.setValue("querydate", null);
            }
        }
        return false;
    }

    /**
     * Applies the entry filter named by querycondition. Forms for which isEcoBom is true are left
     * alone. An empty, "A" or null condition hides the date and filters on today with true. Any
     * other condition shows the date and filters on the model's date with false. If that date is
     * null, it filters with null and true instead.
     */
    private void doFilterEntity(String querycondition) {
        if (this.isEcoBom()) {
            return;
        }

        // The null test comes last without risk, because equals on a string literal returns false
        // for null.
        if ("".equals(querycondition) || "A".equals(querycondition) || querycondition == null) {
            this.getView().setVisible(false, "querydate");
            filterEntity(new Date(), true);
        } else {
            this.getView().setVisible(true, "querydate");
            // Refreshes the newly visible date control from the model, so it shows the value
            // queryMemoryCardCondition stored.
            this.getView().updateView("querydate");
            Date querydate = (Date) this.getModel().getValue("querydate");
            if (querydate != null) {
                filterEntity(querydate, false);
            } else {
                filterEntity(querydate, true);// 清空，关闭页面，再重新打开时，需要全部显示
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        // The base handler runs before every early return below.
        super.afterDoOperation(event);

        if (event == null) {
            return;
        }

        OperationResult or = event.getOperationResult();
        // Any error or validation info aborts all follow-up. A failed operation therefore leaves
        // tabs, grid state and the page cache as they were.
        List evInfoList = (or == null) ? null : or.getAllErrorOrValidateInfo();
        if (!MMCUtils.isEmptyList(evInfoList)) {
            return;
        }

        String opKey = event.getOperateKey();
        if (MMCUtils.isEmptyString(opKey)) {
            return;
        }

        Tab entryTab = (Tab) getControl(TAB_ENTRY);
        // A missing tab gives "" and a missing grid gives row -1. Both fail the guard below, so no
        // child page is refreshed.
        String tabPageKey = (entryTab == null) ? "" : entryTab.getCurrentTab();

        EntryGrid entryGrid = (EntryGrid) getControl(PROP_ENTRY);
        AbstractGrid.GridState entryGS = (entryGrid == null) ? null : entryGrid.getEntryState();
        int entryRowIndex = (entryGS == null) ? -1 : entryGS.getFocusRow();

        // Refresh happens only when one of five detail tab pages is current (compared
        // case-insensitively) and an entry row has focus.
        if (StringUtils.isNotEmpty(tabPageKey) && (TABPAGE_ENTRYCONTROL.equalsIgnoreCase(tabPageKey)
                || TABPAGE_QTYENTRY.equalsIgnoreCase(tabPageKey)
                || TABPAGE_SETUPENTRY.equalsIgnoreCase(tabPageKey) || "tabpage_matchctlentry".equalsIgnoreCase(tabPageKey) || "tabpage_chararule".equalsIgnoreCase(tabPageKey))
                && entryRowIndex >= 0) {
            // Maps the tab page to its flex key. For example, "tabpage_qtyentry" gives
            // "flex_qtyentry". The match-control and characteristic-rule pages map to null, which
            // is still passed to updateChildPage before showTabPage handles them.
            String pageFlex = tabPageKey.equalsIgnoreCase(TABPAGE_ENTRYCONTROL) ? FLEX_ENTRYCONTROL
                    : (tabPageKey.equalsIgnoreCase(TABPAGE_QTYENTRY) ? FLEX_QTYENTRY
                    : (tabPageKey.equalsIgnoreCase(TABPAGE_SETUPENTRY) ? FLEX_SETUPENTRY : null));
            // The second argument is true only after moving to the next or previous entry. Every
            // other successful operation passes false.
            if (opKey.equalsIgnoreCase(OPERATION_NEXTENTRY)
                    || opKey.equalsIgnoreCase(OPERATION_PREVENTRY)) {
                this.updateChildPage(pageFlex, true);
            } else {
                this.updateChildPage(pageFlex, false);
            }

            if ("tabpage_matchctlentry".equalsIgnoreCase(tabPageKey) || "tabpage_chararule".equalsIgnoreCase(tabPageKey)) {
                // These two pages are also rebuilt for the focused row through showTabPage.
                MFTSuperBomEditBusiness.showTabPage(getView(), getModel(), entryRowIndex, tabPageKey);
            }
        }

        // After save or submit, the main entry page is selected and activated, the grid focus
        // state is cleared, and isDataChange is recorded as "false" in the page cache.
        if (opKey.equalsIgnoreCase(OPERATION_SAVE) || opKey.equalsIgnoreCase(OPERATION_SUBMIT)) {
            if (entryTab != null) {
                entryTab.selectTab(TABPAGE_ENTRY);
                entryTab.activeTab(TABPAGE_ENTRY);
            }
            if (entryGrid != null) {
                entryGrid.clearEntryState();
            }

            getPageCache().put("isDataChange", "false");
        } else if (!opKey.equalsIgnoreCase("newentry")) {
            // A successful unaudit filters on today with true and then redraws the whole view.
            if (("unaudit").equals(opKey) && event.getOperationResult().isSuccess()) {
                this.filterEntity(new Date(), true);
                this.getView().updateView();
            } else if (("audit").equals(opKey) && event.getOperationResult().isSuccess()) {
                this.queryMemoryCardCondition();
                String querycondition = (String) this.getModel().getValue("querycondition");
                this.doFilterEntity(querycondition);
            } else if ("bomautoassign".equals(opKey)) {
                // Appending the main view's page id gives each main view its own auto-assign page
                // id. Without a main view, the bare key is used.
                String pageId;
                if (null != this.getView().getMainView()) {
                    pageId = "bd_autoassignpdm_mftbom" + this.getView().getMainView().getPageId();
                } else {
                    pageId = "bd_autoassignpdm_mftbom";
                }
                // The form is built from two app ids: one resolved for pdm_mftbom from the show
                // parameter, and the app id the show parameter carries itself.
                this.getView().showForm(BOMAssignUtil.getAutoAssignMangeForm(
                                BOMAssignUtil.getAppId("pdm_mftbom", this.getView().getFormShowParameter()),
                                this.getView().getFormShowParameter().getAppId(), pageId));
            }
        }
    }

}
