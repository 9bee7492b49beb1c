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
package kd.mmc.fmm.formplugin.mftbom;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.business.bom.MFTBomEditbusiness;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * Holds no fields of its own; every handler reads the view's data model when the event fires, so
 * it sees whatever the user has entered up to that moment.
 */
public class MFTBOMEdit extends AbstractFormPlugin implements BeforeF7SelectListener, TabSelectListener, HyperLinkClickListener {

    @Override
    public void registerListener(EventObject eo) {
        super.registerListener(eo);
        // A null event returns right after the superclass call, so none of this plugin's listeners
        // are attached and none of its handlers will fire for that form.
        if (eo == null){
            return;
        }
        this.addClickListeners(new String[]{"entryoperationnumber_ctrl"});
        this.addClickListeners(new String[]{"copentryoperationnum"});
        this.addItemClickListeners(new String[]{"bar_treemaintain"});

        // Any control that getControl does not find is skipped, and the remaining controls are
        // still wired.
        Tab tab_entry = this.getControl("tab_entry");
        if(tab_entry != null){
            tab_entry.addTabSelectListener(this);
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

        BasedataEdit chararuleno = this.getControl("chararuleno");
        if (chararuleno != null) {
            chararuleno.addBeforeF7SelectListener(this);
        }

        EntryGrid copEntryGrid = this.getControl("copentry");
        if(copEntryGrid != null) {
            copEntryGrid.addHyperClickListener(this);
        }

        BasedataEdit type = this.getControl("type");
        if(type != null){
            type.addBeforeF7SelectListener(this);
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
            fv.showTipNotification(ResManager.loadKDString("当前用户ID获取失败。", "MFTBOMEdit_0", "mmc-fmm-formplugin", new Object[0]));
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
            qFilterList.add(new QFilter("masterid.isvariant", "=", Boolean.valueOf(false)));
        } else if("materialid".equals(srcDEPName)){
            QFilter  filter = this.getMaterialIdFilter();
            if(filter != null){
                qFilterList.add(filter);
            }
            qFilterList.add(new QFilter("isvariant", "=", Boolean.valueOf(false)));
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
            qFilterList.add(new QFilter("masterid.isvariant", "=", Boolean.valueOf(false)));
        }else if("entrymaterialid".equals(srcDEPName)){
            DynamicObject typeObj = (dm.getValue("type") == null) ? null : (DynamicObject) dm.getValue("type");
            // Built from the header material and type, then restricted to non-variant materials.
            DynamicObject matObj = (DynamicObject) dm.getValue("materialid");
            QFilter filter = MFTBomEditbusiness.filterEntryMaterial(matObj,typeObj);
            if(filter != null){
                qFilterList.add(filter);
            }
            qFilterList.add(new QFilter("isvariant", "=", Boolean.valueOf(false)));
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
                    this.getView().showTipNotification(ResManager.loadKDString("请选择联副产品类型。", "MFTBOMEdit_1", "mmc-fmm-formplugin", new Object[0]));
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
            DynamicObject entryWarehouseDO = (DynamicObject)MMCUtils.getDataModelDynamicObjectData(dm, wareHouseKey);
            Object entryWarehousePKObj = (entryWarehouseDO == null) ? null : entryWarehouseDO.getPkValue();
            Long entryWarehousePK;
            if(entryWarehousePKObj == null){
                entryWarehousePK = Long.valueOf(0L);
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
                        DynamicObject warehouseEntryDO = (DynamicObject) warehouseEntryDOC.get(index);
                        if (warehouseEntryDO != null) {
                            DynamicObject locationDO = (DynamicObject) MMCUtils.getDynamicObjectDynamicObjectData(warehouseEntryDO, "location");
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
            DynamicObject entryMFTInfoDO = (DynamicObject)MMCUtils.getDataModelDynamicObjectData(dm,"entrymaterial_ctrl");
            // The plan list is keyed on the entry material from entrymaterial_ctrl. A key above 0
            // matches plans whose mainmaterentry.material equals it; otherwise a masterid is null
            // condition is used.
            Long entryMaterialPK = MMCUtils.getDynamicObjectPK(entryMFTInfoDO);
            if (entryMaterialPK.longValue() > 0L) {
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

            DynamicObject orgUnit = (DynamicObject) MMCUtils.getDataModelDynamicObjectData(this.getModel(), supplyorgCtrl);
            Long orgID = MMCUtils.getDynamicObjectPK(orgUnit);
            // A non-positive org key is normalised to 0; for example an empty org gives org.id =
            // 0.
            QFilter orgFilter = new QFilter("org.id", "=", Long.valueOf(orgID.longValue() > 0L ? orgID.longValue() : 0L));
            QFilter startstatusFilter = new QFilter("startstatus", "=", "B");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // Allowed warehouses come from im_warehousesetup rows for that org whose startstatus
            // is B and enable is 1. With no such rows, the id list is empty and the in condition
            // is still added.
            DynamicObjectCollection col = QueryServiceHelper.query("im_warehousesetup", "warehouse.id", new QFilter[]{orgFilter, startstatusFilter, enableFilter});
            List<Object> obj = new ArrayList<Object>(col.size());
            for (int i = 0; i < col.size(); i++){
                obj.add(((DynamicObject) col.get(i)).get("warehouse.id"));
            }
            qFilterList.add(new QFilter("id","in",obj));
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
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryRowEntity("entry", seq-1);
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
                Set<Long> typeId = new HashSet<>(16);
                DynamicObject materialid = (DynamicObject) this.getModel().getValue("materialid");
                typeId =  this.getTypeIds(materialid);
                QFilter qFilter = new QFilter("id", "in",typeId);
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
        QFilter filter = null;

        DynamicObject typeObj = (DynamicObject) dm.getValue("type");
        if (typeObj == null) {
            return filter;//没有类型时不加过滤条件，查出所有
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

}
