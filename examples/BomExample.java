/*
 * Sets up reference records in an in-memory store and drives forms through a host. It edits and
 * saves a pdm_mftbom and loads the saved record back by its primary key. Copies of that record's
 * header and first component line are serialized into the pdm_bom_eco view's page cache. The cache
 * entries and the focused pentry row are all set before pdm_ecobom is opened with the change
 * order's page id as its parent. The example then prints the form values that result from each
 * step.
 */
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import kd.bd.mpdm.common.utils.ECNLocalCacheUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.host.FormMeta;
import kd.bos.host.Host;
import kd.bos.host.HostView;
import kd.bos.host.Store;

/**
 * Does the host's part once: puts a few records into the store, opens pdm_mftbom and edits its
 * product, then opens pdm_ecobom under a pdm_bom_eco change order whose page cache holds the
 * serialized BOM, and prints what the plugins did.
 */
public class BomExample {

    public static void main(String[] args) {
        RequestContext.get().setCurrUserId(1L);
        DynamicObject org = put("bos_org", "id", 1L, "number", "ORG1");
        DynamicObject unit = put("bd_measureunits", "id", 21L, "number", "PCS");
        // Each material's masterid is its own id, and both materials use the same base unit record
        // (21). Both have configproperties "1", which a production-purpose type allows in
        // filterEntryMaterial.
        DynamicObject product = put("bd_material", "id", 101L, "masterid", 101L, "number", "P-100",
                "configproperties", "1", "baseunit", unit);
        DynamicObject part = put("bd_material", "id", 102L, "masterid", 102L, "number", "C-200",
                "configproperties", "1", "baseunit", unit);
        put("mpdm_materialmftinfo", "id", 201L, "number", "P-100", "masterid", product, "createorg", org);
        // Only the component's production info carries materialattr and issuemode, so the printed
        // row shows what its own record holds.
        put("mpdm_materialmftinfo", "id", 202L, "number", "C-200", "masterid", part, "createorg", org,
                "materialattr", "10030", "issuemode", "11020");
        // setMaterialInfoByMaterial takes the yield of the plan whose masterid and createorg match
        // the product and the org, so yieldrate should print 0.95; without this record it would
        // fall back to 1.
        put("mpdm_materialplan", "id", 251L, "masterid", product, "createorg", org, "yield", new BigDecimal("0.95"));
        put("mpdm_materialplan", "id", 252L, "masterid", part, "createorg", org, "wastagerate", new BigDecimal("0.02"));
        DynamicObject rule = put("pdm_bomversionrule", "id", 401L, "number", "R1");
        // Purpose "A" is the production purpose in MFTBomEditbusiness, so the product list takes
        // configproperties "" or "1". The version rule here makes createVerFilter narrow versions
        // to rule 401.
        put("mpdm_bomtype", "id", 301L, "number", "T01", "status", "C", "enable", "1", "purpose", "A",
                "configtype", "B", "versionrule", rule);
        put("pdm_ecotype", "id", 501L, "number", "ECO1", "adjustacttime", true, "adjusttype", "A");

        // The BOM form: type (the switch is confirmed), product, one component row, save.
        HostView bomView = Host.open(show("pdm_mftbom", null));
        IDataModel bom = bomView.getModel();
        bom.setValue("createorg", 1L);
        bom.setValue("type", 301L);
        bomView.answerConfirm(MessageBoxResult.Yes);
        // 201 is the product's production info record, not the bd_material id, so the printed
        // product comes from materialid.
        bom.setValue("material", 201L);
        bomView.invokeOperation("newentry");
        bom.setValue("entrytype", "A", 0);
        bom.setValue("entrymaterial", 202L, 0);
        System.out.println("pdm_mftbom: product " + name(bom.getValue("materialid")) + ", yield rate "
                + bom.getValue("yieldrate") + ", base unit " + name(bom.getValue("qtybaseunit"))
                + ", version rule " + name(bom.getValue("bomversionrule")));
        System.out.println("  row 1: component " + name(bom.getValue("entrymaterialid", 0)) + ", scrap rate "
                + bom.getValue("entryscraprate", 0) + ", issue mode " + bom.getValue("entryissuemode", 0));
        bomView.invokeOperation("save");
        // The primary key is read after the save, so it names the stored record that Store.load
        // reads back below.
        Object bomId = bom.getDataEntity().getPkValue();
        System.out.println("  saved as " + bomId + ", isDataChange " + bomView.getPageCache().get("isDataChange"));

        // The change order and the BOM it cached for its first row.
        HostView ecoView = Host.open(show("pdm_bom_eco", null));
        IDataModel eco = ecoView.getModel();
        eco.setValue("org", 1L);
        eco.createNewEntryRow("pentry");
        eco.setValue("ecotype", 501L, 0);
        eco.setValue("pentryvaliddate", new Date(), 0);
        eco.setValue("bomtype", 301L, 0);
        eco.setValue("entryversioncontrol", "A", 0);
        eco.setValue("ecobomid", "eco-1", 0);
        DynamicObject saved = Store.load("pdm_mftbom", bomId);
        DynamicObject cached = FormMeta.newData("pdm_ecobom");
        // Only these header fields are copied, and bomid gets the saved key as text.
        for (String key : Arrays.asList("id", "number", "material", "materialid", "createorg", "type", "yieldrate")) {
            cached.set(key, saved.get(key));
        }
        cached.set("bomid", String.valueOf(bomId));
        DynamicObjectCollection rows = cached.getDynamicObjectCollection("entry");
        // Two rows with modes B and C are built from the same saved component line. Both carry
        // that line's key in entrybomentryid, so the child form lists that one component twice.
        for (String mode : Arrays.asList("B", "C")) {
            DynamicObject row = rows.addNew();
            DynamicObject line = saved.getDynamicObjectCollection("entry").get(0);
            row.set("entrymode", mode);
            row.set("entrybomentryid", line.getPkValue());
            row.set("entrymaterial", line.get("entrymaterial"));
            row.set("entrymaterialid", line.get("entrymaterialid"));
        }
        // These entries are keyed for the child form: mmc_pdm_selectbomid names "eco-1", the
        // ecobomid of pentry row 0. That name is also the key holding the Base64 record, which is
        // serialized with "java", the same mode stored in SerializeCacheType.
        ecoView.getPageCache().put("SerializeCacheType", "java");
        ecoView.getPageCache().put("isDisableGroupno", "false");
        ecoView.getPageCache().put("lastindex", "0");
        ecoView.getPageCache().put("mmc_pdm_selectbomid", "eco-1");
        ecoView.getPageCache().put("eco-1", ECNLocalCacheUtils.serializeToBase64(cached, "java"));
        ecoView.focusRow("pentry", 0);

        HostView subView = Host.open(show("pdm_ecobom", ecoView.getPageId()));
        IDataModel sub = subView.getModel();
        System.out.println("pdm_ecobom: type " + name(sub.getValue("type")) + ", org " + name(sub.getValue("createorg"))
                + ", yield rate " + sub.getValue("yieldrate") + ", product no " + sub.getValue("productno")
                + ", edit button visible " + subView.isVisible("acptbi_entry_newedit"));
        for (int i = 0; i < sub.getEntryRowCount("entry"); i++) {
            System.out.println("  row " + (i + 1) + ": mode " + sub.getValue("entrymode", i) + ", component "
                    + name(sub.getValue("entrymaterialid", i)) + ", configured code editable "
                    + subView.isEnable("entryconfiguredcode", i) + ", actual time editable " + subView.isEnable("acttime", i));
        }
    }

    /**
     * keyValues alternates field and value, and the returned object is the stored record read back
     * by its key.
     */
    private static DynamicObject put(String entity, Object... keyValues) {
        DynamicObject record = Store.record(keyValues);
        Store.put(entity, record);
        return Store.load(entity, record.getPkValue());
    }

    private static FormShowParameter show(String formId, String parentPageId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setParentPageId(parentPageId);
        return parameter;
    }

    /**
     * Reference values print as their number; anything else, including null, goes through
     * String.valueOf.
     */
    private static String name(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getString("number") : String.valueOf(value);
    }
}
