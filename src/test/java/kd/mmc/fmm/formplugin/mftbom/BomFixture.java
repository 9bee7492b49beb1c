package kd.mmc.fmm.formplugin.mftbom;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Store;

/**
 * The host's part that the tests share: a fresh store with an org, a product and two components
 * (a fabricated part and a phantom part) with their production info and plans, a warehouse with
 * one location, an audited BOM type with a version rule, and a change type; and the forms opened
 * the way the host opens them.
 */
public class BomFixture {

    public final DynamicObject org;
    public final DynamicObject unit;
    public final DynamicObject product;
    public final DynamicObject part;
    public final DynamicObject phantom;
    public final DynamicObject location;
    public final DynamicObject warehouse;
    public final DynamicObject rule;
    public final DynamicObject type;
    public final DynamicObject ecoType;

    public BomFixture() {
        Store.clear();
        RequestContext.get().setCurrUserId(1L);
        org = put("bos_org", "id", 1L, "number", "ORG1");
        unit = put("bd_measureunits", "id", 21L, "number", "PCS");
        product = put("bd_material", "id", 101L, "masterid", 101L, "number", "P-100", "configproperties", "1",
                "isvariant", false, "baseunit", unit);
        part = put("bd_material", "id", 102L, "masterid", 102L, "number", "C-200", "configproperties", "1",
                "isvariant", false, "baseunit", unit);
        phantom = put("bd_material", "id", 103L, "masterid", 103L, "number", "C-300", "configproperties", "1",
                "isvariant", false, "baseunit", unit);
        location = put("bd_location", "id", 611L, "number", "L1");
        warehouse = put("bd_warehouse", "id", 601L, "masterid", 601L, "number", "W1", "isopenlocation", true,
                "entryentity", Arrays.asList(Store.record("location", location)));
        put("mpdm_materialmftinfo", "id", 201L, "number", "P-100", "masterid", product, "createorg", org);
        put("mpdm_materialmftinfo", "id", 202L, "number", "C-200", "masterid", part, "createorg", org,
                "materialattr", "10050", "issuemode", "11020", "supplyorgunitid", org, "warehouse", warehouse,
                "location", location, "iskeypart", true);
        put("mpdm_materialmftinfo", "id", 203L, "number", "C-300", "masterid", phantom, "createorg", org,
                "materialattr", "10030", "issuemode", "11020");
        put("mpdm_materialplan", "id", 251L, "masterid", product, "createorg", org, "yield", new BigDecimal("0.95"));
        put("mpdm_materialplan", "id", 252L, "masterid", part, "createorg", org, "wastagerate", new BigDecimal("0.02"));
        rule = put("pdm_bomversionrule", "id", 401L, "number", "R1");
        type = put("mpdm_bomtype", "id", 301L, "number", "T01", "status", "C", "enable", "1", "purpose", "A",
                "configtype", "B", "versionrule", rule, "showentryseq", true, "enablereplaceno", true);
        ecoType = put("pdm_ecotype", "id", 501L, "number", "ECO1", "adjustacttime", true, "adjusttype", "A",
                "refkeytype", "C", "groupkeytype", "C", "pendingqtytype", "A");
    }

    /** Puts a record into the store and gives back the stored copy. */
    public static DynamicObject put(String entity, Object... keyValues) {
        DynamicObject record = Store.record(keyValues);
        Store.put(entity, record);
        return Store.load(entity, record.getPkValue());
    }

    /** Opens a form; customParams are key, value pairs. */
    public static HostView open(String formId, Object pkId, String parentPageId, Object... customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setParentPageId(parentPageId);
        for (int i = 0; i < customParams.length; i += 2) {
            parameter.setCustomParam((String) customParams[i], customParams[i + 1]);
        }
        return Host.open(parameter);
    }

    /** A new BOM of the audited type (the switch confirmed) and the product, as the user enters them. */
    public HostView newBom() {
        HostView view = open("pdm_mftbom", null, null);
        view.getModel().setValue("createorg", org.getPkValue());
        view.getModel().setValue("type", type.getPkValue());
        view.answerConfirm(MessageBoxResult.Yes);
        view.getModel().setValue("material", 201L);
        return view;
    }

    /** Adds a component row of the given production info through the newentry operation. */
    public static int addRow(HostView view, long materialInfoId) {
        view.invokeOperation("newentry");
        IDataModel model = view.getModel();
        int row = model.getEntryRowCount("entry") - 1;
        model.setValue("entrytype", "A", row);
        model.setValue("entrymaterial", materialInfoId, row);
        return row;
    }

    /** A saved BOM with one row of the fabricated part and one of the phantom part; its id. */
    public Object savedBom() {
        HostView view = newBom();
        addRow(view, 202L);
        addRow(view, 203L);
        view.invokeOperation("save");
        return view.getModel().getDataEntity().getPkValue();
    }

    /** The BOM sub-document the change order caches for a saved BOM: its header, no rows yet. */
    public static DynamicObject cachedEcoBom(Object bomId) {
        DynamicObject saved = Store.load("pdm_mftbom", bomId);
        DynamicObject ecoBom = FormMeta.newData("pdm_ecobom");
        for (String key : Arrays.asList("id", "number", "material", "materialid", "createorg", "type", "yieldrate")) {
            ecoBom.set(key, saved.get(key));
        }
        ecoBom.set("bomid", String.valueOf(bomId));
        return ecoBom;
    }

    /**
     * Opens pdm_ecobom under a new pdm_bom_eco whose first pentry row carries the change type, a
     * start date, the BOM type and the version control, and whose page cache holds the BOM.
     */
    public HostView openEco(DynamicObject ecoBom, String versionControl, Date validDate) {
        HostView parent = open("pdm_bom_eco", null, null);
        IDataModel model = parent.getModel();
        model.setValue("org", org.getPkValue());
        model.createNewEntryRow("pentry");
        model.setValue("ecotype", ecoType.getPkValue(), 0);
        model.setValue("pentryvaliddate", validDate, 0);
        model.setValue("bomtype", type.getPkValue(), 0);
        model.setValue("entryversioncontrol", versionControl, 0);
        model.setValue("ecobomid", "eco-1", 0);
        parent.getPageCache().put("SerializeCacheType", "java");
        parent.getPageCache().put("isDisableGroupno", "false");
        parent.getPageCache().put("lastindex", "0");
        parent.getPageCache().put("mmc_pdm_selectbomid", "eco-1");
        parent.getPageCache().put("eco-1", ECNLocalCacheUtils.serializeToBase64(ecoBom, "java"));
        return open("pdm_ecobom", null, parent.getPageId());
    }
}
