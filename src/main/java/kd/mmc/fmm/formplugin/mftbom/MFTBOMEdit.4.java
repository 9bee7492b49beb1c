/*
 * Reacts to edits on a manufacturing bill-of-materials form. propertyChanged receives a field key
 * and either a ChangeData or a bare value, turns the new value into several typed views, then
 * branches on the lower-cased key. Header keys (material, materialid, type) fill derived header
 * fields, reset dependent data and may ask the user to confirm a type switch. Row keys fill a
 * component row from its material, plan, warehouse and BOM-version data. Keys containing _ctrl
 * drive a single-row edit panel, and their values are copied into the entry row chosen by
 * entryseq_ctrl once the switch ends.
 */
package kd.mmc.fmm.formplugin.mftbom;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import kd.bd.mpdm.common.query.helper.BomVersionQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialMftQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialPlanQueryHelper;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.query.helper.WarehouseQueryHelper;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.fmm.business.bom.BOMFeatureMatEntryLoadBusiness;
import kd.mmc.fmm.business.bom.MFTBomEditbusiness;
import kd.mmc.fmm.business.bom.MFTSuperBomEditBusiness;
import kd.mmc.fmm.common.enums.MFTBOMEntryOwnerTypeEnum;
import kd.mmc.fmm.common.enums.MFTBOMEntryQtyTypeEnum;
import kd.mmc.fmm.common.enums.MFTBOMEntryTypeEnum;
import kd.mmc.fmm.common.enums.MaterialAttrEnum;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * 物料清单：编辑界面插件
 */
public class MFTBOMEdit extends AbstractFormPlugin implements BeforeF7SelectListener, TabSelectListener, HyperLinkClickListener {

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
		Integer propertyValueInteger 				= (propertyValueObj instanceof Integer ) 				? (Integer)propertyValueObj 			: Integer.valueOf(0);
    	BigDecimal propertyValueBigDecimal 			= (propertyValueObj instanceof BigDecimal ) 			? (BigDecimal)propertyValueObj 			: BigDecimal.ZERO;
    	DynamicObject propertyValueDO 				= (propertyValueObj instanceof DynamicObject ) 			? (DynamicObject)propertyValueObj 		: null; 
    	Object propertyValuePKObj 					= propertyValueDO == null ? null : propertyValueDO.getPkValue();
    	// propertyValuePK starts at -1 and is replaced only when the referenced object's primary
    	// key prints as digits alone. For example, key 1234 gives 1234. Branches test > 0 to mean
    	// that a reference is chosen.
    	Long propertyValuePK 						= 0L - 1L;
    	if(propertyValuePKObj == null) {
    		propertyValuePK = 0L - 1L;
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
				DynamicObject bom =(DynamicObject) dm.getDataEntity();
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
				updateChildPage("flex_entrycontrol",false);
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
				long typeId = -1;
				//变更前的信息
				Object  orderVal = propertyValueCD == null ? "" : propertyValueCD.getOldValue();   
				if(orderVal != null) {
					DynamicObject bomTypeObj = (DynamicObject) orderVal;
					typeId = bomTypeObj.getLong("id");
				}
	    		// The branch stops here only for the pdm_ecobom entity, and only when the type id
	    		// did not change or there was no old type. Other entities continue with the same
	    		// or a first-time type.
	    		if(typeObj.getLong("id") == typeId || typeId == -1){
	    			if(this.getModel().getDataEntityType().getName().equals("pdm_ecobom")) {
			    		return;
			    	}
				}
				//变更后信息
				Object newVal =  propertyValueCD == null ? "" : propertyValueCD.getNewValue();
				long newTypeId = -1;
				if(newVal != null) {
					DynamicObject bomTypeObj = (DynamicObject) newVal;
					newTypeId = bomTypeObj.getLong("id");
				}
				// The JSON becomes the confirm callback id, so the answer handler gets the key
				// typeChange together with the old and new type ids (-1 when absent).
				JSONObject json = new JSONObject();
	    		json.put("callBackId", "typeChange");
	    		json.put("olderVal", typeId);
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
				
				break;
			}
		case "entrytype":
			{
				//分录类型改变后，设置分录字段的录入控制
				DynamicObject typeObj1 = (DynamicObject) dm.getValue("type");
				if(typeObj1 == null){
				  return;
				}
				String purpose1 = typeObj1.getString("purpose");
				DynamicObject entryObj = dm.getEntryRowEntity("entry", rowIndex);
				MFTBomEditbusiness.setEntryFieldInput(entryObj,purpose1,fv,dm,true,rowIndex);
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
					entryOwnerType = "bos_org";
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
					dm.setValue("entrysupplyorg",  null);
					dm.setValue("entrywarehouse",  null);
					dm.setValue("entrylocation",  null);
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
				String masteridname = entryMFTInfoMasterDO == null ? null : entryMFTInfoMasterDO.getString("number");
				dm.setValue("entrynumber", masteridname, rowIndex);
				
				//当类型是物料时，物料属性默认改变
				Object entryTypeObject = MMCUtils.getDataModelStringData(dm, "entrytype",rowIndex);
				String entryType = entryTypeObject == null ? null : entryTypeObject.toString();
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
				Boolean is = MMCUtils.getDynamicObjectBooleanData(entryMaterialDO, "isenablematerialversion");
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
				DynamicObject bom = (DynamicObject)dm.getDataEntity();
				DynamicObject createorgDO = MMCUtils.getDynamicObjectDynamicObjectData(bom, "createorg");
				Long orgpk = 0L;
				if(createorgDO != null) {
					orgpk = Long.parseLong(createorgDO.getPkValue().toString());
				}
				DynamicObject entryDO = dm.getEntryRowEntity("entry", entryRowIndex);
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
				fv.setEnable(true, new String[] {"entryowner_ctrl" });
				fv.setVisible(true, new String[] {"entryowner_ctrl" });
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
				fv.setEnable(false, new String[] {"entryowner_ctrl" });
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
				fv.setEnable(true, new String[] {"entryoutorg_ctrl" });
				fv.setVisible(true, new String[] {"entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl"});
				dm.setValue("entryoutorg_ctrl",null);
				dm.setValue("entryoutwarehouse_ctrl",null);
				dm.setValue("entryoutlocation_ctrl",null);
			}else {
				dm.setValue("entryoutorg_ctrl",null);
				dm.setValue("entryoutwarehouse_ctrl",null);
				dm.setValue("entryoutlocation_ctrl",null);
				fv.setEnable(false, new String[] {"entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl"});
				fv.setVisible(false, new String[] {"entryoutorg_ctrl", "entryoutwarehouse_ctrl", "entryoutlocation_ctrl"});
			}
			break;
			// Choosing an out-storage org enables its warehouse and keeps the location locked
			// until a warehouse is picked. Warehouse and location are cleared either way, and
			// clearing the org also locks both.
			case "entryoutorg_ctrl":
				if(propertyValuePK > 0) {
					fv.setEnable(true, new String[] {"entryoutwarehouse_ctrl" });
					fv.setEnable(false, new String[] {"entryoutlocation_ctrl" });
					fv.setVisible(true, new String[] {"entryoutwarehouse_ctrl","entryoutlocation_ctrl"});
					dm.setValue("entryoutwarehouse_ctrl",null);
					dm.setValue("entryoutlocation_ctrl",null);
				}else {
					dm.setValue("entryoutwarehouse_ctrl",null);
					dm.setValue("entryoutlocation_ctrl",null);
					fv.setEnable(false, new String[] {"entryoutwarehouse_ctrl","entryoutlocation_ctrl"});
				}
				break;
			// This follows the same rule as the out-storage org, for the supply org with its
			// warehouse and location.
			case "entrysupplyorg_ctrl":
				if(propertyValuePK > 0) {
					fv.setEnable(true, new String[] {"entrywarehouse_ctrl" });
					fv.setEnable(false, new String[] {"entrylocation_ctrl"});
					fv.setVisible(true, new String[] {"entrywarehouse_ctrl","entrylocation_ctrl"});
					dm.setValue("entrywarehouse_ctrl",null);
					dm.setValue("entrylocation_ctrl",null);
				}else {
					dm.setValue("entrywarehouse_ctrl",null);
					dm.setValue("entrylocation_ctrl",null);
					fv.setEnable(false, new String[] {"entrywarehouse_ctrl","entrylocation_ctrl"});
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
		        	DynamicObject warehouseEntryDO = (DynamicObject) warehouseEntryDOC.get(index);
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
	   	 		fv.setEnable(true, new String[] {locationKey});
	   	 	}else {
	   	 		fv.setEnable(false, new String[] {locationKey});
	   	 		dm.setValue(locationKey, null);
	   	 	}
	   	 	break;
		}
		case "entryisbulkmaterial_ctrl":{
			//是否散料改变且选择是时，发放方式不受控
			if(propertyValueBoolean) {
				dm.setValue("entryissuemode_ctrl", "11040");
				fv.setEnable(false, new String[] {"entryissuemode_ctrl" });
			}else {
				fv.setEnable(true, new String[] {"entryissuemode_ctrl" });
			}
			break;
		}
		case "entryisjumplevel_ctrl":{
			//是否跳层改变后，如果用量类型是阶梯用量。不能将组件设为跳层件
			String entryqtytype = (String)dm.getValue("entryqtytype_ctrl");
			   // Turning jump-level on while the panel quantity type is "C" is reverted to false
			   // and a tip is shown. The return skips the copy-back, so the row keeps its old flag
			   // from this call.
			   if(propertyValueBoolean && "C".equals(entryqtytype)) {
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
				dm.setValue("copentryversion",Long.valueOf("0"),rowIndex);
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

}
