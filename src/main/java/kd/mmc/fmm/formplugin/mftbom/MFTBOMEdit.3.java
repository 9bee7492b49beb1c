/*
 * Backs a manufacturing BOM edit form. It builds material lookup filters from the selected BOM
 * type and opens an operation-picking dialog for either entry grid, then writes the chosen
 * operation back when the dialog closes. It also reacts to field edits by setting an
 * "isDataChange" page-cache flag, clearing dependent fields and refiltering entry rows by validity
 * date. The dialog round trip works like this: click strips "_ctrl" from the control key,
 * getParams queries released routes, and that key becomes the CloseCallBack action id that
 * closedCallBack later matches to pick which fields to fill.
 */
package kd.mmc.fmm.formplugin.mftbom;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.bdctrl.CommonObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.fmm.business.bom.MFTBomEditbusiness;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * Form plugin for the manufacturing BOM edit page.
 */
public class MFTBOMEdit extends AbstractFormPlugin implements BeforeF7SelectListener, TabSelectListener, HyperLinkClickListener {

	/**
	 * Passes the current "type" value, which may be null, to MFTBomEditbusiness and returns
	 * whatever filter it builds.
	 */
	public QFilter getMaterialIdFilter() {
		IFormView view = this.getView();
		IDataModel dm = view.getModel();
		DynamicObject typeObj = (DynamicObject) dm.getValue("type");
		QFilter filter = MFTBomEditbusiness.getMaterialIdFilter(typeObj);
		return filter;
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
		evt.getItemKey();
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
		Control srcC = srcObj instanceof Control ? (Control) srcObj : null;

		// The main entry row comes from the "entryseq_ctrl" field, not from grid focus. Only
		// values above 0 open the dialog.
		int entryRowIndex = MMCUtils.getDataModelIntegerData(dm, "entryseq_ctrl");
		// The "_ctrl" suffix is removed so the key matches the plain field name. For example,
		// "entryoperationnumber_ctrl" becomes "entryoperationnumber", which is reused as the
		// callback action id.
		String srcKey = srcC == null ? null : srcC.getKey().replace("_ctrl", "");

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
					"mmc-fmm-formplugin", new Object[0]));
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
		Map retLMap = retDataObj instanceof Map ? (Map) retDataObj : null;
		if (MMCUtils.isEmptyMap(retLMap))
			return;

		if ("entryoperationnumber".equalsIgnoreCase(actID)) {
			String entryprocessseq = MMCUtils.getMapStringData(retLMap, "processseq");
			String entryOperNum = MMCUtils.getMapStringData(retLMap, "number");
			dm.setValue("entryprocessseq_ctrl", entryprocessseq);
			dm.setValue(actID + "_ctrl", entryOperNum);
			
		}
		
		if ("copentryoperationnum".equalsIgnoreCase(actID)) {
			
			String entryprocessseq = MMCUtils.getMapStringData(retLMap, "processseq");
			// The returned "row" is read as text and parsed, so it must be a decimal integer
			// string.
			int rowIndex=Integer.parseInt( MMCUtils.getMapStringData(retLMap, "row"));
			String operNum = MMCUtils.getMapStringData(retLMap, "number");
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
				ComboEdit configCodeBE = (ComboEdit) this.getView().getControl("optioncontrol");
				configCodeBE.setMustInput("A".equals(type.getString("configtype")));
			}
			getModel().setValue("wbs", null);
		}

		ChangeData[] changeSet = event.getChangeSet();
		// An empty value or "A" hides the date and shows all rows. "D" sets the date to now and
		// filters by it. Any other value shows the date and filters by the stored date, or shows
		// all rows when no date is set.
		if ("querycondition".equals(propertyName)) {
			ChangeData s = changeSet[0];
			String newValue = (String) s.getNewValue();
			if ("".equals(newValue) || "A".equals(newValue)) {// 查询条件
				this.getView().setVisible(false, new String[] { "querydate" });
				filterEntity(new Date(), true);
			} else if ("D".equals(newValue)) {// 查询条件
				this.getView().setVisible(true, new String[] { "querydate" });
				Date curDate = new Date();
				getModel().setValue("querydate", curDate);
				filterEntity(curDate, false);

			} else {
				this.getView().setVisible(true, new String[] { "querydate" });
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
			ChangeData s = changeSet[0];
			Date newDate = (Date) s.getNewValue();
			if (newDate == null) {
				getModel().setValue("querydate", s.getOldValue());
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
	 * saved "pdm_mftbom". The on-screen collection is cleared first and then refilled. With isAll
	 * false, a row is kept only when the date is strictly between its valid and invalid dates, so
	 * a date equal to the valid date is excluded.
	 */
	private void filterEntity(Date newDate, Boolean isAll) {

		if (this.isEcoBom())
			return;


		Long pkValue = (Long) getModel().getDataEntity().getPkValue();
		if (pkValue == 0) {
			return;
		}
		DynamicObjectCollection entryCol = this.getModel().getEntryEntity("entry");
		entryCol.clear();

		DynamicObject bom = BusinessDataServiceHelper.loadSingle(pkValue, "pdm_mftbom");
		DynamicObjectCollection dynamicObjectCollection = bom.getDynamicObjectCollection("entry");
		for (DynamicObject entryObj : dynamicObjectCollection) {
			if (!isAll) {
				Date entryvaliddate = entryObj.getDate("entryvaliddate");
				Date entryinvaliddate = entryObj.getDate("entryinvaliddate");
				// If any row lacks either date, a tip is shown and the method returns. Rows
				// already added stay, but the cache and view refresh below is skipped.
				if (entryvaliddate == null || entryinvaliddate == null || newDate == null) {
					this.getView().showTipNotification(ResManager.loadKDString("组件生失效时间有误。", "MFTBOMEdit_15",
							"mmc-fmm-formplugin", new Object[0]));
					return;
				}
				if (newDate.after(entryvaliddate) && newDate.before(entryinvaliddate)) {
					entryCol.add(entryObj);
				}
			} else {
				entryCol.add(entryObj);
			}
		}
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
	 * hidden. With a type, the fields are only re-enabled, and this method does not show the
	 * hidden columns again.
	 */
	private void setMaterialEnable() {
		// 校正类型
		DynamicObject type = MMCUtils.getDataModelDynamicObjectData(getModel(), "type");
		if (type == null) {
			this.getView().setEnable(false, new String[] { "materialid" });
			this.getView().setEnable(false, new String[] { "material" });
			getView().setVisible(false, new String[] { "materialid" });
			getView().setVisible(false, new String[] { "materialidname" });
			getView().setVisible(false, new String[] { "materialidmodel" });
			getView().setVisible(false, new String[] { "entrymaterialid" });
			getView().setVisible(false, new String[] { "entrymatidname" });
			getView().setVisible(false, new String[] { "entrymatidmodel" });
		} else {
			this.getView().setEnable(true, new String[] { "materialid" });
			this.getView().setEnable(true, new String[] { "material" });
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
	private CommonObject getBaseDateViewID(String dataNumber) {
		String sql = "select a.fid,a.FCTRLVIEW from t_bd_basedataview a  where a.FBASEDATAID=? ";
		String[] filters = { dataNumber };
		CommonObject commonObject = DB.query(DBRoute.basedata, sql, filters, new ResultSetHandler<CommonObject>() {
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

		return commonObject;
	}
}
