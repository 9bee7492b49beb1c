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
package kd.mmc.fmm.formplugin.mftbom;

import java.math.BigDecimal;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mmc.fmm.business.bom.BOMFeatureMatEntryLoadBusiness;
import kd.mmc.fmm.business.bom.MFTBomEditbusiness;
import kd.mmc.fmm.business.bom.MFTBomWorkstationEditBusiness;
import kd.mmc.fmm.business.bom.MFTSuperBomEditBusiness;
import kd.mmc.fmm.common.enums.MaterialAttrEnum;
import kd.mmc.fmm.common.util.MMCUtils;

public class MFTBOMEdit extends AbstractFormPlugin implements BeforeF7SelectListener, TabSelectListener,
		HyperLinkClickListener {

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
				String configProp = ((DynamicObject) matObj).getString("configproperties");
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
		boolean isHide = false;
		if (type instanceof DynamicObject) {
			String configType = ((DynamicObject) type).getString("configtype");
			if ("A".equals(configType) && matObj != null) {
				// 配置件属性不为2，则显示选项控制
				String configProp = ((DynamicObject) matObj).getString("configproperties");
				// A null or any value other than "2" counts as "show", e.g. configproperties "3"
				// makes optioncontrol visible.
				if (!"2".equals(configProp)) {
					isHide = true;
				}
			}
		}
		// 设置选项控制是否可见
		view.setVisible(isHide, new String[] { "optioncontrol" });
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

		if (tabPageKey.equalsIgnoreCase("tabpage_entrycontrol") || tabPageKey.equalsIgnoreCase("tabpage_qtyentry")
				|| tabPageKey.equalsIgnoreCase("tabpage_setupentry")) {
			if (entryRowIndex >= 0) {
				// The entry-control container is shown for all three of these tabs, not just its
				// own.
				fv.setVisible(Boolean.TRUE, new String[] { "flex_entrycontrol" });
			
				if (tabPageKey.equalsIgnoreCase("tabpage_setupentry")) {
					if (entryDO == null) {
						return;
					}

					// 物料属性为虚拟件时，不能设置安装位置
					String materailattr = MMCUtils.getDynamicObjectStringData(entryDO, "entrymaterialattr");
					// For a phantom part the tip shows a 1-based row, e.g. focus row 2 reads "row
					// 3", and the setup panel is hidden before returning.
					if (MaterialAttrEnum.PHANTOMPART.getValue().equalsIgnoreCase(materailattr)) {
						fv.showTipNotification(String.format(ResManager.loadKDString(
								"第%s行组件的“物料属性”是“虚拟件”，不能设置安装位置。", "MFTBOMEdit_18", "mmc-fmm-formplugin", new Object[0]),
								entryRowIndex + 1));
						fv.setVisible(Boolean.FALSE, new String[] { "flex_setupentry" });
						return;
					}
				}

				String pageFlex = null;
				// The tab is one of the three keys checked above, so exactly one assignment
				// applies and pageFlex is never null.
				pageFlex = tabPageKey.equalsIgnoreCase("tabpage_entrycontrol") ? "flex_entrycontrol" : pageFlex;
				pageFlex = tabPageKey.equalsIgnoreCase("tabpage_qtyentry") ? "flex_qtyentry" : pageFlex;
				pageFlex = tabPageKey.equalsIgnoreCase("tabpage_setupentry") ? "flex_setupentry" : pageFlex;

				// 更新控件显示
				updateChildPage(pageFlex, true);
			} else {
				// 未指定真实子项时，提示并屏蔽不相关页面
				if (tabPageKey.equalsIgnoreCase("tabpage_entrycontrol")) {
					// With no focused row, only the entry-control tab hides its panel and warns;
					// the quantity and setup tabs do nothing.
					fv.setVisible(Boolean.FALSE, new String[] { "flex_entrycontrol" });
					fv.showTipNotification(ResManager.loadKDString("请选择一行组件。", "MFTBOMEdit_9",
							"mmc-fmm-formplugin", new Object[0]));
				}
			}
			if (tabPageKey.equalsIgnoreCase("tabpage_entrycontrol")) {
				// 控制子项编码是否必录
				entryoperationnumber.setMustInput(true);
			}

		} else if ("tabpage_matchctlentry".equals(tabPageKey) || "tabpage_chararule".equals(tabPageKey)) {
			// These tabs need a component row, so the helper is never called with -1.
			if (entryRowIndex < 0) {
				fv.showTipNotification(
						ResManager.loadKDString("请选择一行组件。", "MFTBOMEdit_9", "mmc-fmm-formplugin", new Object[0]));
				return;
			}

			// 更新控件显示
			MFTSuperBomEditBusiness.showTabPage(fv, dm, entryRowIndex, tabPageKey);
		}

		else if ("featuremattab".equals(tabPageKey)) {

			// 根据特征物料页签，选择的行，带出相应物料子项数据
			// 获取主配选择的行
			DynamicObject selectedObj = null;
			// The row may be null when no row is focused; it is passed on as it is.
			selectedObj = dm.getEntryRowEntity("entry", entryRowIndex);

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
		// The return value is discarded.
		event.getInsertRow();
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
			// A missing or empty cached rate leaves zero. The rate goes to the last row, e.g. with
			// 4 rows to index 3, on the assumption that the new row was appended.
			if (StringUtils.isNotEmpty(wastratestr)) {
				wastagerate = new BigDecimal(wastratestr);
			}
			// 设置最后一行的报废率
			dm.setValue("qtyentryscraprate", wastagerate, rowCount - 1);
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
}
