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

import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import kd.bd.mpdm.common.query.helper.BomVersionQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.bdctrl.CommonObject;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.business.bom.BOMFeatureMatEntryLoadBusiness;
import kd.mmc.fmm.business.bom.MFTBomEditbusiness;
import kd.mmc.fmm.business.bom.MFTBomWorkstationEditBusiness;
import kd.mmc.fmm.business.bom.MFTSuperBomEditBusiness;
import kd.mmc.fmm.common.enums.MFTBOMEntryOwnerTypeEnum;
import kd.mmc.fmm.common.enums.MFTBOMEntryQtyTypeEnum;
import kd.mmc.fmm.common.enums.MFTBOMEntryTypeEnum;
import kd.mmc.fmm.common.enums.MaterialAttrEnum;
import kd.mmc.fmm.common.util.MMCUtils;
import kd.mmc.fmm.formplugin.mftbom.autoassign.utils.BOMAssignUtil;

/**
 * 物料清单：编辑界面插件
 * Form plugin for the manufacturing BOM edit page.
 *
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
     * nextentry and preventry are matched with equalsIgnoreCase, while audit and unaudit are matched
     * with equals, so case matters for those two.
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
            getView().setVisible(false, "titleapanel");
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
                getView().setEnable(false, PROP_TYPE);

            } else {
                getView().setEnable(true, PROP_TYPE);

            }
            // In embedded mode these five header fields are always locked, whatever isBom says.
            getView().setEnable(false, PROP_MATERIAL);
            getView().setEnable(false, "materialid");
            getView().setEnable(false, PROP_VERSION);
            getView().setEnable(false, PROP_AUXPROPERTY);
            getView().setEnable(false, "createorg");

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
        if (!QueryServiceHelper.exists("fmm_bom_memorycard",
                new QFilter[] {bomPkFilter, userPkFilter, entityTypeFilter})) {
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
        } else if (!opKey.equalsIgnoreCase(OPERATION_ENTRYNEW)) {
            // A successful unaudit filters on today with true and then redraws the whole view.
            if (OPERATION_UNAUDIT.equals(opKey) && event.getOperationResult().isSuccess()) {
                this.filterEntity(new Date(), true);
                this.getView().updateView();
            } else if (OPERATION_AUDIT.equals(opKey) && event.getOperationResult().isSuccess()) {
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

    /*
     * Narrows the base-data (F7) selection lists of a bill-of-material edit form according to which
     * field the user is picking from. registerListener makes this plugin the before-F7 listener for
     * header, entry, co-product entry and control fields, the tab-select listener of tab_entry, and
     * the hyperlink listener of both entry grids. beforeF7Select then reads the current model values
     * for the field being picked, builds QFilter conditions, and adds them to the list's existing
     * filters. The material helpers read the header type's purpose. When isEcoBom() is true, they also
     * exclude materials already used in the other entry and in the pdm_mftbom record named by bomid,
     * so the entry and co-product lists do not pick each other's materials.
     */
    /*
     * Holds no fields of its own; every handler reads the view's data model when the event fires, so
     * it sees whatever the user has entered up to that moment.
     */
    @Override
    public void registerListener(EventObject eo) {
        super.registerListener(eo);
        // A null event returns right after the superclass call, so none of this plugin's listeners
        // are attached and none of its handlers will fire for that form.
        if (eo == null){
            return;
        }
        this.addClickListeners("entryoperationnumber_ctrl");
        this.addClickListeners("copentryoperationnum");
        this.addItemClickListeners(BAR_TREEMAINTAIN);

        // Any control that getControl does not find is skipped, and the remaining controls are
        // still wired.
        Tab entryTab = this.getControl(TAB_ENTRY);
        if(entryTab != null){
            entryTab.addTabSelectListener(this);
        }

        // A field reaches beforeF7Select only if it is registered here; an unregistered field
        // opens its list without the conditions built below.
        BasedataEdit matInfoEdit = this.getControl("material");
        if(matInfoEdit != null) {
            matInfoEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit matEdit = this.getControl("materialid");
        if(matEdit != null){
            matEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit entryMatEdit = this.getControl("entrymaterialid");
        if(entryMatEdit != null){
            entryMatEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit verEdit = this.getControl("version");
        if(verEdit != null){
            verEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit entryVerEdit = this.getControl("entryversion");
        if(entryVerEdit != null){
            entryVerEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit copEntryVerEdit = this.getControl("copentryversion");
        if(copEntryVerEdit != null){
            copEntryVerEdit.addBeforeF7SelectListener(this);
        }

        BasedataEdit entryLocationBE = this.getControl("entrylocation_ctrl");
        if (entryLocationBE != null) {
            entryLocationBE.addBeforeF7SelectListener(this);
        }

        BasedataEdit entryOutLocationBE = this.getControl("entryoutlocation_ctrl");
        if (entryOutLocationBE != null) {
            entryOutLocationBE.addBeforeF7SelectListener(this);
        }

        BasedataEdit entryWareHouseBE = this.getControl("entrywarehouse_ctrl");
        if (entryWareHouseBE != null) {
            entryWareHouseBE.addBeforeF7SelectListener(this);
        }

        BasedataEdit entryOutWareHouseBE = this.getControl("entryoutwarehouse_ctrl");
        if (entryOutWareHouseBE != null) {
            entryOutWareHouseBE.addBeforeF7SelectListener(this);
        }

        BasedataEdit entryReplaceplanBE = this.getControl("entryreplaceplan_ctrl");
        if (entryReplaceplanBE != null) {
            entryReplaceplanBE.addBeforeF7SelectListener(this);
        }

        BasedataEdit copEntryMaterialBE = this.getControl("copentrymaterial");
        if (copEntryMaterialBE != null) {
            copEntryMaterialBE.addBeforeF7SelectListener(this);
        }

        BasedataEdit entryMaterialBE = this.getControl("entrymaterial");
        if (entryMaterialBE != null) {
            entryMaterialBE.addBeforeF7SelectListener(this);
        }

        BasedataEdit workcenterEdit = this.getControl("workcenter");
        if(workcenterEdit != null) {
            workcenterEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit workstationEdit = this.getControl("workstation");
        if(workstationEdit != null){
            workstationEdit.addBeforeF7SelectListener(this);
        }

        // Hyperlink clicks on the entry grid and the co-product grid are routed to this plugin
        // through HyperLinkClickListener.
        EntryGrid entryGrid = this.getControl("entry");
        if(entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }

        BasedataEdit charaRuleNoEdit = this.getControl("chararuleno");
        if (charaRuleNoEdit != null) {
            charaRuleNoEdit.addBeforeF7SelectListener(this);
        }

        EntryGrid copEntryGrid = this.getControl("copentry");
        if(copEntryGrid != null) {
            copEntryGrid.addHyperClickListener(this);
        }

        BasedataEdit typeEdit = this.getControl("type");
        if(typeEdit != null){
            typeEdit.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // A missing event, view, model or show parameter ends the handler silently and leaves the
        // list with its default filters.
        if(event == null){
            return;
        }

        IFormView fv = this.getView();
        if(fv == null){
            return;
        }

        IDataModel dm = fv.getModel();
        if(dm == null){
            return;
        }

        FormShowParameter fsp = event.getFormShowParameter();
        if(fsp == null){
            return;
        }

        // Only a ListShowParameter carries the ListFilterParameter that the conditions are added
        // to; any other show parameter ends the handler here.
        ListShowParameter lsp = (fsp instanceof ListShowParameter) ? (ListShowParameter)fsp : null;
        ListFilterParameter lfp = (lsp == null) ? null : lsp.getListFilterParameter();
        if(lfp == null){
            return;
        }

        // Row of the entry being edited; entry-level branches use it to read sibling fields on the
        // same row, and the co-product branches add nothing when it is negative.
        int rowIndex = event.getRow();
        IDataEntityProperty srcDEP = event.getProperty();
        String srcDEPName = (srcDEP == null) ? null : srcDEP.getName();
        if(MMCUtils.isEmptyString(srcDEPName)){
            return;
        }

        // A current user ID is required before any branch runs; when it is empty a tip is shown
        // and the list opens without the extra conditions.
        RequestContext rc = RequestContext.getOrCreate();
        String curUserID = (RequestContext.getOrCreate() == null) ? null : rc.getUserId();
        if(MMCUtils.isEmptyString(curUserID)){
            fv.showTipNotification(ResManager.loadKDString("当前用户ID获取失败。", "MFTBOMEdit_0", "mmc-fmm-formplugin"));
            return;
        }

        // Collects the conditions for whichever branch matches; at most one branch runs per event.
        List<QFilter> qFilterList = new ArrayList<>(16);

        // Uses the type-based material filter, which is null when no type is chosen, and always
        // excludes variant materials through masterid.isvariant.
        if("material".equals(srcDEPName)){
            QFilter filter = this.getMaterialFilter();
            if(filter != null){
                qFilterList.add(filter);
            }
            qFilterList.add(new QFilter("masterid.isvariant", "=", false));
        } else if("materialid".equals(srcDEPName)){
            QFilter  filter = this.getMaterialIdFilter();
            if(filter != null){
                qFilterList.add(filter);
            }
            qFilterList.add(new QFilter("isvariant", "=", false));
        } else if("version".equals(srcDEPName)){
            // The version list is narrowed by the header type and header material; either may be
            // null and is passed to createVerFilter as it is.
            DynamicObject typeObj = (dm.getValue("type") == null) ? null : (DynamicObject) dm.getValue("type");
            DynamicObject matObj = (dm.getValue("materialid") == null) ? null : (DynamicObject) dm.getValue("materialid");
            QFilter filter = MFTBomEditbusiness.createVerFilter(typeObj,matObj);
            if(filter != null){
                qFilterList.add(filter);
            }
        } else if("entrymaterial".equals(srcDEPName)){
            QFilter filter = this.getEntryMaterialFilter();
            if(filter != null){
                qFilterList.add(filter);
            }
            qFilterList.add(new QFilter("masterid.isvariant", "=", false));
        }else if("entrymaterialid".equals(srcDEPName)){
            DynamicObject typeObj = (dm.getValue("type") == null) ? null : (DynamicObject) dm.getValue("type");
            // Built from the header material and type, then restricted to non-variant materials.
            DynamicObject matObj = (DynamicObject) dm.getValue("materialid");
            QFilter filter = MFTBomEditbusiness.filterEntryMaterial(matObj,typeObj);
            if(filter != null){
                qFilterList.add(filter);
            }
            qFilterList.add(new QFilter("isvariant", "=", false));
            //eco物料清单，分录物料不能选择联副产品分录中的物料
            if (isEcoBom()) {
                // The set combines co-product rows whose copentrymode is A with the co-product
                // materials of the BOM named by bomid; an empty set adds no exclusion condition.
                Set<Long> copMaterialIdSet = getCopEntryMaterialIdSet(dm);
                if (!copMaterialIdSet.isEmpty()) {
                    QFilter filterA = new QFilter("id", "not in", copMaterialIdSet);
                    qFilterList.add(filterA);
                }
            }
        } else if("entryversion".equals(srcDEPName)){
            DynamicObject typeObj = (dm.getValue("type") == null) ? null : (DynamicObject) dm.getValue("type");
            // Unlike the header version branch, the material is read from entrymaterialid on the
            // same row as the version being picked.
            DynamicObject matObj = (dm.getValue("entrymaterialid",rowIndex) == null) ? null : (DynamicObject) dm.getValue("entrymaterialid",rowIndex);
            QFilter filter = MFTBomEditbusiness.createVerFilter(typeObj,matObj);
            if(filter != null){
                qFilterList.add(filter);
            }
        } else if("copentrymaterial".equalsIgnoreCase(srcDEPName)){
            // On a real row the co-product type must be chosen first; an empty copentrytype shows
            // a tip and cancels the F7, so no material list opens until a type is set.
            if (rowIndex >= 0) {
                String copEntryType = MMCUtils.getDataModelStringData(dm, "copentrytype", rowIndex);
                if (MMCUtils.isEmptyString(copEntryType)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择联副产品类型。", "MFTBOMEdit_1", "mmc-fmm-formplugin"));
                    event.setCancel(true);
                    return;
                }
                QFilter filter = this.getCopMaterialFilter();
                if (filter != null) {
                    qFilterList.add(filter);
                }
            }
        } else if("copentryversion".equalsIgnoreCase(srcDEPName)){
            if (rowIndex >= 0) {
                DynamicObject typeObj = (dm.getValue("type") == null) ? null : (DynamicObject) dm.getValue("type");
                // Versions are limited by the header type and this row's co-product material.
                DynamicObject matObj = (dm.getValue("copentrymaterialid",rowIndex) == null) ? null : (DynamicObject) dm.getValue("copentrymaterialid",rowIndex);
                QFilter filter = MFTBomEditbusiness.createVerFilter(typeObj,matObj);
                if(filter != null){
                    qFilterList.add(filter);
                }
            }
        } else if("entrylocation_ctrl".equalsIgnoreCase(srcDEPName) || "entryoutlocation_ctrl".equalsIgnoreCase(srcDEPName)){
            // entrylocation_ctrl pairs with entrywarehouse_ctrl and entryoutlocation_ctrl with
            // entryoutwarehouse_ctrl, so each location list follows its own warehouse.
            String wareHouseKey = "entrywarehouse_ctrl";
            if (StringUtils.equalsIgnoreCase("entryoutlocation_ctrl" , srcDEPName)) {
                wareHouseKey = "entryoutwarehouse_ctrl";
            }

            // A missing warehouse or a missing primary key becomes 0, which takes the no-warehouse
            // path below.
            DynamicObject entryWarehouseDO = MMCUtils.getDataModelDynamicObjectData(dm, wareHouseKey);
            Object entryWarehousePKObj = (entryWarehouseDO == null) ? null : entryWarehouseDO.getPkValue();
            Long entryWarehousePK;
            if(entryWarehousePKObj == null){
                entryWarehousePK = 0L;
            } else{
                entryWarehousePK = Long.parseLong(entryWarehousePKObj.toString());
            }

            // With a warehouse key above 0, the warehouse is loaded with only its identity fields
            // and its location rows, and the allowed locations are the non-null location keys of
            // those rows. Example: rows holding locations 101 and 102 give id in [101, 102].
            if(entryWarehousePK > 0L){
                StringBuilder sb = new StringBuilder();
                sb.setLength(0);

                sb.append("masterid");
                sb.append(", number");
                sb.append(", name");
                sb.append(", entryentity");
                sb.append(", entryentity.seq");
                sb.append(", entryentity.location");
                sb.append(", entryentity.location.masterid");
                sb.append(", entryentity.location.number");
                sb.append(", entryentity.location.name");

                DynamicObject warehouseDO= BusinessDataServiceHelper.loadSingle(entryWarehousePK, "bd_warehouse",sb.toString());
                DynamicObjectCollection warehouseEntryDOC = (warehouseDO == null) ? null : warehouseDO.getDynamicObjectCollection("entryentity");
                if (warehouseEntryDOC != null) {
                    int warehouseEntryDOCSize = (warehouseEntryDOC == null) ? 0 : warehouseEntryDOC.size();
                    List locationPKList = new ArrayList();
                    for (int index = 0; index < warehouseEntryDOCSize; index++) {
                        DynamicObject warehouseEntryDO = warehouseEntryDOC.get(index);
                        if (warehouseEntryDO != null) {
                            DynamicObject locationDO = MMCUtils.getDynamicObjectDynamicObjectData(warehouseEntryDO, "location");
                            Object locationDOPK = (locationDO == null) ? null : locationDO.getPkValue();
                            if (locationDOPK != null) {
                                locationPKList.add(locationDOPK);
                            }
                        }
                    }

                    // When no locations were collected, an id is null condition is added, so the
                    // list still gets a location condition rather than none.
                    if(MMCUtils.isEmptyList(locationPKList)) {
                        qFilterList.add(new QFilter("id", "is null", null));
                    } else {
                        qFilterList.add(new QFilter("id", "in", locationPKList));
                    }
                }
            } else {
                // With no warehouse chosen, the location list gets the same id is null condition
                // as a warehouse without locations.
                qFilterList.add(new QFilter("id", "is null", null));
            }
        } else if("entryreplaceplan_ctrl".equalsIgnoreCase(srcDEPName)){
            DynamicObject entryMFTInfoDO = MMCUtils.getDataModelDynamicObjectData(dm,"entrymaterial_ctrl");
            // The plan list is keyed on the entry material from entrymaterial_ctrl. A key above 0
            // matches plans whose mainmaterentry.material equals it; otherwise a masterid is null
            // condition is used.
            Long entryMaterialPK = MMCUtils.getDynamicObjectPK(entryMFTInfoDO);
            if (entryMaterialPK > 0L) {
                qFilterList.add(new QFilter("mainmaterentry.material", "=", entryMaterialPK));
            }else{
                qFilterList.add(new QFilter("masterid", "is null", null));
            }
        } else if("entrywarehouse_ctrl".equalsIgnoreCase(srcDEPName) || "entryoutwarehouse_ctrl".equalsIgnoreCase(srcDEPName)) {
            // entrywarehouse_ctrl follows entrysupplyorg_ctrl and entryoutwarehouse_ctrl follows
            // entryoutorg_ctrl.
            String supplyorgCtrl = "entrysupplyorg_ctrl";

            if (StringUtils.equalsIgnoreCase(srcDEPName  , "entryoutwarehouse_ctrl")) {
                supplyorgCtrl = "entryoutorg_ctrl";
            }

            DynamicObject orgUnit = MMCUtils.getDataModelDynamicObjectData(this.getModel(), supplyorgCtrl);
            Long orgID = MMCUtils.getDynamicObjectPK(orgUnit);
            // A non-positive org key is normalised to 0; for example an empty org gives org.id =
            // 0.
            QFilter orgFilter = new QFilter("org.id", "=", orgID > 0L ? orgID : 0L);
            QFilter startstatusFilter = new QFilter("startstatus", "=", "B");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // Allowed warehouses come from im_warehousesetup rows for that org whose startstatus
            // is B and enable is 1. With no such rows, the id list is empty and the in condition
            // is still added.
            DynamicObjectCollection warehouseSetupRows = QueryServiceHelper.query("im_warehousesetup", "warehouse.id", new QFilter[]{orgFilter, startstatusFilter, enableFilter});
            List<Object> warehouseIds = new ArrayList<Object>(warehouseSetupRows.size());
            for (int i = 0; i < warehouseSetupRows.size(); i++){
                warehouseIds.add(warehouseSetupRows.get(i).get("warehouse.id"));
            }
            qFilterList.add(new QFilter("id","in",warehouseIds));
        } else if("workcenter".equalsIgnoreCase(srcDEPName)){
            // no additional filter for the work center
        } else if("workstation".equalsIgnoreCase(srcDEPName)){
            // The workstation list is tied to the workcenter on the same row; with no workcenter
            // the filter becomes workcenter = 0.
            DynamicObject workcenterObj = (dm.getValue("workcenter",rowIndex) == null)?null:(DynamicObject) dm.getValue("workcenter",rowIndex);
            Long workcenterId = 0L;
            if(workcenterObj != null){
                workcenterId = workcenterObj.getLong("id");
            }
            QFilter filter = new QFilter("workcenter","=",workcenterId);
            qFilterList.add(filter);
        }else if("chararuleno".equalsIgnoreCase(srcDEPName)) {
            // entryseq_rulctl holds the 1-based sequence of the main entry row, hence seq-1. Rules
            // already listed in that row's subentryentity are excluded, so one rule cannot be
            // chosen twice for the row.
            int seq = (int) this.getModel().getValue("entryseq_rulctl");
            DynamicObject dynamicObject = this.getModel().getEntryRowEntity("entry", seq-1);
            DynamicObjectCollection ruleCollection = dynamicObject.getDynamicObjectCollection("subentryentity");
            List<Long> ids = new ArrayList<>();
            for (DynamicObject ruleDynamicObject : ruleCollection) {
                ids.add(ruleDynamicObject.getLong("chararuleno.id"));
            }
            QFilter qFilter = new QFilter("id", "not in", ids);
            qFilterList.add(qFilter);
        }
        else if("type".equals(srcDEPName)){
            // Types are limited only when the form was opened with a bomExpandId custom parameter;
            // the allowed ids come from getTypeIds for the header material. Without that parameter
            // no type condition is added.
            Long bomExpandId = (Long) this.getView().getFormShowParameter().getCustomParam("bomExpandId");
            if (bomExpandId != null) {
                DynamicObject materialid = (DynamicObject) this.getModel().getValue("materialid");
                Set<Long> typeIds = this.getTypeIds(materialid);
                QFilter qFilter = new QFilter("id", "in",typeIds);
                qFilterList.add(qFilter);
            }

        }

        // Conditions are appended to the list's existing filters rather than replacing them, and
        // the show parameter is written back to the event only when at least one condition was
        // collected.
        if(!MMCUtils.isEmptyList(qFilterList)){
            lfp.getQFilters().addAll(qFilterList);
            if(lsp!=null) {
                lsp.setListFilterParameter(lfp);
            }
            event.setFormShowParameter(lsp);
        }
    }

    /**
     * Returns null when the header type is empty, which beforeF7Select treats as no extra
     * condition; otherwise the result depends solely on the type's purpose passed to getMatFilter.
     */
    public QFilter getMaterialFilter() {
        //-----------------------------装配表单和非装配表单使用不同的物料过滤条件-----------------------------
        IFormView view = this.getView();
        IDataModel dm = view.getModel();

        DynamicObject typeObj = (DynamicObject) dm.getValue("type");
        if (typeObj == null) {
            return null;//没有类型时不加过滤条件，查出所有
        }

        String purpose = typeObj.getString("purpose");
        return getMatFilter(purpose);
    }

    /**
     * Builds the co-product material filter from the header type's purpose. C requires
     * masterid.configproperties 2, A accepts an empty value or 1, and both require isjointproduct
     * true; any other purpose leaves the purpose filter null. A null type returns before the eco
     * exclusion is applied.
     */
    public QFilter getCopMaterialFilter() {
        IFormView view = this.getView();
        IDataModel dm = view.getModel();
        QFilter filter = null;

        DynamicObject typeObj = (DynamicObject) dm.getValue("type");
        if (typeObj == null) {
            return filter;//没有类型时不加过滤条件，查出所有
        }

        String purpose = typeObj.getString("purpose");
        if("C".equals(purpose)){
            filter = new QFilter("masterid.configproperties", "=", "2");
            filter.and(new QFilter("isjointproduct", "=", Boolean.TRUE));
        }else if("A".equals(purpose)){
            List<String> list = new ArrayList<String>(10);
            // The empty string is listed next to 1 so that materials with a blank configproperties
            // also match under purpose A.
            list.add("");
            list.add("1");
            filter = new QFilter("masterid.configproperties", "in", list);
            filter.and(new QFilter("isjointproduct", "=", Boolean.TRUE));
        }
        //工程变更物料清单,eco物料表单，联副产品不能选择分录中的物料
        if (isEcoBom()) {
            // Example: purpose A, isEcoBom() true and entry materials {5, 7} give configproperties
            // in ['', '1'], isjointproduct true, and masterid.id not in {5, 7}.
            Set<Long> materialIdSet = getEntryMaterialIdSet(dm);
            if (!materialIdSet.isEmpty()) {
                QFilter filterA = new QFilter("masterid.id", "not in", materialIdSet);
                // With no purpose filter, the exclusion becomes the whole filter; otherwise it is
                // joined to the purpose filter with and.
                if (filter == null) {
                    filter = filterA;
                } else {
                    filter.and(filterA);
                }
            }
        }


        return filter;
    }

    /**
     * Gathers material ids from two sources: rows of the current entry whose entrymode is A, and
     * every entry material stored on the pdm_mftbom record named by bomid. Duplicates collapse in
     * the set, and an empty result means there is nothing to exclude.
     */
    public Set<Long> getEntryMaterialIdSet(IDataModel dm){
        final Set<Long> materialMasterIdSet = new HashSet<>(16);

        //获取前分录中的物料的过滤条件
        DynamicObjectCollection coll = dm.getEntryEntity("entry");
        if (coll != null && !coll.isEmpty()){
            for (final DynamicObject entry : coll) {
                if("A".equals(entry.getString("entrymode"))) {
                    final DynamicObject material = entry.getDynamicObject("entrymaterialid");
                    if (material != null) {
                        materialMasterIdSet.add(material.getLong("id"));
                    }
                }
            }
        }

        //获取源单下分录的物料过滤条件
        String bomId = (String) dm.getValue("bomid");
        // bomid is parsed with Long.parseLong, so a non-empty value must be numeric text or the
        // parse throws NumberFormatException.
        if (bomId != null && !"".equals(bomId)){
            // The entry material column is aliased to entrymaterialid so the loop below can read
            // it by that key; the query returns one row per entry line of that record.
            coll = QueryServiceHelper.query("pdm_mftbom", "entry.entrymaterialid entrymaterialid", new QFilter[]{new QFilter("id", "=", Long.parseLong(bomId))});
            if (coll != null && !coll.isEmpty()){
                for (final DynamicObject entry : coll) {
                    materialMasterIdSet.add(entry.getLong("entrymaterialid"));
                }
            }
        }
        return materialMasterIdSet;

    }

    /**
     * Mirror of getEntryMaterialIdSet for the co-product entry: it collects rows whose
     * copentrymode is A plus the co-product materials of the record named by bomid.
     */
    public Set<Long> getCopEntryMaterialIdSet(IDataModel dm){
        final Set<Long> materialMasterIdSet = new HashSet<>(16);

        //获取前分录中的物料的过滤条件
        DynamicObjectCollection coll = dm.getEntryEntity("copentry");
        if (coll != null && !coll.isEmpty()){
            for (final DynamicObject entry : coll) {
                if("A".equals(entry.getString("copentrymode"))) {
                    final DynamicObject material = entry.getDynamicObject("copentrymaterialid");
                    if (material != null) {
                        materialMasterIdSet.add(material.getLong("id"));
                    }
                }
            }
        }

        //获取源单下分录的物料过滤条件
        String bomId = (String) dm.getValue("bomid");
        if (bomId != null && !"".equals(bomId)){
            // The co-product material column is given the alias entrymaterialid, which is the key
            // the loop reads, so both helpers read their query rows the same way.
            coll = QueryServiceHelper.query("pdm_mftbom", "copentry.copentrymaterialid entrymaterialid", new QFilter[]{new QFilter("id", "=", Long.parseLong(bomId))});
            if (coll != null && !coll.isEmpty()){
                for (final DynamicObject entry : coll) {
                    materialMasterIdSet.add(entry.getLong("entrymaterialid"));
                }
            }
        }
        return materialMasterIdSet;

    }

    /*
     * Backs a manufacturing BOM edit form. It builds material lookup filters from the selected BOM
     * type and opens an operation-picking dialog for either entry grid, then writes the chosen
     * operation back when the dialog closes. It also reacts to field edits by setting an
     * "isDataChange" page-cache flag, clearing dependent fields and refiltering entry rows by validity
     * date. The dialog round trip works like this: click strips "_ctrl" from the control key,
     * getParams queries released routes, and that key becomes the CloseCallBack action id that
     * closedCallBack later matches to pick which fields to fill.
     */
	/**
	 * Passes the current "type" value, which may be null, to MFTBomEditbusiness and returns
	 * whatever filter it builds.
	 */
	public QFilter getMaterialIdFilter() {
		IFormView view = this.getView();
		IDataModel dm = view.getModel();
		DynamicObject typeObj = (DynamicObject) dm.getValue("type");
		return MFTBomEditbusiness.getMaterialIdFilter(typeObj);
	}

	/**
	 * Returns null when no type is set. Purpose "A" allows configproperties "" or "1", and "C"
	 * also allows "2". Any other purpose adds no configuration restriction. For example, with
	 * purpose C and cop material ids {5,7}, the result is configproperties in ("","1","2") AND
	 * masterid.id not in (5,7).
	 */
	public QFilter getEntryMaterialFilter() {

		IFormView view = this.getView();
		IDataModel dm = view.getModel();
		QFilter filter = null;

		DynamicObject typeObj = (DynamicObject) dm.getValue("type");
		if (typeObj == null)
			return filter;

		String purpose = typeObj.getString("purpose");
		if ("A".equals(purpose)) {
			List<String> list = new ArrayList<>(10);
			list.add("");
			list.add("1");
			filter = new QFilter("masterid.configproperties", "in", list);
		} else if ("C".equals(purpose)) {
			List<String> list = new ArrayList<>(10);
			list.add("");
			list.add("1");
			list.add("2");
			filter = new QFilter("masterid.configproperties", "in", list);
		}

		// The cop exclusion is only reached when a type is present, because a null type returned
		// early. An empty id set leaves the purpose filter unchanged.
		if (this.isEcoBom()) {
			Set<Long> copMaterialIdSet = getCopEntryMaterialIdSet(dm);
			if (!copMaterialIdSet.isEmpty()) {
				QFilter filterA = new QFilter("masterid.id", "not in", copMaterialIdSet);
				if (filter == null)
					return filterA;
				else
					return filter.and(filterA);
			}
		}

		return filter;
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}

	@Override
	public void click(EventObject event) {
		super.click(event);
		if (event == null)
			return;

		IFormView fv = this.getView();
		if (fv == null)
			return;

		IDataModel dm = fv.getModel();
		if (dm == null)
			return;

		Object srcObj = event.getSource();
		// Sources that are not a Control give a null key, and the method returns at the empty-key
		// check.
		Control srcControl = srcObj instanceof Control ? (Control) srcObj : null;

		// The main entry row comes from the "entryseq_ctrl" field, not from grid focus. Only
		// values above 0 open the dialog.
		int entryRowIndex = MMCUtils.getDataModelIntegerData(dm, "entryseq_ctrl");
		// The "_ctrl" suffix is removed so the key matches the plain field name. For example,
		// "entryoperationnumber_ctrl" becomes "entryoperationnumber", which is reused as the
		// callback action id.
		String srcKey = srcControl == null ? null : srcControl.getKey().replace("_ctrl", "");

		if (MMCUtils.isEmptyString(srcKey))
			return;

		if ("entryoperationnumber".equalsIgnoreCase(srcKey) && entryRowIndex > 0) {//显示工序信息

			Map<String, Object> customParamsMap = getParams(fv, dm, entryRowIndex);
			if (customParamsMap == null)
				return;

			FormShowParameter operNumFSP = MMCUtils.createFormShowParameter("pdm_dataselect_operationw",
					ShowType.Modal, customParamsMap, new CloseCallBack(this, srcKey));
			if (operNumFSP == null)
				return;

			fv.showForm(operNumFSP);
		}
		
		// The cop grid uses the focused grid row instead. With no grid, no state or no focus,
		// rowIndex is -1 and nothing opens.
		if ("copentryoperationnum".equalsIgnoreCase(srcKey)) {//显示工序信息
			
			EntryGrid entryGrid = this.getControl("copentry");
			AbstractGrid.GridState   entryGS=entryGrid == null? null:entryGrid.getEntryState();
			
			int rowIndex=entryGS==null?-1:entryGS.getFocusRow();
			if(rowIndex<0)
				return;
			
			
			Map<String, Object> customParamsMap = getParams(fv, dm, rowIndex);
			if (customParamsMap == null)
				return;

			FormShowParameter operNumFSP = MMCUtils.createFormShowParameter("pdm_dataselect_operationw",
					ShowType.Modal, customParamsMap, new CloseCallBack(this, srcKey));
			if (operNumFSP == null)
				return;

			fv.showForm(operNumFSP);
		}
	}
	

	/**
	 * Needs the product material's master id to be a positive Long. Otherwise it shows a tip,
	 * moves focus to "material" and returns null, so callers open no dialog. It selects operations
	 * of routes with status 'C' and enable '1' for that material and create org, and turns each
	 * row into a map. The result holds "row" (the entry index) and "list" (those maps).
	 */
	public Map<String, Object> getParams(IFormView fv, IDataModel dm, int entryRowIndex) {
		DynamicObject mftInfoDO = MMCUtils.getDataModelDynamicObjectData(dm, "material");
		DynamicObject materialDO = MMCUtils.getDynamicObjectDynamicObjectData(mftInfoDO, "masterid");

		Object materialPKObj = materialDO == null ? null : materialDO.getPkValue();
		// A primary key that is not a Long counts as 0, which triggers the tip above.
		Long materialPK = materialPKObj instanceof Long ? (Long) materialPKObj : 0L;
		if (materialPK <= 0) {
			fv.showTipNotification(ResManager.loadKDString("请先设置BOM的“产品编码”。", "MFTBOMEdit_2",
					"mmc-fmm-formplugin"));
			BasedataEdit materialBE = fv.getControl("material");
			if (materialBE != null) {
				materialBE.setFocus(true);
			}
			return null;
		}

		DynamicObject versionDO = MMCUtils.getDataModelDynamicObjectData(dm, "version");
		Object versionPKObj = versionDO == null ? null : versionDO.getPkValue();
		Long versionPK = versionPKObj instanceof Long ? (Long) versionPKObj : 0L;

		Map<String, Object> customParamsMap = new HashMap<>(100);
		List<Map<String, Object>> dataList = new ArrayList<>(100);
		DynamicObject createorgDO = MMCUtils.getDataModelDynamicObjectData(dm, "createorg");
		Object createorgPKObj = createorgDO == null ? null : createorgDO.getPkValue();
		// A missing create org becomes 0, so the query then matches only routes whose FCREATEORGID
		// is 0.
		Long createorgPK = createorgPKObj instanceof Long ? (Long) createorgPKObj : 0L;
		StringBuilder sb = new StringBuilder();
		sb.append("Select \r\n");
		sb.append(" R.fid routeId \r\n");
		sb.append(",RO.FPARENTID FParentID \r\n");
		sb.append(",RO.FOperationID FOperationID \r\n");
		sb.append(",RO.FOperationNO FOperationNO \r\n");
		sb.append(",RO.foperationdesc Foperationdesc \r\n");
		sb.append(",RO.FWorkCenterID FWorkCenterID \r\n");
		sb.append("From T_PDM_ROUTE R \r\n");
		sb.append("Inner Join T_PDM_ROUTEOPERATION RO On RO.FID=R.FID \r\n");
		sb.append("Where \r\n");
		sb.append("1=1 \r\n");
		sb.append("And R.FStatus='C' \r\n");
		sb.append("And R.FEnable='1' \r\n");
		// Both ids are Long values appended straight into the SQL text, so only numbers reach the
		// statement.
		sb.append("And R.FMaterialID=").append(materialPK).append(" \r\n");
		sb.append("And R.FCREATEORGID =");
		sb.append(createorgPK);
		
		// Try-with-resources closes the DataSet even when reading a row throws.
		try (DataSet ds = DB.queryDataSet(this.getClass().getName(), MMCUtils.scmDBRoute, sb.toString(), new Object[0])) {
			Iterator dsIterator = ds.iterator();
			if (dsIterator == null) {
				return null;
			}

			while (dsIterator.hasNext()) {
				Object rowObject = dsIterator.next();

				// Elements that are not Row instances are skipped rather than failing the whole
				// list.
				Row row = rowObject instanceof Row ? (Row) rowObject : null;
				if (row == null)
					continue;

				String processseq = row.getString("FParentID");
				Long operationID = row.getLong("FOperationID");
				String operationNO = row.getString("FOperationNO");
				Long workCenterID = row.getLong("FWorkCenterID");
				String operationdesc = row.getString("Foperationdesc");
				String routeId = row.getString("routeId");
				Map<String, Object> dataMap = new HashMap<>(100);
				dataMap.put("processseq", processseq);
				dataMap.put("operation", operationID);
				dataMap.put("operationno", operationNO);
				dataMap.put("workcenter", workCenterID);
				dataMap.put("operationdesc", operationdesc);
				dataMap.put("route", routeId);
				dataList.add(dataMap);

			}
		}
		// The row index is sent to the dialog, and the cop branch of closedCallBack reads it back
		// from the returned map.
		customParamsMap.put("row", entryRowIndex);
		customParamsMap.put("list", dataList);
		return customParamsMap;
	}

	/**
	 * Routes the dialog result by action id. The main entry writes to the "_ctrl" fields, while
	 * the cop entry writes to the row the dialog returns.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);

		if (event == null)
			return;

		IFormView fv = this.getView();
		if (fv == null)
			return;

		IDataModel dm = fv.getModel();
		if (dm == null)
			return;

		String actID = event.getActionId();
		Object retDataObj = event.getReturnData();

		if (MMCUtils.isEmptyString(actID) || retDataObj == null)
			return;

		// Return data that is not a non-empty Map is ignored.
		Map returnDataMap = retDataObj instanceof Map ? (Map) retDataObj : null;
		if (MMCUtils.isEmptyMap(returnDataMap))
			return;

		if ("entryoperationnumber".equalsIgnoreCase(actID)) {
			String entryprocessseq = MMCUtils.getMapStringData(returnDataMap, "processseq");
			String entryOperNum = MMCUtils.getMapStringData(returnDataMap, "number");
			dm.setValue("entryprocessseq_ctrl", entryprocessseq);
			dm.setValue(actID + "_ctrl", entryOperNum);
			
		}
		
		if ("copentryoperationnum".equalsIgnoreCase(actID)) {
			
			String entryprocessseq = MMCUtils.getMapStringData(returnDataMap, "processseq");
			// The returned "row" is read as text and parsed, so it must be a decimal integer
			// string.
			int rowIndex=Integer.parseInt( MMCUtils.getMapStringData(returnDataMap, "row"));
			String operNum = MMCUtils.getMapStringData(returnDataMap, "number");
			dm.setValue("copentryprocessseq",entryprocessseq,rowIndex);
			dm.setValue("copentryoperationnum",operNum,rowIndex);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs event) {
		// The null check comes before super, so a null event never reaches the base class.
		if (event == null)
			return;

		super.propertyChanged(event);

		IDataEntityProperty dataEntityProperty = event.getProperty();
		String propertyName = dataEntityProperty == null ? null : dataEntityProperty.getName();

		if (MMCUtils.isEmptyString(propertyName))
			return;

		ChangeData[] changeDatas = event.getChangeSet();

		for (ChangeData changeData : changeDatas) {
			Object oldObject = changeData.getOldValue();
			Object newObject = changeData.getNewValue();
			// Values that compare equal as strings, ignoring case, are skipped. For example, "abc"
			// to "ABC" counts as no change. A change to or from null is always processed.
			if ((oldObject != null) && (newObject != null)
					&& oldObject.toString().equalsIgnoreCase(newObject.toString())) {
				continue;
			}
			// Any other property sets the dirty flag, except names containing "_ctrl", "_qty" or
			// "_set", "name" and "useorg". For example, "entry_qty" is exempt, but "entryqty" sets
			// the flag because it lacks the underscore.
			if ((propertyName != null) && (!propertyName.contains("_ctrl")) && (!propertyName.contains("_qty"))
					&& (!propertyName.contains("_set")) && (!propertyName.equalsIgnoreCase("name"))
					&& (!propertyName.equalsIgnoreCase("useorg"))) {
				getPageCache().put("isDataChange", "true");
			}
			// Each change that survives the equality check is passed to the two-argument overload,
			// whether or not the flag was set.
			propertyChanged(propertyName, changeData);
		}

		// Changing an entry's type clears that row's material fields, using each change's own row
		// index.
		if ("entrytype".equals(event.getProperty().getName())) {
			for (ChangeData changeData : changeDatas) {
				getModel().setValue("entrymaterial", null, changeData.getRowIndex());
				getModel().setValue("entrymaterialid", null, changeData.getRowIndex());
			}
		}

		// The "optioncontrol" combo becomes mandatory only when the new type's configtype is "A".
		// "wbs" is cleared on every type change, including a change to null.
		if ("type".equals(event.getProperty().getName())) {
			DynamicObject dataEntity = getModel().getDataEntity(true);
			DynamicObject type = dataEntity.getDynamicObject("type");
			if (null != type) {
				ComboEdit optionControlEdit = (ComboEdit) this.getView().getControl("optioncontrol");
				optionControlEdit.setMustInput("A".equals(type.getString("configtype")));
			}
			getModel().setValue("wbs", null);
		}

		ChangeData[] changeSet = event.getChangeSet();
		// An empty value or "A" hides the date and shows all rows. "D" sets the date to now and
		// filters by it. Any other value shows the date and filters by the stored date, or shows
		// all rows when no date is set.
		if ("querycondition".equals(propertyName)) {
			ChangeData changeData = changeSet[0];
			String newValue = (String) changeData.getNewValue();
			if ("".equals(newValue) || "A".equals(newValue)) {// 查询条件
				this.getView().setVisible(false, "querydate");
				filterEntity(new Date(), true);
			} else if ("D".equals(newValue)) {// 查询条件
				this.getView().setVisible(true, "querydate");
				Date curDate = new Date();
				getModel().setValue("querydate", curDate);
				filterEntity(curDate, false);

			} else {
				this.getView().setVisible(true, "querydate");
				Date querydate = (Date) getModel().getValue("querydate");// 查询日期
				if (querydate != null) {
					filterEntity(querydate, false);
				} else {
					filterEntity(querydate, true);
				}
			}
		}

		// Clearing the query date puts the old value back instead of filtering. A non-null date
		// refilters the rows.
		if ("querydate".equals(propertyName)) {
			ChangeData changeData = changeSet[0];
			Date newDate = (Date) changeData.getNewValue();
			if (newDate == null) {
				getModel().setValue("querydate", changeData.getOldValue());
			} else {
				filterEntity(newDate, false);
			}

		}

		if ("entrymaterial".equals(propertyName)) {
			Object value = getModel().getValue("entrymaterial");
			if (null == value) {
				getModel().setValue("entryunit", null);
			}
		}

	}

	/**
	 * Does nothing for an eco BOM or an unsaved record (pk 0), because rows are reloaded from the
	 * saved "pdm_mftbom". The kept rows replace the on-screen collection once every row has passed
	 * the date check. With isAll false, a row is kept when the date is on or after its valid date
	 * and before its invalid date.
	 */
	private void filterEntity(Date newDate, Boolean isAll) {

		if (this.isEcoBom())
			return;


		Long pkValue = (Long) getModel().getDataEntity().getPkValue();
		if (pkValue == 0) {
			return;
		}
		DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entry");
		List<DynamicObject> keptRows = new ArrayList<>();

		DynamicObject bom = BusinessDataServiceHelper.loadSingle(pkValue, "pdm_mftbom");
		DynamicObjectCollection dynamicObjectCollection = bom.getDynamicObjectCollection("entry");
		for (DynamicObject entryObj : dynamicObjectCollection) {
			if (!isAll) {
				Date entryvaliddate = entryObj.getDate("entryvaliddate");
				Date entryinvaliddate = entryObj.getDate("entryinvaliddate");
				// If any row lacks either date, a tip is shown and the method returns, leaving the
				// on-screen rows as they were.
				if (entryvaliddate == null || entryinvaliddate == null || newDate == null) {
					this.getView().showTipNotification(ResManager.loadKDString("组件生失效时间有误。", "MFTBOMEdit_15",
							"mmc-fmm-formplugin"));
					return;
				}
				if (!newDate.before(entryvaliddate) && newDate.before(entryinvaliddate)) {
					keptRows.add(entryObj);
				}
			} else {
				keptRows.add(entryObj);
			}
		}
		entryCol.clear();
		entryCol.addAll(keptRows);
		// The model cache is updated before the grid is redrawn. The has-entry flag is then
		// recomputed from the filtered rows.
		this.getModel().updateEntryCache(entryCol);
		this.getView().updateView("entry");
		MFTBomEditbusiness.setHasEntryBom(this.getModel());

	}

	public DynamicObject getDynamicObject() {
		return this.getModel().getDataEntity(true);
	}

	/**
	 * Loads the type's current status and enable from "mpdm_bomtype" rather than trusting the
	 * copied value. A type that is not status "C" with enable "1" is cleared before the material
	 * fields are set up.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// 校正类型的状态和三态字段值
		DynamicObject type = MMCUtils.getDataModelDynamicObjectData(getModel(), "type");
		if (type != null) {
			QFilter qFilter = new QFilter("id", "=", type.getPkValue());
			type = BusinessDataServiceHelper.loadSingle("mpdm_bomtype", "status,enable",new QFilter[] { qFilter });
			String status = MMCUtils.getDynamicObjectStringData(type, "status");
			String enable = MMCUtils.getDynamicObjectStringData(type, "enable");
			if (!"C".equalsIgnoreCase(status) || !"1".equalsIgnoreCase(enable)) {
				getModel().setValue("type", null);
			}
		}
		// 设置物料三态控制
		setMaterialEnable();

		if (isSourceBomTree())
			setTreeDefaultMatInfo();
		Object materialId = getModel().getValue("materialid");
		setShowOptionCtl(materialId);
		setOptionCtlDefualtVal(materialId);
	}

	/**
	 * With no type, both material fields are disabled and the id, name and model columns are
	 * hidden. With a type, the fields are only re-enabled (not on a form opened from the BOM tree,
	 * whose product stays locked), and this method does not show the hidden columns again.
	 */
	private void setMaterialEnable() {
		// 校正类型
		DynamicObject type = MMCUtils.getDataModelDynamicObjectData(getModel(), "type");
		if (type == null) {
			this.getView().setEnable(false, "materialid");
			this.getView().setEnable(false, "material");
			getView().setVisible(false, "materialid");
			getView().setVisible(false, "materialidname");
			getView().setVisible(false, "materialidmodel");
			getView().setVisible(false, "entrymaterialid");
			getView().setVisible(false, "entrymatidname");
			getView().setVisible(false, "entrymatidmodel");
		} else if (!isSourceBomTree()) {
			this.getView().setEnable(true, "materialid");
			this.getView().setEnable(true, "material");
		}
	}

	/**
	 * Returns false only when both values are DynamicObjects with the same purpose and configtype,
	 * ignoring case. A null on either side counts as a full change.
	 */
	private boolean checkTypeAllChange(Object oldtypeObj, Object newtypeObj) {
		DynamicObject bomTypeObjnew = null;
		DynamicObject bomTypeObjold = null;

		if (newtypeObj instanceof DynamicObject)
			bomTypeObjnew = (DynamicObject) newtypeObj;
		if (oldtypeObj instanceof DynamicObject)
			bomTypeObjold = (DynamicObject) oldtypeObj;

		if (bomTypeObjnew != null && bomTypeObjold != null) {
			String newpurpose = bomTypeObjnew.getString("purpose");
			String newconfigtype = bomTypeObjnew.getString("configtype");
			String oldpurpose = bomTypeObjold.getString("purpose");
			String oldconfigtype = bomTypeObjold.getString("configtype");

			if (newpurpose.equalsIgnoreCase(oldpurpose) && newconfigtype.equalsIgnoreCase(oldconfigtype))
				return false;

		}
		return true;
	}

	/**
	 * Copies the type's version rule onto the BOM. It then clears the business-changed flag on
	 * "bomversionrule_id", so this copy is not treated as a user edit.
	 */
	private void setVerRule() {
		DynamicObject typeObj = getModel().getValue("type") == null ? null : (DynamicObject) getModel().getValue("type");
		if (typeObj == null)
			return;

		// 版本生成规则反写
		DynamicObject verRule = typeObj.getDynamicObject("versionrule");
		getModel().setValue("bomversionrule", verRule);
		getModel().getDataEntity().getDataEntityState()
				.setBizChanged(getModel().getDataEntityType().getProperty("bomversionrule_id").getOrdinal(), false);
	}

	/**
	 * Runs a parameterized query on the basedata route matching FBASEDATAID against the argument.
	 * It reads only the first row: fid becomes the id and FCTRLVIEW becomes the name. It returns
	 * null when no row matches.
	 */
	private CommonObject getBaseDateViewID(String baseDataId) {
		String sql = "select a.fid,a.FCTRLVIEW from t_bd_basedataview a  where a.FBASEDATAID=? ";
		String[] params = { baseDataId };
		return DB.query(DBRoute.basedata, sql, params, new ResultSetHandler<CommonObject>() {
			@Override
			public CommonObject handle(ResultSet rs) throws SQLException {
				CommonObject cObject = null;
				if (rs.next()) {
					cObject = new CommonObject();
					cObject.setId(rs.getString("fid"));
					cObject.setName(rs.getString("FCTRLVIEW"));
				}
				return cObject;
			}
		});
	}

    /*
     * Reacts to edits on a manufacturing bill-of-materials form. propertyChanged receives a field key
     * and either a ChangeData or a bare value, turns the new value into several typed views, then
     * branches on the lower-cased key. Header keys (material, materialid, type) fill derived header
     * fields, reset dependent data and may ask the user to confirm a type switch. Row keys fill a
     * component row from its material, plan, warehouse and BOM-version data. Keys containing _ctrl
     * drive a single-row edit panel, and their values are copied into the entry row chosen by
     * entryseq_ctrl once the switch ends.
     */
	/**
	 * Runs for every field change. It returns quietly when the name is empty or when the view,
	 * model or page cache is missing. Row branches take their row from the ChangeData's rowIndex,
	 * while the _ctrl panel branches and the final copy-back use entryRowIndex, which comes from
	 * entryseq_ctrl. A branch that returns early also skips that copy-back.
	 */
	protected void propertyChanged(String propertyName, Object propertyValue) {
		if(MMCUtils.isEmptyString(propertyName)){
			return;
		}
		IFormView fv = this.getView();
		if(fv == null){
			return;
		}
		IDataModel dm = fv.getModel();
		if(dm == null){
			return;
		}
		IPageCache pc = this.getPageCache();
		if(pc == null){
			return;
		}
		// entryseq_ctrl holds the 1-based sequence of the row shown in the edit panel. For
		// example, 3 gives row index 2, while 0 or a negative value gives -1, and -1 turns off the
		// copy-back at the end of the method.
		int entrySeq = MMCUtils.getDataModelIntegerData(dm, "entryseq_ctrl");
		int entryRowIndex = entrySeq < 1 ? -1: (entrySeq - 1);
		StringBuilder sb = new StringBuilder();
		// When no ChangeData is passed, the raw argument itself becomes the new value, and the row
		// index, data entity and old value stay at -1 or null.
		ChangeData propertyValueCD = (propertyValue instanceof ChangeData) ? (ChangeData)propertyValue : null;
		int rowIndex = propertyValueCD != null ? propertyValueCD.getRowIndex() : -1;
		DynamicObject propertyValueCDDE = propertyValueCD == null ? null : propertyValueCD.getDataEntity();
		Object propertyOldValueObj = propertyValueCD == null ? null : propertyValueCD.getOldValue();
		DynamicObject propertyOldValueDO = (propertyOldValueObj instanceof DynamicObject) ? (DynamicObject)propertyOldValueObj : null;
		Object propertyOldValuePKObj = propertyOldValueDO == null ? null : propertyOldValueDO.getPkValue();
		Object propertyValueObj = propertyValueCD == null ? propertyValue : propertyValueCD.getNewValue();
		// These typed views fall back to FALSE, 0 and ZERO when the value has another type. A null
		// or mismatched value therefore reads as false in the boolean branches below.
		Boolean propertyValueBoolean 				= (propertyValueObj instanceof Boolean ) 				? (Boolean)propertyValueObj 			: Boolean.FALSE;
		Integer propertyValueInteger 				= (propertyValueObj instanceof Integer ) 				? (Integer)propertyValueObj 			: 0;
    	BigDecimal propertyValueBigDecimal 			= (propertyValueObj instanceof BigDecimal ) 			? (BigDecimal)propertyValueObj 			: BigDecimal.ZERO;
    	DynamicObject propertyValueDO 				= (propertyValueObj instanceof DynamicObject ) 			? (DynamicObject)propertyValueObj 		: null; 
    	Object propertyValuePKObj 					= propertyValueDO == null ? null : propertyValueDO.getPkValue();
    	// propertyValuePK starts at -1 and is replaced only when the referenced object's primary
    	// key prints as digits alone. For example, key 1234 gives 1234. Branches test > 0 to mean
    	// that a reference is chosen.
    	Long propertyValuePK 						= -1L;
    	if(propertyValuePKObj == null) {
    		propertyValuePK = -1L;
    	}else if(Pattern.matches("^[0-9]*$", propertyValuePKObj.toString())) {
    		propertyValuePK 					= Long.parseLong(propertyValuePKObj.toString());
    	}
    	String propertyValueStr 					= (propertyValueObj == null) ? null 	: propertyValueObj.toString();
    	Date propertyValueDate 						= (propertyValueObj instanceof Date ) 					? (Date)propertyValueObj 				: null;
    	LocaleDynamicObjectCollection propertyValueLDOC = (propertyValueObj instanceof LocaleDynamicObjectCollection) 
    													? (LocaleDynamicObjectCollection)propertyValueObj : null;
    	IDataEntityProperty  propertyValueLocaleDEP = (propertyValueLDOC == null ? null : propertyValueLDOC.getLocaleIdProperty());
    	String propertyValueLocaleDEPName 			= (propertyValueLocaleDEP == null ? null : propertyValueLocaleDEP.getName());
    	int propertyValueLDOCSize 					= (propertyValueLDOC == null ? 0 : propertyValueLDOC.size());
    							LocaleString 	clientLocaleName = new LocaleString();
		EntryGrid entryGrid = this.getControl("entry");
		EntryGrid copEntryGrid = this.getControl("copentry");
		SubEntryGrid qtyEntryEG = this.getControl("qtyentry");
		SubEntryGrid setupEntryEG = this.getControl("setupentry");
		// 字段标识不区分大小写
		switch(propertyName.toLowerCase(Locale.ROOT)){
		//物料修改事件
		case "material":
			{
				//根据物料带出信息
				DynamicObject mftInfoMasterDO = MMCUtils.getDynamicObjectDynamicObjectData(propertyValueDO, "masterid");
				Object materialDOPKObj = mftInfoMasterDO == null ? null : mftInfoMasterDO.getPkValue();
				Long materialDOPK;
				if(materialDOPKObj == null) {
					materialDOPK = 0L;
				}else {
					materialDOPK = Long.parseLong(materialDOPKObj.toString());
				}
				DynamicObject bom = dm.getDataEntity();
				//用户从物料选择下拉框选择物料后，带出物料的基本属性值。
				DynamicObject createorgDO = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
				Long orgpk = 0L;
				if(createorgDO != null) {
					orgpk = Long.parseLong(createorgDO.getPkValue().toString());
				}
				// materialid is written between beginInit and endInit. A non-positive id clears it
				// instead of storing 0.
				dm.beginInit();
				//物料
				if(materialDOPK > 0) {
					dm.setValue("materialid", materialDOPK);
				}else {
					dm.setValue("materialid", null);
				}
				dm.endInit();
				// Because the init-mode write above is not a normal edit, the dependent unit
				// display is refreshed explicitly.
				this.getView().updateView("materialbaseunit");
				// 成品率
				BigDecimal yield = BigDecimal.ONE;
				if(materialDOPK > 0 && orgpk > 0) {
					String selectFields = "masterid,yield";
					QFilter qFilters[] = new QFilter[] { 
							new QFilter("masterid", "=", materialDOPK), 
							new QFilter("createorg", "=", orgpk) 
							};
					DynamicObject materialplanDO = MaterialPlanQueryHelper.getSingleDataCacheByQFilter(qFilters);
					if(materialplanDO != null) {
						if(materialplanDO.getBigDecimal("yield") != null) {
							yield = materialplanDO.getBigDecimal("yield");
						}
					}
				}
				dm.setValue("yieldrate", yield);
				// 基本单位，带出物料masterid中的基本单位
				DynamicObject baseunitDO = mftInfoMasterDO == null ? null : MMCUtils.getDynamicObjectDynamicObjectData(mftInfoMasterDO, "baseunit");
				Object baseunitDOObj = (baseunitDO == null ? null : baseunitDO.getPkValue());
				Long baseunitDOObjPK;
				if(baseunitDOObj == null) {
					baseunitDOObjPK = 0L;
				}else {
					baseunitDOObjPK = Long.parseLong(baseunitDOObj.toString());
				}
				dm.setValue("qtybaseunit",baseunitDOObjPK );
				
				//设置字段是否必录
				MFTSuperBomEditBusiness.fieldMustInput(fv,dm);	
				updateChildPage(FLEX_ENTRYCONTROL,false);
				break;
			}
		case "materialid":
			{
				//产品清单界面的物料字段改变后，物料相关的信息变化
				DynamicObject createOrgObj = (DynamicObject) dm.getValue("createorg");
				DynamicObject matObj = (DynamicObject) dm.getValue("materialid");
				MFTBomEditbusiness.setMaterialInfoByMaterial(dm, createOrgObj, matObj);
				dm.setValue("version", null);
				setShowOptionCtl(matObj);   //设置显示的控制选项
				setOptionCtlDefualtVal(matObj);  //设置控制选项默认值
				setEntryOpt(matObj);
				
				//清除复制信息分录
				this.getModel().deleteEntryData("copentry");
				this.getView().updateView("copentry");
				break;
			}
		case "type":
			{
				//设置BOM类型变更后的信息
				setMaterialEnable();
				DynamicObject typeObj = (DynamicObject) dm.getValue("type");
				if(typeObj == null){
				  return;
				}
				// The old type id stays -1 when the change carried no previous type.
				long oldTypeId = -1;
				//变更前的信息
				Object  orderVal = propertyValueCD == null ? null : propertyValueCD.getOldValue();   
				if(orderVal != null) {
					DynamicObject bomTypeObj = (DynamicObject) orderVal;
					oldTypeId = bomTypeObj.getLong("id");
				}
	    		// The branch stops here only for the pdm_ecobom entity, and only when the type id
	    		// did not change or there was no old type. Other entities continue with the same
	    		// or a first-time type.
	    		if(typeObj.getLong("id") == oldTypeId || oldTypeId == -1){
	    			if(this.getModel().getDataEntityType().getName().equals("pdm_ecobom")) {
			    		return;
			    	}
				}
				//变更后信息
				Object newVal =  propertyValueCD == null ? null : propertyValueCD.getNewValue();
				long newTypeId = -1;
				if(newVal != null) {
					DynamicObject bomTypeObj = (DynamicObject) newVal;
					newTypeId = bomTypeObj.getLong("id");
				}
				// The JSON becomes the confirm callback id, so the answer handler gets the key
				// typeChange together with the old and new type ids (-1 when absent).
				JSONObject json = new JSONObject();
	    		json.put("callBackId", "typeChange");
	    		json.put("olderVal", oldTypeId);
	    		json.put("newVal", newTypeId);
				//来源为BOM树时确认切换
				if(isSourceBomTree()) {
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(json.toJSONString(),this);
					this.getView().showConfirm(ResManager.loadKDString("BOM类型切换，将清空单据信息, 是否确认切换。", "MFTBOMEdit_16", "mmc-fmm-formplugin"), 
							MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
				}else if(isEcoBom()) {
					setTypeChangeValue(typeObj.getLong("id"));
				}else if(checkTypeAllChange(orderVal,newVal)) {
					ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(json.toJSONString(),this);
					this.getView().showConfirm(ResManager.loadKDString("BOM类型切换，将清空单据信息, 是否确认切换。", "MFTBOMEdit_16", "mmc-fmm-formplugin"), 
							MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
				}else {
					//清空复制信息分录并设置版本规则
					MFTBomEditbusiness.DeleteCOPENTRY(this.getModel());
					setVerRule();
				}
				// These calls always apply the new type's field layout, entry type and entry
				// material input state, whichever path was taken above.
				setTypeLayout(typeObj, fv, dm);
				
				break;
			}
		case "entrytype":
			{
				//分录类型改变后，设置分录字段的录入控制
				DynamicObject typeObj = (DynamicObject) dm.getValue("type");
				if(typeObj == null){
				  return;
				}
				String purpose = typeObj.getString("purpose");
				DynamicObject entryObj = dm.getEntryRowEntity("entry", rowIndex);
				MFTBomEditbusiness.setEntryFieldInput(entryObj,purpose,fv,dm,true,rowIndex);
				dm.setValue("configproperties", "", rowIndex);
				break;
			}
		case "entrymaterialid":
			{
				//清单界面的行组件改变后，行组件关联的相关信息根据组件的物料带出
				DynamicObject createOrgObj = (DynamicObject) dm.getValue("createorg");
				MFTBomEditbusiness.setEntryMaterialInfoByMaterial(dm, createOrgObj, propertyValueCD, rowIndex, fv);
				//设置行组件的选项
				setEntryRowOpt(propertyValueCD,rowIndex);
				dm.setValue("entryversion", null, rowIndex);

				break;
			}
		case "featuretype":{
			// The same row gets default values based on the new feature type.
			MFTBomEditbusiness.setDefaultValueByFeatureType(dm, propertyValueCD, rowIndex);
			break;
		}
		case "entrymaterial":
			{
				// Without a row index nothing in this branch applies. A chosen material enables
				// the jump-level flag. Clearing the material forces the flag to false and locks
				// it.
				if(rowIndex < 0){
				  return;
				}
				if(propertyValuePK <= 0){
					dm.setValue("entryisjumplevel", false, rowIndex);
					fv.setEnable(false, rowIndex, "entryisjumplevel");
				}else {
					fv.setEnable(true, rowIndex, "entryisjumplevel");
				}
				
				//是否散料
				Boolean entryIsBulkMaterial = MMCUtils.getDynamicObjectBooleanData(propertyValueDO, "isbulkmaterial");
				dm.setValue("entryisbulkmaterial", entryIsBulkMaterial, rowIndex);
				//是否反冲
				String entryIsBackFlush = MMCUtils.getDynamicObjectStringData(propertyValueDO, "isbackflush");
				dm.setValue("entryisbackflush", entryIsBackFlush, rowIndex);
				//发放方式
				String entryIssueMode = MMCUtils.getDynamicObjectStringData(propertyValueDO, "issuemode");
				dm.setValue("entryissuemode", entryIssueMode, rowIndex);
				
				//供应组织 供应仓库 供应仓位
				String entryOwnerType = MMCUtils.getDataModelStringData(dm,"entryownertype",rowIndex);
				if(entryOwnerType == null ) {
					entryOwnerType = MFTBOMEntryOwnerTypeEnum.ORG.getValue();
				}
				// newMaterialInfo starts as the selected object and is replaced by the cached
				// record loaded by id. Warehouse and location are read from that record, while
				// supply org, flags and out-storage org come from the selected object.
				DynamicObject newMaterialInfo = propertyValueDO;
				if(propertyValuePK > 0) {
					newMaterialInfo = MaterialMftQueryHelper.getDataCacheByID(propertyValuePK);
				}
				if(propertyValuePK > 0 && StringUtils.equalsIgnoreCase(entryOwnerType, MFTBOMEntryOwnerTypeEnum.ORG.getValue())) {
					DynamicObject entrySupplyOrg = MMCUtils.getDynamicObjectDynamicObjectData(propertyValueDO, "supplyorgunitid");
					Object entrySupplyOrgPKObject = entrySupplyOrg == null ? null : entrySupplyOrg.getPkValue();
					// A missing or non-Long key maps to 0, and 0 or below is written as null, so a
					// blank reference never stores 0.
					Long entrySupplyOrgPK = (Long)(entrySupplyOrgPKObject instanceof Long ? entrySupplyOrgPKObject : 0L);
					dm.setValue("entrysupplyorg", entrySupplyOrgPK <= 0L ? null : entrySupplyOrgPK, rowIndex);
					
					DynamicObject entrywarehouse = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "warehouse");
					Object entrywarehousePKObject = entrywarehouse == null ? null : entrywarehouse.getPkValue();
					Long entrywarehousePK = (Long)(entrywarehousePKObject instanceof Long ? entrywarehousePKObject : 0L);
					dm.setValue("entrywarehouse", entrywarehousePK <= 0L ? null : entrywarehousePK, rowIndex);
					// The warehouse is reloaded from cache by id so its isopenlocation flag can be
					// read. The material's location is copied only when that flag is set,
					// otherwise the row location is cleared.
					if(entrywarehousePK > 0) {
						entrywarehouse = WarehouseQueryHelper.getDataCacheByID(entrywarehousePK);
					}
					boolean isUseLocal = MMCUtils.getDynamicObjectBooleanData(entrywarehouse, "isopenlocation");
					if(isUseLocal ) {
						DynamicObject entryLocation = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "location");
						Object entryLocaltionPKObject = entryLocation == null ? null : entryLocation.getPkValue();
						Long entryLocaltionPK = (Long)(entryLocaltionPKObject instanceof Long ? entryLocaltionPKObject : 0L);
						dm.setValue("entrylocation", entryLocaltionPK <= 0L ? null : entryLocaltionPK, rowIndex);
					}else {
						dm.setValue("entrylocation",  null, rowIndex);
					}
				}else {
					dm.setValue("entrysupplyorg",  null, rowIndex);
					dm.setValue("entrywarehouse",  null, rowIndex);
					dm.setValue("entrylocation",  null, rowIndex);
				}
				
				//委外是否备料
				Boolean entryIsStockAlloc = MMCUtils.getDynamicObjectBooleanData(propertyValueDO, "isstockallot");
				dm.setValue("entryisstockalloc", entryIsStockAlloc, rowIndex);
				//是否关键件
				Boolean entryIsKey = MMCUtils.getDynamicObjectBooleanData(propertyValueDO, "iskeypart");
				dm.setValue("entryiskey", entryIsKey, rowIndex);
				
				//取值自物料
				DynamicObject entryOutOrg = MMCUtils.getDynamicObjectDynamicObjectData(propertyValueDO, "outstorageunit");
				Object entryOutOrgPKObject = entryOutOrg == null ? null : entryOutOrg.getPkValue();
				Long entryOutOrgPK = (Long)(entryOutOrgPKObject instanceof Long ? entryOutOrgPKObject : 0L);
				dm.setValue("entryoutorg", entryOutOrgPK <= 0L ? null : entryOutOrgPK, rowIndex);
				
				DynamicObject entryOutWarehouse = MMCUtils.getDynamicObjectDynamicObjectData(propertyValueDO, "outwarehouse");
				Object entryOutWarehousePKObject = entryOutWarehouse == null ? null : entryOutWarehouse.getPkValue();
				Long entryOutWarehousePK = (Long)(entryOutWarehousePKObject instanceof Long ? entryOutWarehousePKObject : 0L);
				dm.setValue("entryoutwarehouse", entryOutWarehousePK <= 0L ? null : entryOutWarehousePK, rowIndex);
				if(entryOutWarehousePK > 0) {
					entryOutWarehouse = WarehouseQueryHelper.getDataCacheByID(entryOutWarehousePK);
				}
				// The out location is taken only when the out warehouse, reloaded by id, uses
				// locations. Otherwise it is cleared. When no out warehouse is set, the flag reads
				// false and the location is cleared.
				boolean isUseLocal = MMCUtils.getDynamicObjectBooleanData(entryOutWarehouse, "isopenlocation");
				if(isUseLocal ) {
					DynamicObject entryOutLocation = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "outwarelocation");
					Object entryOutLocationPKObject = entryOutLocation == null ? null : entryOutLocation.getPkValue();
					Long entryOuLocationPK = (Long)(entryOutLocationPKObject instanceof Long ? entryOutLocationPKObject : 0L);
					dm.setValue("entryoutlocation", entryOuLocationPK <= 0L ? null : entryOuLocationPK, rowIndex);
				}else {
					dm.setValue("entryoutlocation",  null, rowIndex);
				}
				//当前物料基本信息
				DynamicObject entryMFTInfoMasterDO = MMCUtils.getDynamicObjectDynamicObjectData(propertyValueDO, "masterid");
				Object entryMaterialDOPKObj = entryMFTInfoMasterDO == null ? null : entryMFTInfoMasterDO.getPkValue();
				Long entryMaterialDOPK;
				if(entryMaterialDOPKObj == null) {
					entryMaterialDOPK = 0L;
				}else {
					entryMaterialDOPK = Long.parseLong(entryMaterialDOPKObj.toString());
				}
				Long orgpk = this.getCreateOrgId();
				//物料属性
				String entryMaterialAttr = MMCUtils.getDynamicObjectStringData(propertyValueDO, "materialattr", "");
				//物料是否启用物料版本
				DynamicObject type = MMCUtils.getDataModelDynamicObjectData(dm, "type");
				// The BOM version is looked up by creation org, master id and the type's version
				// rule when the helper says that this component uses versions for the header type.
				// It is written only when the lookup finds a non-null, non-zero id, so otherwise
				// the current entryversion stays.
				if(MFTBomEditbusiness.isEntryMaterialVersion(propertyValueDO, type, false)) {
					Long bomversionId = BomVersionQueryHelper.getBomVersionByMaterial(orgpk,entryMaterialDOPK, this.getBomTypeRuleId());
					if(bomversionId != null && bomversionId != 0) {
						dm.setValue("entryversion",bomversionId,rowIndex);
					}	
				}
				// 损耗率
				BigDecimal wastagerate = new BigDecimal("0");
				if(entryMaterialDOPK > 0 && orgpk > 0) {
					//根据主物料和创建组织获取物料计划信息
					QFilter qFilters[] = new QFilter[] { 
							new QFilter("masterid", "=", entryMaterialDOPK),
							BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", orgpk)
					};
					DynamicObject materialplanDO = MaterialPlanQueryHelper.getSingleDataCacheByQFilter(qFilters);
					if(materialplanDO != null) {
						if(materialplanDO.getBigDecimal("wastagerate") != null) {
							wastagerate = materialplanDO.getBigDecimal("wastagerate");
						}
					}
				}
				//物料损耗率
				dm.setValue("entryscraprate", wastagerate, rowIndex);
				
				//当前物料的编号
				String masterNumber = entryMFTInfoMasterDO == null ? null : entryMFTInfoMasterDO.getString("number");
				dm.setValue("entrynumber", masterNumber, rowIndex);
				
				//当类型是物料时，物料属性默认改变
				String entryType = MMCUtils.getDataModelStringData(dm, "entrytype",rowIndex);
				if(MFTBOMEntryTypeEnum.STORAGE.getValue().equalsIgnoreCase(entryType)) {
					dm.setValue("entrymaterialattr", entryMaterialAttr,rowIndex);
					if(MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(entryMaterialAttr) && !MFTBomEditbusiness.isConfigType(dm)) {
					    
						dm.setValue("entryisjumplevel", true, rowIndex);
					}else {
						dm.setValue("entryisjumplevel", false, rowIndex);
					}
				}else {
					dm.setValue("entrymaterialattr", "" ,rowIndex);
				}
				
				//清单 组件对替换方案的改变
				DynamicObject entryReplacePlanDO = MMCUtils.getDataModelDynamicObjectData(dm, "entryreplaceplan",rowIndex);
				Object entryReplacePlanPKObj = entryReplacePlanDO == null ? null : entryReplacePlanDO.getPkValue();
				Long entryReplacePlanPK;
				if(entryReplacePlanPKObj == null) {
					entryReplacePlanPK = 0L;
				}else {
					entryReplacePlanPK = Long.parseLong(entryReplacePlanPKObj.toString());
				}
				// The row's entrymaterialid gets the master id in init mode, and a zero id clears
				// it. The dependent cells are redrawn after that.
				dm.beginInit();
				if(entryMaterialDOPK > 0) {
					dm.setValue("entrymaterialid", entryMaterialDOPK, rowIndex);
				}else {
					dm.setValue("entrymaterialid", null, rowIndex);
				}
				dm.endInit();
				// The configured-code field's edit state is set for this row before the views are
				// updated.
				setConfigCodeEnble(fv, dm, rowIndex, "entryconfiguredcode");
				//更新值
				this.getView().updateView("entrymaterialid",rowIndex);
				this.getView().updateView("entryauxproperty",rowIndex);
				updateChildPage(null,false);
				break;
			}
		case "entrymaterialattr":    //分录物料属性改变后，设置是否跳层
			{
				// Jump-level rules by new attribute. An empty attribute clears and locks the flag.
				// FABRICATEDPART or EXTERNALPROCESSINPART unlock it and keep its value.
				// PURCHASEDPART forces false and locks it. PHANTOMPART forces true and locks it.
				// Any other attribute changes nothing.
				if(rowIndex < 0){
				  return;
				}
				DynamicObject entryMFTInfoDO = MMCUtils.getDataModelDynamicObjectData(dm, "entrymaterial");
				DynamicObject entryMFTInfoMasterDO = MMCUtils.getDynamicObjectDynamicObjectData(entryMFTInfoDO, "masterid");
				String entryMFTInfoMasterIDStr = MMCUtils.getDynamicObjectStringData(entryMFTInfoMasterDO, "masterid");
				Long entryMFTInfoMasterID = MMCUtils.isEmptyString(entryMFTInfoMasterIDStr) ? 0L : Long.parseLong(entryMFTInfoMasterIDStr);
				DynamicObject entryMaterialDO = entryMFTInfoMasterID <= 0 ? null : MaterialQueryHelper.getDataCacheByID(entryMFTInfoMasterID);
				Boolean isEnableMaterialVersion = MMCUtils.getDynamicObjectBooleanData(entryMaterialDO, "isenablematerialversion");
				if(MMCUtils.isEmptyString(propertyValueStr)) {
					dm.setValue("entryisjumplevel", false, rowIndex);
					fv.setEnable(false, rowIndex, "entryisjumplevel");
				}else if(MaterialAttrEnum.FABRICATEDPART.getValue().equalsIgnoreCase(propertyValueStr) || MaterialAttrEnum.EXTERNALPROCESSINPART.getValue().equalsIgnoreCase(propertyValueStr)) {
					fv.setEnable(true, rowIndex, "entryisjumplevel");
				}else if(MaterialAttrEnum.PURCHASEDPART.getValue().equalsIgnoreCase(propertyValueStr)) {
					dm.setValue("entryisjumplevel", false, rowIndex);
					fv.setEnable(false, rowIndex, "entryisjumplevel");
				}else if(MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(propertyValueStr)) {
					dm.setValue("entryisjumplevel", true, rowIndex);
					fv.setEnable(false, rowIndex, "entryisjumplevel");
				}
		
				//更新分录界面控件
				updateChildPage(null,false);
				break;
			}
		case "entryqtytype":
		{
			if(rowIndex < 0){
			  return;
			}
			String entryMaterialAttr = MMCUtils.getDataModelStringData(dm, "entrymaterialattr", rowIndex);
			// The jump-level flag is read as text, so the check below compares it with "true"
			// while ignoring case.
			String entryisjumplevel = MMCUtils.getDataModelStringData(dm, "entryisjumplevel", rowIndex);
			//虚拟件的用量类型不能为阶梯
			if(MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr) && MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(entryMaterialAttr)) {
				dm.beginInit();
				if(propertyValueCDDE != null) {
					propertyValueCDDE.beginInit();
					propertyValueCDDE.set(propertyName, propertyOldValueObj);
					propertyValueCDDE.endInit();
				}
				dm.endInit();
				fv.updateView(propertyName,rowIndex);
				fv.showTipNotification(String.format(ResManager.loadKDString("第%s行组件“物料属性”为“虚拟”，“用量类型”不能为“阶梯”。", "MFTBOMEdit_10", "mmc-fmm-formplugin"), rowIndex+1));
				return;
			}
			//跳层件不能为阶梯用量
			if(MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr) && "true".equalsIgnoreCase(entryisjumplevel)) {
				dm.beginInit();
				if(propertyValueCDDE != null) {
					propertyValueCDDE.beginInit();
					propertyValueCDDE.set(propertyName, propertyOldValueObj);
					propertyValueCDDE.endInit();
				}
				dm.endInit();
				fv.updateView(propertyName,rowIndex);
				fv.showTipNotification(String.format(ResManager.loadKDString("第%s行组件为跳层件，“用量类型”不能为“阶梯”。", "MFTBOMEdit_17", "mmc-fmm-formplugin"), rowIndex+1));
				return;
			}
			//用量类型为阶梯时，缓存组件的损耗率
			if(MFTBOMEntryQtyTypeEnum.STEP.getValue().equalsIgnoreCase(propertyValueStr)) {
				DynamicObject bom = dm.getDataEntity();
				DynamicObject createorgDO = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
				Long orgpk = 0L;
				if(createorgDO != null) {
					orgpk = Long.parseLong(createorgDO.getPkValue().toString());
				}
				DynamicObject entryDO = dm.getEntryRowEntity("entry", rowIndex);
				if(entryDO == null){
				  return;
				}
				DynamicObject materialInfDo = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entrymaterial");
				DynamicObject entryMFTInfoMasterDO = MMCUtils.getDynamicObjectDynamicObjectData(materialInfDo, "masterid");
				Object entryMaterialDOPKObj = entryMFTInfoMasterDO == null ? null : entryMFTInfoMasterDO.getPkValue();
				Long entryMaterialDOPK;
				if(entryMaterialDOPKObj == null) {
					entryMaterialDOPK = 0L;
				}else {
					entryMaterialDOPK = Long.parseLong(entryMaterialDOPKObj.toString());
				}
				BigDecimal wastagerate = new BigDecimal("0");
				if(entryMaterialDOPK > 0 && orgpk > 0) {
					//根据主物料和创建组织获取物料计划信息
					String selectFields = "masterid,wastagerate";
					QFilter qFilters[] = new QFilter[] { 
							new QFilter("masterid", "=", entryMaterialDOPK), 
							new QFilter("createorg", "=", orgpk) 
							};
					DynamicObject materialplanDO = MaterialPlanQueryHelper.getSingleDataCacheByQFilter(qFilters);
					if(materialplanDO != null) {
						if(materialplanDO.getBigDecimal("wastagerate") != null) {
							wastagerate = materialplanDO.getBigDecimal("wastagerate");
						}
					}
				}
				pc.put("wastagerate-"+entryMaterialDOPK, String.valueOf(wastagerate));
			}
			break;
		}
		// For SUPPLIER or CUSTOMER owner types, the owner field is shown and enabled and the
		// supply org, warehouse and location are cleared. Issue mode gets a fixed code that
		// differs between customer and supplier, and stock allotment is turned off.
		case "entryownertype_ctrl":
			//供应方式
			if(MFTBOMEntryOwnerTypeEnum.SUPPLIER.getValue().equalsIgnoreCase(propertyValueStr) 
					|| MFTBOMEntryOwnerTypeEnum.CUSTOMER.getValue().equalsIgnoreCase(propertyValueStr)) {
				fv.setEnable(true, "entryowner_ctrl");
				fv.setVisible(true, "entryowner_ctrl");
				dm.setValue("entrysupplyorg_ctrl", null);
				dm.setValue("entrywarehouse_ctrl", null);
				dm.setValue("entrylocation_ctrl", null);
				if(MFTBOMEntryOwnerTypeEnum.CUSTOMER.getValue().equalsIgnoreCase(propertyValueStr)) {
					dm.setValue("entryissuemode_ctrl", "11010");
				}else {
					dm.setValue("entryissuemode_ctrl", "11040");
				}
				dm.setValue("entryisstockalloc_ctrl", false);
			}else {
				fv.setEnable(false, "entryowner_ctrl");
				DynamicObject entryDO = dm.getEntryRowEntity("entry", entryRowIndex);
				if(entryDO == null){
				  return;
				}
				DynamicObject materialInfDo = MMCUtils.getDynamicObjectDynamicObjectData(entryDO, "entrymaterial");
				Long infoPk = MMCUtils.getDynamicObjectPK(materialInfDo);
				if(infoPk > 0 ) {
					DynamicObject newMaterialInfo = MaterialMftQueryHelper.getDataCacheByID(infoPk);
					DynamicObject entrySupplyOrg = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "supplyorgunitid");
					Object entrySupplyOrgPKObject = entrySupplyOrg == null ? null : entrySupplyOrg.getPkValue();
					Long entrySupplyOrgPK = (Long)(entrySupplyOrgPKObject instanceof Long ? entrySupplyOrgPKObject : 0L);
					dm.setValue("entrysupplyorg_ctrl", entrySupplyOrgPK <= 0L ? null : entrySupplyOrgPK);
					//供应仓库供应仓位
					DynamicObject entrywarehouse = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "warehouse");
					Object entrywarehousePKObject = entrywarehouse == null ? null : entrywarehouse.getPkValue();
					Long entrywarehousePK = (Long)(entrywarehousePKObject instanceof Long ? entrywarehousePKObject : 0L);
					dm.setValue("entrywarehouse_ctrl",  entrywarehousePK <= 0L ? null : entrywarehousePK);

					DynamicObject entryLocation = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "location");
					Object entryLocaltionPKObject = entryLocation == null ? null : entryLocation.getPkValue();
					Long entryLocaltionPK = (Long)(entryLocaltionPKObject instanceof Long ? entryLocaltionPKObject : 0L);
					dm.setValue("entrylocation_ctrl",  entryLocaltionPK <= 0L ? null : entryLocaltionPK);
					//是否散料发放方式不受控
					boolean isBulk = MMCUtils.getDynamicObjectBooleanData(entryDO, "entryisbulkmaterial");
					if(!isBulk) {
						dm.setValue("entryissuemode_ctrl", MMCUtils.getDynamicObjectData(newMaterialInfo,"issuemode"));
					}
					//委外备料
					Boolean entryIsStockAlloc = MMCUtils.getDynamicObjectBooleanData(newMaterialInfo, "isstockallot");
					dm.setValue("entryisstockalloc_ctrl",  entryIsStockAlloc);
					
					DynamicObject entryOutOrg = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "outstorageunit");
					Object entryOutOrgPKObject = entryOutOrg == null ? null : entryOutOrg.getPkValue();
					Long entryOutOrgPK = (Long)(entryOutOrgPKObject instanceof Long ? entryOutOrgPKObject : 0L);
					dm.setValue("entryoutorg_ctrl", entryOutOrgPK <= 0L ? null : entryOutOrgPK);
					
					DynamicObject entryOutWarehouse = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "outwarehouse");
					Object entryOutWarehousePKObject = entryOutWarehouse == null ? null : entryOutWarehouse.getPkValue();
					Long entryOutWarehousePK = (Long)(entryOutWarehousePKObject instanceof Long ? entryOutWarehousePKObject : 0L);
					dm.setValue("entryoutwarehouse_ctrl", entryOutWarehousePK <= 0L ? null : entryOutWarehousePK);

					DynamicObject entryOutLocation = MMCUtils.getDynamicObjectDynamicObjectData(newMaterialInfo, "outwarelocation");
					Object entryOutLocationPKObject = entryOutLocation == null ? null : entryOutLocation.getPkValue();
					Long entryOuLocationPK = (Long)(entryOutLocationPKObject instanceof Long ? entryOutLocationPKObject : 0L);
					dm.setValue("entryoutlocation_ctrl", entryOuLocationPK <= 0L ? null : entryOuLocationPK);
				}
			}
			break;
		// No extra handling here, but the lead time is still copied to the row by the code after
		// the switch.
		case "entryleadtime_ctrl":{
			break;
		}
		// Turning allotment on shows the out-storage fields but enables only the org, so a
		// warehouse is chosen after an org. Turning it off clears, locks and hides all three. The
		// values are cleared in both cases.
		case "entryisstockalloc_ctrl":
			//委外备料
			if(propertyValueBoolean) {
				fv.setEnable(true, "entryoutorg_ctrl");
				fv.setVisible(true, "entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl");
				dm.setValue("entryoutorg_ctrl",null);
				dm.setValue("entryoutwarehouse_ctrl",null);
				dm.setValue("entryoutlocation_ctrl",null);
			}else {
				dm.setValue("entryoutorg_ctrl",null);
				dm.setValue("entryoutwarehouse_ctrl",null);
				dm.setValue("entryoutlocation_ctrl",null);
				fv.setEnable(false, "entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl");
				fv.setVisible(false, "entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl");
			}
			break;
			// Choosing an out-storage org enables its warehouse and keeps the location locked
			// until a warehouse is picked. Warehouse and location are cleared either way, and
			// clearing the org also locks both.
			case "entryoutorg_ctrl":
				if(propertyValuePK > 0) {
					fv.setEnable(true, "entryoutwarehouse_ctrl");
					fv.setEnable(false, "entryoutlocation_ctrl");
					fv.setVisible(true, "entryoutwarehouse_ctrl","entryoutlocation_ctrl");
					dm.setValue("entryoutwarehouse_ctrl",null);
					dm.setValue("entryoutlocation_ctrl",null);
				}else {
					dm.setValue("entryoutwarehouse_ctrl",null);
					dm.setValue("entryoutlocation_ctrl",null);
					fv.setEnable(false, "entryoutwarehouse_ctrl","entryoutlocation_ctrl");
				}
				break;
			// This follows the same rule as the out-storage org, for the supply org with its
			// warehouse and location.
			case "entrysupplyorg_ctrl":
				if(propertyValuePK > 0) {
					fv.setEnable(true, "entrywarehouse_ctrl");
					fv.setEnable(false, "entrylocation_ctrl");
					fv.setVisible(true, "entrywarehouse_ctrl","entrylocation_ctrl");
					dm.setValue("entrywarehouse_ctrl",null);
					dm.setValue("entrylocation_ctrl",null);
				}else {
					dm.setValue("entrywarehouse_ctrl",null);
					dm.setValue("entrylocation_ctrl",null);
					fv.setEnable(false, "entrywarehouse_ctrl","entrylocation_ctrl");
				}
				break;
			// No extra handling: the key is listed in the copy-back below, so the replacement plan
			// is copied to the row as its numeric pk.
			case "entryreplaceplan_ctrl":
				break;
		case "entrywarehouse_ctrl":
		case "entryoutwarehouse_ctrl": {
			// Shared by the supply and out-storage warehouses. locationKey picks the matching
			// location field, so each warehouse only affects its own location.
			String locationKey = "entrylocation_ctrl";
			if(StringUtils.equalsIgnoreCase(propertyName, "entryoutwarehouse_ctrl")) {
				locationKey = "entryoutlocation_ctrl";
			}
			DynamicObject entryLocationDO = MMCUtils.getDataModelDynamicObjectData(dm, locationKey);
			Object entryLocationPKObj = entryLocationDO == null ? null : entryLocationDO.getPkValue();
			Long entryLocationPK;
			if(entryLocationPKObj == null) {
				entryLocationPK = 0L;
			}else {
				entryLocationPK = Long.parseLong(entryLocationPKObj.toString());
			}
			
	    	// Both flags stay false when no warehouse is chosen, so the location below is always
	    	// cleared and locked in that case.
	    	boolean isBelongWarehouse = false;
	    	boolean isopenlocation = false;
	    	if(propertyValuePK > 0) {
	    		// The select list loads only what the check reads: the location flag and the
	    		// location of each warehouse entry.
	    		sb.setLength(0);
	    		sb.append("masterid");
	    		sb.append(", number");
	    		sb.append(", name");
	    		sb.append(", isopenlocation");
	    		sb.append(", entryentity");
	    		sb.append(", entryentity.seq");
	    		sb.append(", entryentity.location");
	    		sb.append(", entryentity.location.masterid");
	    		sb.append(", entryentity.location.number");
	    		sb.append(", entryentity.location.name");
	    		DynamicObject warehouseDO = BusinessDataServiceHelper.loadSingleFromCache(propertyValuePK, "bd_warehouse", sb.toString());
		    	DynamicObjectCollection warehouseEntryDOC = warehouseDO == null ? null : warehouseDO.getDynamicObjectCollection("entryentity");
		    	int warehouseEntryDOCSize = (warehouseEntryDOC == null || warehouseEntryDOC.isEmpty() ? 0 : warehouseEntryDOC.size());
		    	isopenlocation = MMCUtils.getDynamicObjectBooleanData(warehouseDO, "isopenlocation");
		    	//判断仓库下是否含有仓位
		        for (int index = 0; index < warehouseEntryDOCSize && warehouseEntryDOC != null; index++) {
		        	DynamicObject warehouseEntryDO = warehouseEntryDOC.get(index);
		        	if(warehouseEntryDO == null) {
		        		continue;
		        	}
		        	DynamicObject locationDO = MMCUtils.getDynamicObjectDynamicObjectData(warehouseEntryDO, "location");
		        	Object locationPKObj = locationDO == null ? null : locationDO.getPkValue();
		        	Long locationPK;
		        	if(locationPKObj == null) {
		        		locationPK = 0L;
		        	}else {
		        		locationPK = Long.parseLong(locationPKObj.toString());
		        	}
		            // 判断仓库下的仓位是否跟选择的仓位一致
		            if (entryLocationPK > 0 && locationPK > 0 && locationPK.compareTo(entryLocationPK)==0) {
		                isBelongWarehouse = true;
		                break;
		            }
		        }
	    	}
	   	 	if (!isBelongWarehouse) {
	   	 		dm.setValue(locationKey, null);
	        }
	   	 	// Even a matching location is cleared and locked when the warehouse does not use
	   	 	// locations.
	   	 	if(isopenlocation) {
	   	 		fv.setEnable(true, locationKey);
	   	 	}else {
	   	 		fv.setEnable(false, locationKey);
	   	 		dm.setValue(locationKey, null);
	   	 	}
	   	 	break;
		}
		case "entryisbulkmaterial_ctrl":{
			//是否散料改变且选择是时，发放方式不受控
			if(propertyValueBoolean) {
				dm.setValue("entryissuemode_ctrl", "11040");
				fv.setEnable(false, "entryissuemode_ctrl");
			}else {
				fv.setEnable(true, "entryissuemode_ctrl");
			}
			break;
		}
		case "entryisjumplevel_ctrl":{
			//是否跳层改变后，如果用量类型是阶梯用量。不能将组件设为跳层件
			String entryqtytype = (String)dm.getValue("entryqtytype_ctrl");
			   // Turning jump-level on while the panel quantity type is "C" is reverted to false
			   // and a tip is shown. The return skips the copy-back, so the row keeps its old flag
			   // from this call.
			   if(propertyValueBoolean && MFTBOMEntryQtyTypeEnum.STEP.getValue().equals(entryqtytype)) {
				 //跳层件不能为阶梯用量
				   fv.showTipNotification(String.format(ResManager.loadKDString("选中行组件“用量类型”为“阶梯用量”，不能设置为跳层。", "MFTBOMEdit_12", "mmc-fmm-formplugin"), rowIndex+1));
				   dm.setValue("entryisjumplevel_ctrl", false);
				   fv.updateView(propertyName,rowIndex);
				   return;
			   }
			break;
		}
		default:
			// Option-control keys use their own 1-based row selector, entryseq_optctl, converted
			// the same way as entryseq_ctrl.
			if(propertyName.endsWith("_optctl")) {
				int entrySeqOptCtl=MMCUtils.getDataModelIntegerData(dm, "entryseq_optctl");
				int entryRowIndexOptCtl=entrySeqOptCtl < 1 ? -1: (entrySeqOptCtl - 1);
				MFTSuperBomEditBusiness.changeOptVal(fv,dm,propertyName,entryRowIndexOptCtl,propertyValueCD);
			}else if ("copentrymaterial".equals(propertyName)) {
				// Copy-entry material: the row's material id is updated first. The version is then
				// reset to 0 and replaced only when the material uses versions and a non-zero BOM
				// version is found for the creation org and version rule.
				DynamicObject copMatInfoObj = dm.getValue("copentrymaterial",rowIndex) == null ? null: (DynamicObject)dm.getValue("copentrymaterial",rowIndex) ;
				MFTBomEditbusiness.updateCopEntryMatId(dm, copMatInfoObj, rowIndex);
				DynamicObject type = MMCUtils.getDataModelDynamicObjectData(dm, "type");
				dm.setValue("copentryversion",0L,rowIndex);
				if(MFTBomEditbusiness.isEntryMaterialVersion(copMatInfoObj, type, true)) {
					DynamicObject copMatObj = copMatInfoObj.getDynamicObject("masterid");
					Long bomversionId = BomVersionQueryHelper.getBomVersionByMaterial(this.getCreateOrgId(),(Long) copMatObj.getPkValue(), this.getBomTypeRuleId());
					if(bomversionId != null && bomversionId != 0) {
						dm.setValue("copentryversion",bomversionId,rowIndex);
					}
				}
			}else if("workcenter".equals(propertyName)) {
				// Changing the work center clears the workstation of the same row.
				this.getModel().setValue("workstation", null, rowIndex);
			}
			break;
		}
		
		 // Copy-back from the edit panel to the real row. A key containing _ctrl writes to the
		 // same key without _ctrl in row entryRowIndex, and only when that index is valid. Listed
		 // reference keys write the numeric pk, or null when it is not positive. For example,
		 // entrywarehouse_ctrl with pk 88 writes 88 into entrywarehouse. All other keys write the
		 // raw new value.
		 if(entryRowIndex >=0 && propertyName.contains("_ctrl")) {
			if(propertyName.equalsIgnoreCase("entryowner_ctrl") || propertyName.equalsIgnoreCase("entrysupplyorg_ctrl")
					|| propertyName.equalsIgnoreCase("entrywarehouse_ctrl") || propertyName.equalsIgnoreCase("entrylocation_ctrl")
					|| propertyName.equalsIgnoreCase("entryoutorg_ctrl") || propertyName.equalsIgnoreCase("entryoutwarehouse_ctrl")
					|| propertyName.equalsIgnoreCase("entryoutlocation_ctrl") || propertyName.equalsIgnoreCase("entryreplaceplan_ctrl")) {
				 dm.setValue(propertyName.replace("_ctrl", ""), propertyValuePK == null? null : propertyValuePK <= 0L ? null : propertyValuePK, entryRowIndex);
			 }else {
				 dm.setValue(propertyName.replace("_ctrl", ""), propertyValueObj, entryRowIndex);
			 }
		 }
		
	}

    /*
     * Fills in defaults and controls what is shown on a manufacturing BOM edit page, responding to tab
     * switches and to rows added to its grids. tabSelected takes the focused row of the "entry" grid
     * and decides from it which child panel to show. It either hands the row to business helpers for
     * the match-control, characteristic-rule, feature-material and workstation tabs, or warns when no
     * row is focused. afterAddRow sets defaults on new rows: a scrap rate from the page cache for
     * "qtyentry", and entry type, field editability and validity dates for "entry". The private
     * helpers derive the "opt" tick and the "optioncontrol" visibility and default from the header
     * type's configtype and the material's configproperties.
     */
	/**
	 * 根据数据情况，设置第rowIndex行分录的选项
	 * @param propertyValueCD
	 * @param rowIndex
	 */
	private void setEntryRowOpt(ChangeData propertyValueCD, int rowIndex) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		DynamicObjectCollection entry = model.getEntryEntity("entry");
		// Out-of-range guard: with three rows, index 3 or -1 returns without touching the model.
		if (rowIndex < 0 || rowIndex >= entry.size()) {
			return;
		}

		// Type is null right after the page opens, so configType becomes "" and the row is not
		// ticked.
		DynamicObject type = model.getValue("type") == null ? null : (DynamicObject) this.getModel().getValue("type");// getModel().getValue("type")为null，在页面刚打开时
		String optionCtl = model.getValue("optioncontrol") == null ? "" : this.getModel().getValue("optioncontrol").toString();
		String configType = type == null ? "" : type.getString("configtype");
		Object matObj = model.getValue("materialid");
		// A missing material gives "". Only configtype "A", configproperties "3" and optioncontrol
		// "A" together tick the row; any other mix leaves the existing value as it is and never
		// clears it.
		String configProp = matObj == null ? "" : ((DynamicObject) matObj).getString("configproperties");

		// 仅当主配置类型为A、配置件属性为3、选项控制为A时才选中
		if ("A".equals(configType) && "3".equals(configProp) && "A".equals(optionCtl)) {
			// 选中此行
			model.setValue("opt", true, rowIndex);
		}
	}

	/**
	 * @describe 如果是标准配置类，可选配件自动打钩（前提是选项控制为 按分录，否则都是不打钩的）
	 * @param matObj
	 */
	private void setEntryOpt(DynamicObject matObj) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();

		// 主配置类型
		Object type = model.getValue("type");
		// 主配置-->选项控制
		String optionCtl = model.getValue("optioncontrol") == null ? "" : model.getValue("optioncontrol").toString();// 刚打开页面时，getModel().getValue("optioncontrol")为null值，只能转换为空字符串

		boolean isWriteOpt = false;
		// The instanceof test also rejects a null type, so isWriteOpt stays false.
		if (type instanceof DynamicObject) {
			String configType = ((DynamicObject) type).getString("configtype");
			// 主配置类型为A且物料不为空
			if ("A".equals(configType) && matObj != null) {
				String configProp = matObj.getString("configproperties");
				if ("3".equals(configProp) && "A".equals(optionCtl)) {
					isWriteOpt = true;
				}
			}
		}

		// 满足配置件属性为3，选项控制为A-按分录时才写入
		if (isWriteOpt) {
			DynamicObjectCollection entry = model.getEntryEntity("entry");
			// An empty entry returns before updateView, so nothing is refreshed.
			if (entry == null || entry.isEmpty()) {
				return;
			}
			for (DynamicObject entryRow : entry) {
				// Values are written straight into the row objects rather than through
				// model.setValue, so the grid only shows them after the updateView call below.
				entryRow.set("opt", true);
			}
		}

		// Runs even when nothing was written; ticks already set are never cleared here.
		view.updateView("opt");
	}

	/**
	 * 是否显示【选项控制】
	 * 
	 * @param matObj
	 */
	private void setShowOptionCtl(Object matObj) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();

		// 主配置类型为A且配置件属性不为2时显示选项控制字段，否则不显示
		Object type = model.getValue("type");

		// The flag ends true when the field should be shown, and it is passed unchanged as the
		// visible argument.
		boolean isShow = false;
		if (type instanceof DynamicObject) {
			String configType = ((DynamicObject) type).getString("configtype");
			if ("A".equals(configType) && matObj != null) {
				// 配置件属性不为2，则显示选项控制
				String configProp = ((DynamicObject) matObj).getString("configproperties");
				// A null or any value other than "2" counts as "show", e.g. configproperties "3"
				// makes optioncontrol visible.
				if (!"2".equals(configProp)) {
					isShow = true;
				}
			}
		}
		// 设置选项控制是否可见
		view.setVisible(isShow, "optioncontrol");
	}

	/**
	 * 选项控制默认值
	 * 
	 * 主配置类型为A时，根据配置件属性设置选项控制默认值：配置件属性为2时为C，否则为A；
	 * 主配置类型不为A时清空选项控制
	 * 
	 * @param matObj
	 */
	private void setOptionCtlDefualtVal(Object matObj) {
		IDataModel model = this.getModel();
		IFormView view = this.getView();

		Object type = model.getValue("type");
		if (type instanceof DynamicObject) {
			String configType = ((DynamicObject) type).getString("configtype");
			if ("A".equals(configType)) {
				// With configtype "A" but no material, optioncontrol keeps its current value.
				if (matObj != null) {
					String configProp = ((DynamicObject) matObj).getString("configproperties");

					if ("2".equals(configProp)) {
						model.setValue("optioncontrol", "C");
					} else {
						model.setValue("optioncontrol", "A");
					}
				}

			} else {
				// Any configtype other than "A" clears the choice, as does a missing type below.
				model.setValue("optioncontrol", null);
			}
		} else {
			model.setValue("optioncontrol", null);
		}
		view.updateView("optioncontrol");
	}

	/**
	 * Each guard returns silently, so a null event, view, model or empty tab key changes nothing.
	 */
	public void tabSelected(TabSelectEvent event) {
		// 获取详细信息
		if (event == null) {
			return;
		}

		IFormView fv = getView();
		if (fv == null) {
			return;
		}

		IDataModel dm = fv.getModel();
		if (dm == null) {
			return;
		}

		String tabPageKey = event.getTabKey();
		if (MMCUtils.isEmptyString(tabPageKey)) {
			return;
		}

		// 真实子项（entry）
		EntryGrid entryGrid = this.getControl("entry");
		AbstractGrid.GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
		// -1 means either no grid or no focused row; the branches below treat both as "no
		// component selected".
		int entryRowIndex = entryGS == null ? -1 : entryGS.getFocusRow();

		// Read even when the index is -1; only the setup tab checks the result for null.
		DynamicObject entryDO = dm.getEntryRowEntity("entry", entryRowIndex);

		// 控制子项编码是否必录
		TextEdit entryoperationnumber = fv.getControl("entryoperationnumber_ctrl");
		// Reset on every tab switch so the field is required only while the entry-control tab is
		// active (set again below).
		entryoperationnumber.setMustInput(false);

		if (tabPageKey.equalsIgnoreCase(TABPAGE_ENTRYCONTROL) || tabPageKey.equalsIgnoreCase(TABPAGE_QTYENTRY)
				|| tabPageKey.equalsIgnoreCase(TABPAGE_SETUPENTRY)) {
			if (entryRowIndex >= 0) {
				// The entry-control container is shown for all three of these tabs, not just its
				// own.
				fv.setVisible(Boolean.TRUE, FLEX_ENTRYCONTROL);
			
				if (tabPageKey.equalsIgnoreCase(TABPAGE_SETUPENTRY)) {
					if (entryDO == null) {
						return;
					}

					// 物料属性为虚拟件时，不能设置安装位置
					String materailattr = MMCUtils.getDynamicObjectStringData(entryDO, "entrymaterialattr");
					// For a phantom part the tip shows a 1-based row, e.g. focus row 2 reads "row
					// 3", and the setup panel is hidden before returning.
					if (MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(materailattr)) {
						fv.showTipNotification(String.format(ResManager.loadKDString(
								"第%s行组件的“物料属性”是“虚拟件”，不能设置安装位置。", "MFTBOMEdit_18", "mmc-fmm-formplugin"),
								entryRowIndex + 1));
						fv.setVisible(Boolean.FALSE, FLEX_SETUPENTRY);
						return;
					}
				}

				String pageFlex = null;
				// The tab is one of the three keys checked above, so exactly one assignment
				// applies and pageFlex is never null.
				pageFlex = tabPageKey.equalsIgnoreCase(TABPAGE_ENTRYCONTROL) ? FLEX_ENTRYCONTROL : pageFlex;
				pageFlex = tabPageKey.equalsIgnoreCase(TABPAGE_QTYENTRY) ? FLEX_QTYENTRY : pageFlex;
				pageFlex = tabPageKey.equalsIgnoreCase(TABPAGE_SETUPENTRY) ? FLEX_SETUPENTRY : pageFlex;

				// 更新控件显示
				updateChildPage(pageFlex, true);
			} else {
				// 未指定真实子项时，提示并屏蔽不相关页面
				if (tabPageKey.equalsIgnoreCase(TABPAGE_ENTRYCONTROL)) {
					// With no focused row, only the entry-control tab hides its panel and warns;
					// the quantity and setup tabs do nothing.
					fv.setVisible(Boolean.FALSE, FLEX_ENTRYCONTROL);
					fv.showTipNotification(ResManager.loadKDString("请选择一行组件。", "MFTBOMEdit_9",
							"mmc-fmm-formplugin"));
				}
			}
			if (tabPageKey.equalsIgnoreCase(TABPAGE_ENTRYCONTROL)) {
				// 控制子项编码是否必录
				entryoperationnumber.setMustInput(true);
			}

		} else if ("tabpage_matchctlentry".equals(tabPageKey) || "tabpage_chararule".equals(tabPageKey)) {
			// These tabs need a component row, so the helper is never called with -1.
			if (entryRowIndex < 0) {
				fv.showTipNotification(
						ResManager.loadKDString("请选择一行组件。", "MFTBOMEdit_9", "mmc-fmm-formplugin"));
				return;
			}

			// 更新控件显示
			MFTSuperBomEditBusiness.showTabPage(fv, dm, entryRowIndex, tabPageKey);
		}

		else if ("featuremattab".equals(tabPageKey)) {

			// 根据特征物料页签，选择的行，带出相应物料子项数据
			// 获取主配选择的行
			// The row may be null when no row is focused; it is passed on as it is.
			DynamicObject selectedObj = dm.getEntryRowEntity("entry", entryRowIndex);

			// 展示特征物料页签分录内容
			BOMFeatureMatEntryLoadBusiness.getInstance().showMatEntry(selectedObj);
			// 刷新页面特征物料页签数据
			this.getView().updateView("featurematentry");

		} else if ("workstationtab".equals(tabPageKey)) {
			// 按选中的BOM分录行显示工位页签
			MFTBomWorkstationEditBusiness.showTabPage(fv, dm, entryRowIndex);
		}
	}
	@Override
	public void afterAddRow(AfterAddRowEventArgs event) {
		// The index of the first new row, which takes the default scrap rate below.
		int insertRow = event.getInsertRow();
		super.afterAddRow(event);
		// Checked only after super.afterAddRow has already received the event.
		if (event == null) {
			return;
		}

		IFormView fv = getView();

		IDataModel dm = fv.getModel();

		IPageCache pc = getPageCache();
		if (pc == null) {
			return;
		}

		// 当前分录实体标识
		EntryProp ep = event.getEntryProp();
		String epName = ep == null ? "" : ep.getName();
		if (StringUtil.isEmpty(epName)) {
			return;
		}

		// 当前分录行的分录标识
		EntryGrid entryGrid = this.getControl(epName);
		AbstractGrid.GridState entryGS = entryGrid == null ? null : entryGrid.getEntryState();
		// Uses the focus row of the grid that raised the event, which may differ from the "entry"
		// grid.
		int entryRowIndex = entryGS == null ? -1 : entryGS.getFocusRow();
		if (entryRowIndex < 0) {
			return;
		}

		DynamicObject entryDO = dm.getEntryRowEntity(epName, entryRowIndex);
		if (entryDO == null) {
			return;
		}

		// 附加信息和对应报废率
		DynamicObject materialInfDo = null;
		// Stays 0 when no material master is found, giving the cache key "wastagerate-0".
		Long entryMaterialDOPK = 0L;
		DynamicObject entryMFTInfoMasterDO = null;

		// Read from the model's "entrymaterial_qty" value, not from the new row.
		materialInfDo = MMCUtils.getDataModelDynamicObjectData(dm, "entrymaterial_qty");
		entryMFTInfoMasterDO = MMCUtils.getDynamicObjectDynamicObjectData(materialInfDo, "masterid");
		Object entryMaterialDOPKObj = entryMFTInfoMasterDO == null ? null : entryMFTInfoMasterDO.getPkValue();
		if (entryMaterialDOPKObj == null) {
			entryMaterialDOPK = 0L;
		} else {
			// The primary key is parsed from its string form and must be numeric to fit a Long.
			entryMaterialDOPK = Long.parseLong(entryMaterialDOPKObj.toString());
		}

		// 报废率
		if (epName.equalsIgnoreCase("qtyentry")) {
			// 报废率默认取值
			int rowCount = 1;
			// 获取qtyentry分录行数
			rowCount = dm.getEntryRowCount("qtyentry");

			// 默认报废率
			BigDecimal wastagerate = BigDecimal.ZERO;

			// 页面缓存中获取默认报废率
			String wastratestr = pc.get("wastagerate-" + entryMaterialDOPK);
			// A missing or empty cached rate leaves zero. The rate goes to the new row, wherever
			// it was inserted.
			if (StringUtils.isNotEmpty(wastratestr)) {
				wastagerate = new BigDecimal(wastratestr);
			}
			// 设置新增行的报废率
			dm.setValue("qtyentryscraprate", wastagerate, insertRow);
		} else if (epName.equalsIgnoreCase("entry")) {// 组件分录
			// 主配置类型
			DynamicObject typeObj = getModel().getValue("type") == null ? null
					: (DynamicObject) getModel().getValue("type");
			// Without a header type, the entry-type, editability and date defaults are all
			// skipped.
			if (typeObj == null) {
				return;
			}

			String purpose = typeObj.getString("purpose");

			// 设置分录处理
			MFTBomEditbusiness.setEntryType(typeObj, getView(), getModel());

			// 按主配置用途处理新增行的可录性
			RowDataEntity[] rowDatas = event.getRowDataEntities();
			// Each added row is handled at its own index, so a batch of several new rows all get
			// the purpose-based editability.
			for (int i = 0; i < rowDatas.length; i++) {
				RowDataEntity rowDataEntity = rowDatas[i];
				int index = rowDataEntity.getRowIndex();
				MFTBomEditbusiness.setEntryFieldInput(rowDataEntity.getDataEntity(), purpose, this.getView(),
						dm, true, index);
			}

			// 将主配置生效日期、失效日期赋值给分录行生效日期、失效日期
			int index = event.getRowDataEntities()[0].getRowIndex();
			// Only the first added row's index is used for the validity dates.
			MFTBomEditbusiness.setValidateTime(typeObj, getModel(), index);
		}
	}

    /*
     * Mirrors the focused row of the "entry" grid into side-panel fields whose names carry a suffix
     * picked from the flex page: "_ctrl", "_qty" or "_set". updateChildPage first checks that the
     * view, model, page cache, grid focus and row object all exist, and returns quietly if any is
     * missing. It then writes values into the model between beginInit and endInit, enabling, showing
     * or clearing dependent fields as the row's flags require. Only after endInit does it refresh each
     * touched control with updateView, and it ends with setBizChanged. The model writes must finish
     * before the view refreshes, and that fixed order must be kept.
     */
    /*
     * Refreshes the child-page controls of the BOM entry row that has focus, copying that
     * row's values into the controls named for the selected flex page and then refreshing
     * the views.
     */
    /*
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
            pageFlex = FLEX_ENTRYCONTROL;
        // Page names are compared without regard to case, so "FLEX_QTYENTRY" gives "_qty" and
        // turns "entryprocessseq" into "entryprocessseq_qty". An unknown page name returns here,
        // before beginInit, so the model never stays in init mode.
        suffix = pageFlex.equalsIgnoreCase(FLEX_ENTRYCONTROL) ? "_ctrl"
                : (pageFlex.equalsIgnoreCase(FLEX_QTYENTRY) ? "_qty"
                        : (pageFlex.equalsIgnoreCase(FLEX_SETUPENTRY) ? "_set" : null));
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
        if (pageFlex.equalsIgnoreCase(FLEX_QTYENTRY)) {
            // The quantity page's material: afterAddRow reads its cached scrap rate for a new qtyentry row.
            dm.setValue("entrymaterial" + suffix, entryMFTInfoPK <= 0 ? null : entryMFTInfoPK);
        }

        if (pageFlex.equalsIgnoreCase(FLEX_ENTRYCONTROL)) {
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
        // isUpdateSubEntry set. The quantity and setup pages get just the three shared fields
        // (and the quantity page its material).
        if (isUpdateSubEntry && pageFlex.equalsIgnoreCase(FLEX_ENTRYCONTROL)) {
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
        if (pageFlex.equalsIgnoreCase(FLEX_ENTRYCONTROL)) {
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
            if (pageFlex.equalsIgnoreCase(FLEX_ENTRYCONTROL)) {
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
            } else if (pageFlex.equalsIgnoreCase(FLEX_QTYENTRY)) {
                fv.updateView("qtyentry");
            } else if (pageFlex.equalsIgnoreCase(FLEX_SETUPENTRY)) {
                fv.updateView("setupentry");
            }
        }
        // This is reached on every path that passed the suffix check, including the short quantity
        // and setup paths, so the panel values written above never count as the user's edits.
        this.setBizChanged();
    }

    /**
     * Whether the form is the change order's BOM sub-document, pdm_ecobom.
     */
    private boolean isEcoBom() {
        return "pdm_ecobom".equals(this.getModel().getDataEntityType().getName());
    }

    /**
     * Whether the form was opened from the BOM tree, which passes the allNodeId custom parameter.
     */
    private boolean isSourceBomTree() {
        return this.getView().getFormShowParameter().getCustomParam("allNodeId") != null;
    }

    /**
     * Locks the whole form: every header field and every entry of the model is made read-only.
     */
    private void block() {
        List<String> keys = new ArrayList<>(16);
        for (IDataEntityProperty property : this.getModel().getDataEntityType().getProperties()) {
            keys.add(property.getName());
        }
        this.getView().setEnable(Boolean.FALSE, keys.toArray(new String[0]));
    }

    /**
     * The header material filter by the type's purpose: C takes configured materials (configproperties 2),
     * A takes a blank configproperties or 1; any other purpose gives null.
     */
    private QFilter getMatFilter(String purpose) {
        QFilter filter = null;
        if ("C".equals(purpose)) {
            filter = new QFilter("masterid.configproperties", "=", "2");
        } else if ("A".equals(purpose)) {
            List<String> list = new ArrayList<String>(10);
            list.add("");
            list.add("1");
            filter = new QFilter("masterid.configproperties", "in", list);
        }
        return filter;
    }

    /**
     * The ids of the BOM types that the material already has a BOM of; a BOM expansion opens one of
     * those. An empty material gives an empty set.
     */
    private Set<Long> getTypeIds(DynamicObject material) {
        Set<Long> typeIds = new HashSet<>(16);
        Long materialId = MMCUtils.getDynamicObjectPK(material);
        if (materialId <= 0L) {
            return typeIds;
        }
        DynamicObjectCollection boms = QueryServiceHelper.query("pdm_mftbom", "type",
                new QFilter[] {new QFilter("materialid", "=", materialId)});
        for (DynamicObject bom : boms) {
            typeIds.add(bom.getLong("type"));
        }
        return typeIds;
    }

    /**
     * Header defaults from the BOM tree: the dynamicObject custom parameter holds a JSON object of
     * header field keys and values (a reference as its pk). They are written in init mode, as
     * defaults and not as the user's edits.
     */
    private void setTreeDefaultMatInfo() {
        String dynamicObject = (String) getView().getFormShowParameter().getCustomParam("dynamicObject");
        if (MMCUtils.isEmptyString(dynamicObject)) {
            return;
        }
        JSONObject defaults = JSONObject.parseObject(dynamicObject);
        IDataModel model = this.getModel();
        model.beginInit();
        for (String key : defaults.keySet()) {
            model.setValue(key, defaults.get(key));
        }
        model.endInit();
        this.getView().updateView();
    }

    /**
     * Applies a BOM type switch: the bill's type-dependent data (components, co-products and the
     * version) is cleared, the new type set and its version rule copied.
     */
    private void setTypeChangeValue(long typeId) {
        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData(PROP_ENTRY);
        model.deleteEntryData(PROP_COPENTRY);
        model.setValue(PROP_VERSION, null);
        model.setValue(PROP_TYPE, typeId);
        model.endInit();
        setVerRule();
        this.getView().updateView();
    }

    /**
     * The type's field layout, entry type and entry material input state, as the "type" case of
     * propertyChanged applies them.
     */
    private void setTypeLayout(DynamicObject typeObj, IFormView fv, IDataModel dm) {
        MFTBomEditbusiness.matOrMatId(typeObj,fv);
        MFTBomEditbusiness.setEntryType(typeObj,fv,dm);
        MFTBomEditbusiness.isEntryMatInfoEnable(typeObj,fv,dm, true);
        //设置特征分录是否显示
        BOMFeatureMatEntryLoadBusiness.getInstance().setFeatureEntryVisable(this.getView(), typeObj);
        // The replacement number's edit state is left alone for ECO BOMs.
        if(!isEcoBom()){
            //设置替代号是否可编辑
            MFTBomEditbusiness.setReplacenoEnable(typeObj,fv);
        }
    }

    /**
     * The answer to the typeChange confirm: Yes applies the new type, No puts the old type back
     * without raising the change again, with that type's layout and optioncontrol must-input (no
     * old type leaves the form as the no-type path does).
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        JSONObject json = JSONObject.parseObject(event.getCallBackId());
        if (!"typeChange".equals(json.getString("callBackId"))) {
            return;
        }
        if (MessageBoxResult.Yes == event.getResult()) {
            setTypeChangeValue(json.getLongValue("newVal"));
        } else {
            long olderVal = json.getLongValue("olderVal");
            getModel().beginInit();
            getModel().setValue(PROP_TYPE, olderVal > 0 ? olderVal : null);
            getModel().endInit();
            getView().updateView(PROP_TYPE);
            setMaterialEnable();
            DynamicObject typeObj = MMCUtils.getDataModelDynamicObjectData(getModel(), PROP_TYPE);
            if (typeObj != null) {
                ComboEdit optionControlEdit = (ComboEdit) getView().getControl("optioncontrol");
                optionControlEdit.setMustInput("A".equals(typeObj.getString("configtype")));
                setTypeLayout(typeObj, getView(), getModel());
            }
        }
    }

    /**
     * The row's configured-code field is editable only when the row's material is a configured
     * one (configproperties 2).
     */
    private void setConfigCodeEnble(IFormView fv, IDataModel dm, int row, String field) {
        DynamicObject material = MMCUtils.getDataModelDynamicObjectData(dm, PROP_ENTRYMATERIALID, row);
        fv.setEnable("2".equals(MMCUtils.getDynamicObjectStringData(material, "configproperties")), row, field);
    }

    /**
     * The pk of the create org, 0 when empty.
     */
    private Long getCreateOrgId() {
        return MMCUtils.getDynamicObjectPK(MMCUtils.getDataModelDynamicObjectData(getModel(), "createorg"));
    }

    /**
     * The pk of the header type's version rule, 0 when there is none.
     */
    private Long getBomTypeRuleId() {
        DynamicObject type = MMCUtils.getDataModelDynamicObjectData(getModel(), PROP_TYPE);
        return MMCUtils.getDynamicObjectPK(MMCUtils.getDynamicObjectDynamicObjectData(type, "versionrule"));
    }

    /**
     * The side-panel fields (_ctrl, _qty, _set) mirror the focused row and are no edits of the
     * user's, so their biz-changed flags are cleared, as setVerRule does for the version rule.
     */
    private void setBizChanged() {
        DynamicObject dataEntity = getModel().getDataEntity();
        for (IDataEntityProperty property : getModel().getDataEntityType().getProperties()) {
            String name = property.getName();
            if (name.contains("_ctrl") || name.contains("_qty") || name.contains("_set")) {
                dataEntity.getDataEntityState().setBizChanged(property.getOrdinal(), false);
            }
        }
    }
}
