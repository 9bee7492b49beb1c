/*
 * Drives the pdm_mftbom edit form through a host view and checks what it does: the pick lists it
 * offers, how product, type and component rows fill and clear each other, how side panels copy the
 * focused row, and how validity dates and the memory card choose which rows are shown. A
 * class-level setup writes routes into the route database once. Before each test, setUp builds a
 * fresh BomFixture and adds materials, production infos and BOM types. Tests open a form, set
 * values, switch tabs, click, run operations or answer confirms. They then read values, control
 * states, tips, the page cache and the forms shown.
 */
package kd.mmc.fmm.formplugin.mftbom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.HostView;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.common.util.MMCUtils;

/**
 * MFTBOMEdit's jobs on pdm_mftbom as the host runs it, then the rules and error paths
 * they rest on.
 */
public class MFTBOMEditTest {

    /**
     * New before each test. Tests use its records (product, part, org, rule, unit, warehouse,
     * location) and its factories newBom, savedBom and openEco.
     */
    private BomFixture f;
    /**
     * The form under test. newBomWithRows and datedBom replace it, and several tests reassign it
     * when they reopen a BOM or open an ECO or tree page.
     */
    private HostView view;
    /**
     * Must be reset whenever view changes, because the helpers column, materials and bizChanged
     * read this field rather than view.getModel().
     */
    private IDataModel model;

    /** Routes of the product 101: released for org 1, not released, and released for org 2. */
    @BeforeClass
    public static void routes() {
        // Runs once for the whole class, so these rows stay visible to every test; they go
        // straight to the route database through DB.execute, not through BomFixture.
        String route = "insert into T_PDM_ROUTE (FID, FSTATUS, FENABLE, FMATERIALID, FCREATEORGID) values (?,?,?,?,?)";
        String op = "insert into T_PDM_ROUTEOPERATION (FID, FPARENTID, FOPERATIONID, FOPERATIONNO, FOPERATIONDESC,"
                + " FWORKCENTERID) values (?,?,?,?,?,?)";
        // All three routes belong to material 101 and differ only in status and create org.
        // operationPicker expects exactly one operation, 0010 with P1: the values of the row that
        // shares its FID with route 7101, the status C route of org 1.
        DB.execute(MMCUtils.scmDBRoute, route, 7101L, "C", "1", 101L, 1L);
        DB.execute(MMCUtils.scmDBRoute, route, 7102L, "A", "1", 101L, 1L);
        DB.execute(MMCUtils.scmDBRoute, route, 7103L, "C", "1", 101L, 2L);
        // Every operation carries work center 901, the same work center
        // pickListsOfTheSidePanelAndRows puts on its row.
        DB.execute(MMCUtils.scmDBRoute, op, 7101L, "P1", 8101L, "0010", "Cut", 901L);
        DB.execute(MMCUtils.scmDBRoute, op, 7102L, "P2", 8102L, "0020", "Draft", 901L);
        DB.execute(MMCUtils.scmDBRoute, op, 7103L, "P3", 8103L, "0030", "Other org", 901L);
    }

    @Before
    public void setUp() {
        // A new fixture per test; the records below come on top of whatever it puts.
        f = new BomFixture();
        // Materials 104 to 107 differ in configproperties, isvariant and base unit. 104 and 105
        // are the products newBomFromTheTreeTakesItsDefaultsAndOptionControl contrasts. 104's base
        // unit is the unit, pk 21, that rowFieldRules expects on a row.
        BomFixture.put("bd_material", "id", 104L, "masterid", 104L, "number", "K-400", "configproperties", "3",
                "isvariant", false, "baseunit", f.unit);
        BomFixture.put("bd_material", "id", 105L, "masterid", 105L, "number", "K-500", "configproperties", "2",
                "isvariant", false);
        BomFixture.put("bd_material", "id", 106L, "masterid", 106L, "number", "V-600", "configproperties", "1",
                "isvariant", true);
        BomFixture.put("bd_material", "id", 107L, "masterid", 107L, "number", "J-700", "configproperties", "1",
                "isvariant", false);
        // Production infos 204 and 205 are flagged as joint products in the fixture org. 204, on
        // material 107, is the co-product material the pick-list tests set on a co-product row.
        BomFixture.put("mpdm_materialmftinfo", "id", 204L, "masterid", Store.load("bd_material", 107L),
                "createorg", f.org, "isjointproduct", true);
        BomFixture.put("mpdm_materialmftinfo", "id", 205L, "masterid", Store.load("bd_material", 105L),
                "createorg", f.org, "isjointproduct", true);
        BomFixture.put("mpdm_materialmftinfo", "id", 206L, "masterid", Store.load("bd_material", 106L),
                "createorg", f.org);
        // Version rule of both extra types, so a switch to type 302 or 303 shows up as
        // bomversionrule becoming 402.
        BomFixture.put("pdm_bomversionrule", "id", 402L, "number", "R2");
        // Type 302 (configtype A) makes optioncontrol required after a switch; type 303
        // (configtype B) does not. Both appear beside the fixture's type 301 in the type list.
        BomFixture.put("mpdm_bomtype", "id", 302L, "number", "T02", "status", "C", "enable", "1", "purpose", "C",
                "configtype", "A", "versionrule", Store.load("pdm_bomversionrule", 402L));
        BomFixture.put("mpdm_bomtype", "id", 303L, "number", "T03", "status", "C", "enable", "1", "purpose", "A",
                "configtype", "B", "versionrule", Store.load("pdm_bomversionrule", 402L));
    }

    // ------------------------------------------------------------------ one test a job

    @Test
    public void newBom() {
        // No id and no parent page. Until a type is chosen, the product fields are disabled and
        // the material and option columns are hidden.
        view = BomFixture.open("pdm_mftbom", null, null);
        assertFalse(view.isEnable("material"));
        assertFalse(view.isEnable("materialid"));
        assertFalse(view.isVisible("materialid"));
        assertFalse(view.isVisible("entrymaterialid"));
        assertFalse(view.isVisible("optioncontrol"));
    }

    @Test
    public void openSavedBom() {
        // 9201 is a BOM of its own for f.part. That is why the first row's hasbom is expected true
        // and the second row's false.
        Object id = f.savedBom();
        BomFixture.put("pdm_mftbom", "id", 9201L, "materialid", f.part, "entry", new ArrayList<DynamicObject>());
        DynamicObject saved = Store.load("pdm_mftbom", id);
        // The rule is cleared in the store, yet the form shows 401 on open without marking the
        // field as a business change.
        saved.set("bomversionrule", null);
        // The sub-entry row given to the second component is what its hasconfigrule reflects:
        // [false, true].
        saved.getDynamicObjectCollection("entry").get(1).getDynamicObjectCollection("subentryentity").addNew();
        Store.put("pdm_mftbom", saved);

        view = BomFixture.open("pdm_mftbom", id, null);
        model = view.getModel();
        assertFalse(view.isVisible("materialid"));
        assertTrue(view.isVisible("entryseq"));
        assertFalse(view.isEnable("entrymaterialid"));
        assertEquals(401L, pk(model.getValue("bomversionrule")));
        assertFalse(bizChanged("bomversionrule_id"));
        assertEquals(Arrays.asList(true, false), column("hasbom"));
        assertEquals(Arrays.asList(false, true), column("hasconfigrule"));
        assertFalse(view.isVisible("optioncontrol"));
    }

    @Test
    public void pickListsOfTheProductAndComponents() {
        // Versions 701 and 702 use the fixture rule for product and part; 703 has the product
        // under rule 402, 704 has material 107 under the fixture rule. Only the version whose
        // material and rule both match the picker is expected: 701, 702 or 704.
        BomFixture.put("pdm_bomversion", "id", 701L, "material", f.product, "versionrule", f.rule);
        BomFixture.put("pdm_bomversion", "id", 702L, "material", f.part, "versionrule", f.rule);
        BomFixture.put("pdm_bomversion", "id", 703L, "material", f.product, "versionrule", Store.load("pdm_bomversionrule", 402L));
        BomFixture.put("pdm_bomversion", "id", 704L, "material", Store.load("bd_material", 107L), "versionrule", f.rule);
        newBomWithRows(202L);
        view.invokeOperation("newcopentry");
        // Co-product row of type "1" with material 204. It brings 204 into the production-info
        // list and 107 into the master list, and makes 704 its version.
        model.setValue("copentrytype", "1", 0);
        model.setValue("copentrymaterial", 204L, 0);

        // ids() runs each list's own filters against its entity and sorts the ids, so each
        // expectation is the set of records the form lets through.
        assertEquals(Arrays.asList(201L, 202L, 203L, 204L), ids(view.openF7("material", -1)));
        assertEquals(Arrays.asList(101L, 102L, 103L, 107L), ids(view.openF7("materialid", -1)));
        assertEquals(Arrays.asList(701L), ids(view.openF7("version", -1)));
        assertEquals(Arrays.asList(201L, 202L, 203L, 204L), ids(view.openF7("entrymaterial", 0)));
        // Same as the product list minus 101, the BOM's own product.
        assertEquals(Arrays.asList(102L, 103L, 107L), ids(view.openF7("entrymaterialid", 0)));
        assertEquals(Arrays.asList(702L), ids(view.openF7("entryversion", 0)));
        // Only 204 is expected, although 205 is also flagged as a joint product.
        assertEquals(Arrays.asList(204L), ids(view.openF7("copentrymaterial", 0)));
        assertEquals(Arrays.asList(704L), ids(view.openF7("copentryversion", 0)));
    }

    @Test
    public void pickListsOfTheSidePanelAndRows() {
        BomFixture.put("bd_location", "id", 612L, "number", "L2");
        BomFixture.put("bd_warehouse", "id", 602L, "number", "W2");
        // Setup 631 has startstatus B for the fixture warehouse 601; setup 632 has A for warehouse
        // 602. Only 601 is expected in the panel's warehouse list.
        BomFixture.put("im_warehousesetup", "id", 631L, "org", f.org, "warehouse", f.warehouse, "startstatus", "B", "enable", "1");
        BomFixture.put("im_warehousesetup", "id", 632L, "org", f.org, "warehouse", Store.load("bd_warehouse", 602L),
                "startstatus", "A", "enable", "1");
        // Replace plans keyed by their main material: 801 for 202, 802 for 203. With the row of
        // 202 focused, only 801 is expected.
        BomFixture.put("pdm_replaceplan", "id", 801L, "mainmaterentry", Arrays.asList(Store.record("material", 202L)));
        BomFixture.put("pdm_replaceplan", "id", 802L, "mainmaterentry", Arrays.asList(Store.record("material", 203L)));
        DynamicObject center = BomFixture.put("pdm_workcenter", "id", 901L, "number", "WC1");
        // Workstation 911 is in work center 901, 912 in 902. Setting 901 on the row narrows the
        // workstation list to 911.
        BomFixture.put("pdm_workstation", "id", 911L, "workcenter", center);
        BomFixture.put("pdm_workstation", "id", 912L, "workcenter", 902L);
        BomFixture.put("pdm_chararule", "id", 921L, "number", "CR1");
        BomFixture.put("pdm_chararule", "id", 922L, "number", "CR2");
        newBomWithRows(202L);
        model.setValue("workcenter", 901L, 0);
        model.createNewEntryRow("subentryentity");
        // Rule 921 is already used on the sub-entry row, and only 922 is expected in that row's
        // list.
        model.setValue("chararuleno", 921L, 0);
        // Visiting the rule tab and then the control tab fills the panels the _ctrl lists below
        // read from.
        view.selectTab("tab_entry", "tabpage_chararule");
        view.selectTab("tab_entry", "tabpage_entrycontrol");

        // The out-warehouse and out-location lists are expected empty here, where no out org has
        // been set on the panel.
        assertEquals(Arrays.asList(611L), ids(view.openF7("entrylocation_ctrl", -1)));
        assertEquals(Collections.emptyList(), ids(view.openF7("entryoutlocation_ctrl", -1)));
        assertEquals(Arrays.asList(601L), ids(view.openF7("entrywarehouse_ctrl", -1)));
        assertEquals(Collections.emptyList(), ids(view.openF7("entryoutwarehouse_ctrl", -1)));
        assertEquals(Arrays.asList(801L), ids(view.openF7("entryreplaceplan_ctrl", -1)));
        assertEquals(Arrays.asList(911L), ids(view.openF7("workstation", 0)));
        assertEquals(Arrays.asList(922L), ids(view.openF7("chararuleno", 0)));
        assertEquals(Arrays.asList(301L, 302L, 303L), ids(view.openF7("type", -1)));
    }

    @Test
    public void operationPicker() {
        newBomWithRows(202L);
        view.selectTab("tab_entry", "tabpage_entrycontrol");
        // Needs a component row focused and a product on the BOM; pickerNeedsAProductAndAPanelRow
        // shows no dialog otherwise.
        view.click("entryoperationnumber_ctrl");
        FormShowParameter dialog = lastShown();
        assertEquals("pdm_dataselect_operationw", dialog.getFormId());
        List<Map<String, Object>> list = dialog.getCustomParam("list");
        // Of the three operations in routes(), only the one of route 7101 is passed, which matches
        // route status C and org 1.
        assertEquals(1, list.size());
        assertEquals("0010", list.get(0).get("operationno"));
        assertEquals("P1", list.get(0).get("processseq"));
        // A null row in the answer sends the picked number and sequence to the panel field and to
        // the focused component row, row 0.
        view.closeForm(dialog, answer(null));
        assertEquals("0010", model.getValue("entryoperationnumber_ctrl"));
        assertEquals("0010", model.getValue("entryoperationnumber", 0));
        assertEquals("P1", model.getValue("entryprocessseq", 0));

        // Two co-product rows; the click acts on the later one, so the dialog carries row 1 and
        // the answer's row 1 fills only that row.
        view.invokeOperation("newcopentry");
        view.invokeOperation("newcopentry");
        view.click("copentryoperationnum");
        dialog = lastShown();
        assertEquals(1, (int) dialog.getCustomParam("row"));
        view.closeForm(dialog, answer(1));
        assertEquals("0010", model.getValue("copentryoperationnum", 1));
        assertEquals("P1", model.getValue("copentryprocessseq", 1));
        assertNull(model.getValue("copentryoperationnum", 0));
    }

    @Test
    public void productAndTypeEdits() {
        view = f.newBom();
        model = view.getModel();
        // Defaults of the fixture's new BOM: product 101, yield rate 0.95, base unit 21.
        assertEquals(101L, pk(model.getValue("materialid")));
        assertEquals(new BigDecimal("0.95"), model.getValue("yieldrate"));
        assertEquals(21L, pk(model.getValue("qtybaseunit")));

        view.invokeOperation("newcopentry");
        // Changing the product moves material to the matching production info 202, resets the
        // yield rate to 1 and empties the co-product rows.
        model.setValue("materialid", 102L);
        assertEquals(202L, pk(model.getValue("material")));
        assertEquals(BigDecimal.ONE, model.getValue("yieldrate"));
        assertEquals(0, model.getEntryRowCount("copentry"));

        BomFixture.addRow(view, 202L);
        BomFixture.put("pdm_wbs", "id", 951L, "number", "WBS1");
        model.setValue("wbs", 951L);
        // With component rows present, the type change asks for confirmation. No keeps type 301,
        // the row and the old layout, and the BOM still saves.
        model.setValue("type", 302L);
        assertEquals(1, view.getConfirms().size());
        view.answerConfirm(MessageBoxResult.No);
        assertEquals(301L, pk(model.getValue("type")));
        assertEquals(1, model.getEntryRowCount("entry"));
        assertFalse("the old type's layout", view.isMustInput("optioncontrol"));
        assertTrue(view.isVisible("entryseq"));
        assertFalse(view.isVisible("featuremattab"));
        assertTrue(view.isEnable("replaceno"));
        assertTrue(view.invokeOperation("save").isSuccess());

        // The same change answered Yes takes type 302: the rows go, the rule becomes 402,
        // optioncontrol turns required and wbs is cleared.
        model.setValue("type", 302L);
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals(302L, pk(model.getValue("type")));
        assertEquals(0, model.getEntryRowCount("entry"));
        assertEquals(402L, pk(model.getValue("bomversionrule")));
        assertTrue(view.isMustInput("optioncontrol"));
        assertNull(model.getValue("wbs"));
    }

    @Test
    public void componentRowEdits() {
        newBomWithRows(202L, 203L);
        // Row 0 is filled from production info 202: master 102, number, attributes, supply org 1,
        // warehouse 601, location 611, key flag and scrap rate 0.02.
        assertEquals(102L, pk(model.getValue("entrymaterialid", 0)));
        assertEquals("C-200", model.getValue("entrynumber", 0));
        assertEquals("10050", model.getValue("entrymaterialattr", 0));
        assertEquals("11020", model.getValue("entryissuemode", 0));
        assertEquals(1L, pk(model.getValue("entrysupplyorg", 0)));
        assertEquals(601L, pk(model.getValue("entrywarehouse", 0)));
        assertEquals(611L, pk(model.getValue("entrylocation", 0)));
        assertEquals(Boolean.TRUE, model.getValue("entryiskey", 0));
        assertEquals(new BigDecimal("0.02"), model.getValue("entryscraprate", 0));
        assertEquals(Boolean.FALSE, model.getValue("entryisjumplevel", 0));
        assertTrue(view.isEnable("entryisjumplevel", 0));
        assertFalse(view.isEnable("entryconfiguredcode", 0));
        // Row 1, from info 203, arrives ticked as jump level and locked; row 0 stays editable.
        assertEquals(Boolean.TRUE, model.getValue("entryisjumplevel", 1));
        assertFalse(view.isEnable("entryisjumplevel", 1));
        // Adding rows sets the page cache flag isDataChange to "true"; a save puts it back to
        // "false".
        assertEquals("true", view.getPageCache().get("isDataChange"));

        // Quantity type C stores the row's scrap rate under "wastagerate-" plus the row's master
        // id, here 102 gives "0.02". stepQuantityRefusedForPhantomAndJumpLevelRows shows no entry
        // is stored when C is refused.
        model.setValue("entryqtytype", "C", 0);
        assertEquals("0.02", view.getPageCache().get("wastagerate-102"));
    }

    @Test
    public void sidePanelOwnerTypeCopiedBackToTheRow() {
        newBomWithRows(202L);
        view.selectTab("tab_entry", "tabpage_entrycontrol");
        assertEquals(601L, pk(model.getValue("entrywarehouse_ctrl")));

        // Supplier as owner type enables the owner field, clears the panel's supply org, sets
        // issue mode 11040 and pushes the owner type, mode and cleared warehouse and location to
        // row 0.
        model.setValue("entryownertype_ctrl", "bd_supplier");
        assertTrue(view.isEnable("entryowner_ctrl"));
        assertTrue(view.isVisible("entryowner_ctrl"));
        assertNull(model.getValue("entrysupplyorg_ctrl"));
        assertEquals("11040", model.getValue("entryissuemode_ctrl"));
        assertEquals("bd_supplier", model.getValue("entryownertype", 0));
        assertNull(model.getValue("entrywarehouse", 0));
        assertNull(model.getValue("entrylocation", 0));
        assertEquals("11040", model.getValue("entryissuemode", 0));

        model.setValue("entryownertype_ctrl", "bd_customer");
        assertEquals("11010", model.getValue("entryissuemode", 0));

        // Back to bos_org, the owner is locked again and row 0 gets the values it had from
        // production info 202: warehouse 601, location 611, supply org 1, mode 11020.
        model.setValue("entryownertype_ctrl", "bos_org");
        assertFalse(view.isEnable("entryowner_ctrl"));
        assertEquals(601L, pk(model.getValue("entrywarehouse_ctrl")));
        assertEquals(611L, pk(model.getValue("entrylocation", 0)));
        assertEquals(1L, pk(model.getValue("entrysupplyorg", 0)));
        assertEquals("11020", model.getValue("entryissuemode", 0));
    }

    @Test
    public void rowsByValidityDate() {
        // datedBom: row of 102 valid 2020-01-01 to 2020-12-31, row of 103 valid from 2021-01-01.
        view = BomFixture.open("pdm_mftbom", datedBom(), null);
        model = view.getModel();
        model.setValue("querycondition", "C");
        assertTrue(view.isVisible("querydate"));
        // Condition C shows only rows valid on querydate. June 2020 gives 102, June 2022 gives
        // 103. On 2021-01-01 it gives 103, so the valid date itself counts as valid.
        model.setValue("querydate", date(2020, 6, 1));
        assertEquals(Arrays.asList(102L), materials());
        model.setValue("querydate", date(2022, 6, 1));
        assertEquals(Arrays.asList(103L), materials());
        model.setValue("querydate", date(2021, 1, 1));
        assertEquals("from the valid date on", Arrays.asList(103L), materials());
        // Clearing the date does not stick: the previous date, 2021-01-01, comes back.
        model.setValue("querydate", null);
        assertEquals(date(2021, 1, 1), model.getValue("querydate"));

        // A shows all rows and hides the date. D sets the date to the present, checked here to
        // within the last minute, and shows only 103.
        model.setValue("querycondition", "A");
        assertFalse(view.isVisible("querydate"));
        assertEquals(Arrays.asList(102L, 103L), materials());

        model.setValue("querycondition", "D");
        assertTrue(((Date) model.getValue("querydate")).getTime() > System.currentTimeMillis() - 60000L);
        assertEquals(Arrays.asList(103L), materials());
    }

    @Test
    public void tabSwitchFillsTheSidePanel() {
        newBomWithRows(202L, 203L);
        // Focus row 0 and switch to the control tab: the panel is filled from row 0 (seq 1,
        // material 202, attribute 10050), and the fill does not count as a business change.
        view.focusRow("entry", 0);
        view.selectTab("tab_entry", "tabpage_entrycontrol");
        assertEquals(1, model.getValue("entryseq_ctrl"));
        assertEquals(202L, pk(model.getValue("entrymaterial_ctrl")));
        assertEquals("10050", model.getValue("entrymaterialattr_ctrl"));
        assertTrue(view.isEnable("entryisjumplevel_ctrl"));
        assertTrue(view.isEnable("entrylocation_ctrl"));
        assertFalse(view.isVisible("entryoutorg_ctrl"));
        assertTrue(view.isMustInput("entryoperationnumber_ctrl"));
        assertFalse("the panel is no edit", bizChanged("entrymaterial_ctrl"));

        // Focus moves to row 1 and the quantity tab fills from it. The control panel's operation
        // number is no longer required.
        view.focusRow("entry", 1);
        view.selectTab("tab_entry", "tabpage_qtyentry");
        assertEquals("10030", model.getValue("entrymaterialattr_qty"));
        assertFalse(view.isMustInput("entryoperationnumber_ctrl"));
    }

    @Test
    public void addedRows() {
        newBomWithRows(202L);
        model.setValue("entryqtytype", "C", 0);
        view.selectTab("tab_entry", "tabpage_qtyentry");
        // A new quantity row takes the component's scrap rate 0.02. A row inserted at 0 also gets
        // it, while the edited row, now at index 1, keeps 1.
        model.createNewEntryRow("qtyentry");
        assertEquals(new BigDecimal("0.02"), model.getValue("qtyentryscraprate", 0));
        model.setValue("qtyentryscraprate", BigDecimal.ONE, 0);
        model.insertEntryRow("qtyentry", 0);
        assertEquals("the inserted row", new BigDecimal("0.02"), model.getValue("qtyentryscraprate", 0));
        assertEquals(BigDecimal.ONE, model.getValue("qtyentryscraprate", 1));

        // A new component row: seq 2, invalid date 2999-12-31, valid date not later than now,
        // material attribute and feature type locked.
        view.invokeOperation("newentry");
        assertEquals(2, model.getValue("entryseq", 1));
        assertEquals(date(2999, 12, 31), model.getValue("entryinvaliddate", 1));
        assertFalse(((Date) model.getValue("entryvaliddate", 1)).after(new Date()));
        assertFalse(view.isEnable("entrymaterialattr", 1));
        assertFalse(view.isEnable("featuretype", 1));
    }

    @Test
    public void afterOperations() {
        newBomWithRows(202L, 203L);
        view.focusRow("entry", 0);
        view.selectTab("tab_entry", "tabpage_qtyentry");
        // nextentry refills the quantity panel from row 1, as a click on the row would.
        view.invokeOperation("nextentry");
        assertEquals("10030", model.getValue("entrymaterialattr_qty"));

        // A successful save returns to the main entry tab, drops the row focus to -1 and resets
        // isDataChange. operationWithErrorsChangesNothing checks the opposite when the save fails.
        view.invokeOperation("save");
        assertEquals("tabpage_entry", ((Tab) view.getControl("tab_entry")).getCurrentTab());
        assertEquals(-1, ((EntryGrid) view.getControl("entry")).getEntryState().getFocusRow());
        assertEquals("false", view.getPageCache().get("isDataChange"));

        // The auto-assign dialog's page id joins bd_autoassign, the entity pdm_mftbom and this
        // form's page id.
        view.invokeOperation("bomautoassign");
        FormShowParameter shown = lastShown();
        assertEquals("bd_autoassign", shown.getFormId());
        assertEquals("bd_autoassignpdm_mftbom" + view.getPageId(), shown.getPageId());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void newBomFromTheTreeTakesItsDefaultsAndOptionControl() {
        // Defaults come as JSON in the dynamicObject parameter. Product 104 shows optioncontrol
        // with A; 105 hides it with C.
        view = fromTree(null, "{\"createorg\":1,\"type\":302,\"materialid\":104}");
        model = view.getModel();
        assertEquals(302L, pk(model.getValue("type")));
        assertEquals(104L, pk(model.getValue("materialid")));
        assertTrue(view.isVisible("optioncontrol"));
        assertEquals("A", model.getValue("optioncontrol"));

        view = fromTree(null, "{\"createorg\":1,\"type\":302,\"materialid\":105}");
        assertFalse(view.isVisible("optioncontrol"));
        assertEquals("C", view.getModel().getValue("optioncontrol"));
    }

    @Test
    public void openUnderTheBomTree() {
        Object id = f.savedBom();
        // Opened from the tree with isBom set: title panel hidden, its page id recorded in the
        // tree's cache as childPageId, header fields locked.
        view = fromTree(id, null);
        HostView tree = (HostView) view.getParentView();
        assertFalse(view.isVisible("titleapanel"));
        assertEquals(view.getPageId(), tree.getPageCache().get("childPageId"));
        for (String key : Arrays.asList("type", "material", "materialid", "version", "auxproperty", "createorg")) {
            assertFalse(key, view.isEnable(key));
        }
        assertFalse(view.isVisible("materialid"));

        // Without isBom, as the main product, the type is editable again.
        view = BomFixture.open("pdm_mftbom", id, tree.getPageId(), "allNodeId", 1L, "isMainProduct", true);
        assertTrue(view.isEnable("type"));

        // Not the main product: type, yield rate and both entries are locked, and materialid stays
        // visible.
        view = BomFixture.open("pdm_mftbom", id, tree.getPageId(), "allNodeId", 1L, "isMainProduct", false);
        for (String key : Arrays.asList("type", "yieldrate", "entry", "copentry")) {
            assertFalse(key, view.isEnable(key));
        }
        assertTrue("stops before the type rules", view.isVisible("materialid"));
    }

    @Test
    public void memoryCardOfAnAuditedBom() {
        Object id = datedBom();
        DynamicObject saved = Store.load("pdm_mftbom", id);
        // Status C makes the saved BOM count as audited for the memory card test.
        saved.set("status", "C");
        Store.put("pdm_mftbom", saved);
        // Each card has condition and date; opening the BOM applies them. C with June 2020 shows
        // only 102. D replaces the date with now, so only 103. A clears and hides the date and
        // shows every row.
        memoryCard("C", date(2020, 6, 1));
        view = BomFixture.open("pdm_mftbom", id, null);
        model = view.getModel();
        assertEquals("C", model.getValue("querycondition"));
        assertEquals(date(2020, 6, 1), model.getValue("querydate"));
        assertTrue(view.isVisible("querydate"));
        assertEquals(Arrays.asList(102L), materials());

        memoryCard("D", date(2020, 6, 1));
        view = BomFixture.open("pdm_mftbom", id, null);
        model = view.getModel();
        assertTrue(((Date) model.getValue("querydate")).after(date(2021, 1, 1)));
        assertEquals(Arrays.asList(103L), materials());

        memoryCard("A", date(2020, 6, 1));
        view = BomFixture.open("pdm_mftbom", id, null);
        model = view.getModel();
        assertNull(model.getValue("querydate"));
        assertFalse(view.isVisible("querydate"));
        assertEquals(Arrays.asList(102L, 103L), materials());
    }

    @Test
    public void listRefusedWithoutACoProductTypeOrAUser() {
        newBomWithRows(202L);
        view.invokeOperation("newcopentry");
        // A co-product row without a type gets no list at all, only a tip.
        assertNull(view.openF7("copentrymaterial", 0));
        assertEquals("请选择联副产品类型。", lastTip());

        // With user id 0 the product list opens with no filters, and a tip is shown.
        RequestContext.get().setCurrUserId(0L);
        assertTrue(view.openF7("material", -1).getListFilterParameter().getQFilters().isEmpty());
        assertEquals("当前用户ID获取失败。", lastTip());
    }

    @Test
    public void typeListOfABomExpansionAndEcoComponentList() {
        // 9202 is a BOM of the fixture product with type 303. When the form is opened with
        // bomExpandId, the type list for material 201 is expected to offer only 303.
        BomFixture.put("pdm_mftbom", "id", 9202L, "materialid", f.product, "type", Store.load("mpdm_bomtype", 303L),
                "entry", new ArrayList<DynamicObject>());
        view = BomFixture.open("pdm_mftbom", null, null, "bomExpandId", 1L);
        model = view.getModel();
        model.setValue("type", 301L);
        view.answerConfirm(MessageBoxResult.Yes);
        model.setValue("material", 201L);
        assertEquals(Arrays.asList(303L), ids(view.openF7("type", -1)));

        // On an ECO copy with co-product 204, the component lists leave out 107 and 204, which
        // pickListsOfTheProductAndComponents does include.
        view = f.openEco(BomFixture.cachedEcoBom(f.savedBom()), "A", new Date());
        model = view.getModel();
        view.invokeOperation("newcopentry");
        model.setValue("copentrymaterial", 204L, 0);
        view.invokeOperation("newentry");
        assertEquals(Arrays.asList(102L, 103L), ids(view.openF7("entrymaterialid", 0)));
        assertEquals(Arrays.asList(201L, 202L, 203L), ids(view.openF7("entrymaterial", 0)));
    }

    @Test
    public void pickerNeedsAProductAndAPanelRow() {
        view = BomFixture.open("pdm_mftbom", null, null);
        model = view.getModel();
        model.setValue("type", 301L);
        view.answerConfirm(MessageBoxResult.Yes);
        view.invokeOperation("newcopentry");
        // With no product, the co-product operation picker gives a tip, focuses material and opens
        // nothing.
        view.click("copentryoperationnum");
        assertEquals("请先设置BOM的“产品编码”。", lastTip());
        assertEquals("material", view.getFocusedKey());
        assertTrue(view.getShownForms().isEmpty());

        view = f.newBom();
        // The fixture BOM has no component row, so the panel picker opens nothing.
        view.click("entryoperationnumber_ctrl");
        assertTrue("no panel row", view.getShownForms().isEmpty());
    }

    @Test
    public void productOfAConfiguredTypeTicksItsRows() {
        view = BomFixture.open("pdm_mftbom", null, null);
        model = view.getModel();
        model.setValue("createorg", 1L);
        // Type 302 then product 104: optioncontrol shows A, and the component row already there
        // gets opt ticked.
        model.setValue("type", 302L);
        view.answerConfirm(MessageBoxResult.Yes);
        BomFixture.addRow(view, 202L);
        model.setValue("materialid", 104L);
        assertTrue(view.isVisible("optioncontrol"));
        assertEquals("A", model.getValue("optioncontrol"));
        assertEquals(Boolean.TRUE, model.getValue("opt", 0));
    }

    @Test
    public void noToAFirstTypeLeavesTheFormWithoutAType() {
        view = BomFixture.open("pdm_mftbom", null, null);
        model = view.getModel();
        // No to the first type leaves no type, and the product fields stay locked as on a new
        // form.
        model.setValue("type", 302L);
        view.answerConfirm(MessageBoxResult.No);
        assertNull(model.getValue("type"));
        assertFalse(view.isEnable("material"));
        assertFalse(view.isEnable("materialid"));
    }

    @Test
    public void typeSwitchWithoutConfirmFromTheTreeAndOnEco() {
        view = f.newBom();
        model = view.getModel();
        view.invokeOperation("newcopentry");
        // With only a co-product row, switching to 303 needs no confirm. The co-product rows are
        // cleared, rule 402 is taken, and optioncontrol stays optional under configtype B.
        model.setValue("type", 303L);
        assertTrue(view.getConfirms().isEmpty());
        assertEquals(0, model.getEntryRowCount("copentry"));
        assertEquals(402L, pk(model.getValue("bomversionrule")));
        assertFalse(view.isMustInput("optioncontrol"));

        // From the tree, a type change asks for confirmation even with no rows.
        view = fromTree(null, "{\"createorg\":1,\"type\":301}");
        view.getModel().setValue("type", 303L);
        assertEquals(1, view.getConfirms().size());

        // On an ECO the switch clears the new component row without asking.
        view = f.openEco(BomFixture.cachedEcoBom(f.savedBom()), "A", new Date());
        view.invokeOperation("newentry");
        view.getModel().setValue("type", 302L);
        assertTrue(view.getConfirms().isEmpty());
        assertEquals(0, view.getModel().getEntryRowCount("entry"));
        assertEquals(402L, pk(view.getModel().getValue("bomversionrule")));
    }

    @Test
    public void stepQuantityRefusedForPhantomAndJumpLevelRows() {
        newBomWithRows(202L, 203L);
        // Row 1, the phantom, refuses quantity type C: the value is cleared, a tip names row 2,
        // and no wastage rate is cached.
        model.setValue("entryqtytype", "C", 1);
        assertNull(model.getValue("entryqtytype", 1));
        assertEquals("第2行组件“物料属性”为“虚拟”，“用量类型”不能为“阶梯”。", lastTip());
        assertNull(view.getPageCache().get("wastagerate-103"));

        // Once row 0 is a jump-level row, it refuses C the same way.
        model.setValue("entryisjumplevel", true, 0);
        model.setValue("entryqtytype", "C", 0);
        assertNull(model.getValue("entryqtytype", 0));
        assertEquals("第1行组件为跳层件，“用量类型”不能为“阶梯”。", lastTip());
        assertNull(view.getPageCache().get("wastagerate-102"));
    }

    @Test
    public void rowFieldRules() {
        // Warehouse 602 is built with no location settings. Info 208 gives the part this warehouse
        // together with the fixture location, and the row is expected to take the warehouse but no
        // location.
        DynamicObject noLocations = BomFixture.put("bd_warehouse", "id", 602L, "number", "W2");
        BomFixture.put("mpdm_materialmftinfo", "id", 208L, "masterid", f.part, "createorg", f.org,
                "warehouse", noLocations, "location", f.location);
        BomFixture.put("mpdm_materialmftinfo", "id", 207L, "masterid", Store.load("bd_material", 104L),
                "createorg", f.org, "materialattr", "10040");
        DynamicObject joint = BomFixture.put("bd_material", "id", 108L, "number", "J-800", "isenablematerialversion", true);
        BomFixture.put("mpdm_materialmftinfo", "id", 209L, "masterid", joint, "createorg", f.org, "isjointproduct", true);
        BomFixture.put("pdm_bomversion", "id", 705L, "material", 108L, "createorg", f.org, "versionrule", f.rule);
        BomFixture.put("pdm_workstation", "id", 911L, "number", "WS1");
        BomFixture.put("pdm_workcenter", "id", 901L, "number", "WC1");
        newBomWithRows(202L);
        model.setValue("entrymaterial", 208L, 0);
        assertEquals(602L, pk(model.getValue("entrywarehouse", 0)));
        assertNull("the warehouse uses no locations", model.getValue("entrylocation", 0));

        // Setting master 104 picks its info 207, with attribute 10040 and base unit 21, and locks
        // the jump-level flag.
        model.setValue("entrymaterialid", 104L, 0);
        assertEquals(207L, pk(model.getValue("entrymaterial", 0)));
        assertEquals(21L, pk(model.getValue("entryunit", 0)));
        assertEquals(Boolean.FALSE, model.getValue("entryisjumplevel", 0));
        assertFalse("a purchased part", view.isEnable("entryisjumplevel", 0));
        model.setValue("entrymaterial", null, 0);
        assertNull(model.getValue("entryunit", 0));
        // Info 205 (material 105) unlocks the configured code; entry type B then clears both
        // material fields and locks the attribute.
        model.setValue("entrymaterial", 205L, 0);
        assertTrue("a configured material", view.isEnable("entryconfiguredcode", 0));
        model.setValue("entrytype", "B", 0);
        assertNull(model.getValue("entrymaterial", 0));
        assertNull(model.getValue("entrymaterialid", 0));
        assertFalse(view.isEnable("entrymaterialattr", 0));

        // Setting a work center after a workstation clears the workstation.
        model.setValue("workstation", 911L, 0);
        model.setValue("workcenter", 901L, 0);
        assertNull(model.getValue("workstation", 0));
        model.setValue("featuretype", "B", 0);
        assertEquals(Boolean.TRUE, model.getValue("opt", 0));
        view.invokeOperation("newcopentry");
        // Co-product info 209 brings master 108 and version 705, the version of 108 in the fixture
        // org and rule.
        model.setValue("copentrymaterial", 209L, 0);
        assertEquals(108L, pk(model.getValue("copentrymaterialid", 0)));
        assertEquals(705L, pk(model.getValue("copentryversion", 0)));

        view = f.newBom();
        // The flag is forced to "false" first, so the check shows a panel edit alone leaves it
        // unchanged.
        view.getPageCache().put("isDataChange", "false");
        view.getModel().setValue("entryleadtime_ctrl", 5);
        assertEquals("a panel field is no edit", "false", view.getPageCache().get("isDataChange"));
    }

    @Test
    public void panelRules() {
        newBomWithRows(202L);
        view.selectTab("tab_entry", "tabpage_entrycontrol");
        // Stock allocation opens the out org. The out warehouse unlocks once an org is set, and
        // the out location once a warehouse is set. Each value is copied to row 0, and unticking
        // clears them.
        model.setValue("entryisstockalloc_ctrl", true);
        assertTrue(view.isEnable("entryoutorg_ctrl"));
        assertTrue(view.isVisible("entryoutwarehouse_ctrl"));
        model.setValue("entryoutorg_ctrl", 1L);
        assertTrue(view.isEnable("entryoutwarehouse_ctrl"));
        assertFalse(view.isEnable("entryoutlocation_ctrl"));
        model.setValue("entryoutwarehouse_ctrl", 601L);
        assertTrue(view.isEnable("entryoutlocation_ctrl"));
        assertEquals(1L, pk(model.getValue("entryoutorg", 0)));
        assertEquals(601L, pk(model.getValue("entryoutwarehouse", 0)));
        model.setValue("entryisstockalloc_ctrl", false);
        assertFalse(view.isVisible("entryoutorg_ctrl"));
        assertNull(model.getValue("entryoutwarehouse", 0));

        // A bulk material sets issue mode 11040 on the row and locks the panel's mode.
        model.setValue("entryisbulkmaterial_ctrl", true);
        assertEquals("11040", model.getValue("entryissuemode", 0));
        assertFalse(view.isEnable("entryissuemode_ctrl"));

        // After quantity type C, ticking jump level on the panel is undone on both panel and row,
        // with a tip.
        model.setValue("entryqtytype_ctrl", "C");
        model.setValue("entryisjumplevel_ctrl", true);
        assertEquals(Boolean.FALSE, model.getValue("entryisjumplevel_ctrl"));
        assertEquals(Boolean.FALSE, model.getValue("entryisjumplevel", 0));
        assertEquals("选中行组件“用量类型”为“阶梯用量”，不能设置为跳层。", lastTip());

        view.selectTab("tab_entry", "tabpage_matchctlentry");
        // The option panel's feature type is copied to the focused row.
        model.setValue("featuretype_optctl", "B");
        assertEquals("B", model.getValue("featuretype", 0));
    }

    @Test
    public void noFilterOnUnsavedOrEcoBomsAndATipForRowsWithoutDates() {
        newBomWithRows(202L, 203L);
        // An unsaved BOM is not filtered: condition D still shows both rows.
        model.setValue("querycondition", "D");
        assertEquals(2, model.getEntryRowCount("entry"));

        // Row 1 is saved with no valid date. A date query after reopening then only gives a tip,
        // and no row is hidden.
        model.setValue("entryvaliddate", null, 1);
        view.invokeOperation("save");
        view = BomFixture.open("pdm_mftbom", model.getDataEntity().getPkValue(), null);
        view.getModel().setValue("querydate", date(2022, 6, 1));
        assertEquals("组件生失效时间有误。", lastTip());
        assertEquals("the rows stay", 2, view.getModel().getEntryRowCount("entry"));

        view = f.openEco(BomFixture.cachedEcoBom(f.savedBom()), "A", new Date());
        view.invokeOperation("newentry");
        // On an ECO, a date before any row's validity still leaves the new row shown.
        view.getModel().setValue("querycondition", "C");
        view.getModel().setValue("querydate", date(2000, 1, 1));
        assertEquals(1, view.getModel().getEntryRowCount("entry"));
    }

    @Test
    public void setupTabRefusesAPhantomRowAndNoRowGivesATip() {
        newBomWithRows(202L, 203L);
        // The last added row, the phantom at index 1, is focused. The setup tab refuses it with a
        // tip, hides its panel and leaves the panel attribute empty.
        view.selectTab("tab_entry", "tabpage_setupentry");
        assertEquals("第2行组件的“物料属性”是“虚拟件”，不能设置安装位置。", lastTip());
        assertFalse(view.isVisible("flex_setupentry"));
        assertNull(model.getValue("entrymaterialattr_set"));

        // With no row focused, the control tab gives a tip and hides its panel, and the
        // workstation tab hides its entry.
        view.focusRow("entry", -1);
        view.selectTab("tab_entry", "tabpage_entrycontrol");
        assertEquals("请选择一行组件。", lastTip());
        assertFalse(view.isVisible("flex_entrycontrol"));
        view.selectTab("tab_entry", "workstationtab");
        assertFalse(view.isVisible("workstationentry"));
    }

    @Test
    public void subEntryTabsShowTheFocusedRow() {
        // Feature 961 lists materials 104 and 105. Set on row 1, these become the feature-material
        // tab's rows.
        DynamicObject feature = BomFixture.put("pdm_feature", "id", 961L, "entryentity",
                Arrays.asList(Store.record("material", 104L), Store.record("material", 105L)));
        newBomWithRows(202L, 203L);
        model.setValue("feature", feature, 1);
        model.setValue("opt", true, 1);
        view.selectTab("tab_entry", "tabpage_matchctlentry");
        // The option and rule tabs show seq 2, from focused row 1.
        assertEquals(2, model.getValue("entryseq_optctl"));
        assertEquals(Boolean.TRUE, model.getValue("opt_optctl"));
        view.selectTab("tab_entry", "tabpage_chararule");
        assertEquals(2, model.getValue("entryseq_rulctl"));
        view.selectTab("tab_entry", "featuremattab");
        assertEquals(Arrays.asList(104L, 105L), column("featurematentry", "featurematerial"));
        view.selectTab("tab_entry", "workstationtab");
        assertTrue(view.isVisible("workstationentry"));
    }

    @Test
    public void auditRestoresTheMemoryCardAndUnauditShowsAllRows() {
        view = BomFixture.open("pdm_mftbom", datedBom(), null);
        model = view.getModel();
        // The card is stored after opening, so only the audit applies it: condition C on June 2022
        // leaves 103. Unaudit shows every row again.
        memoryCard("C", date(2022, 6, 1));
        view.invokeOperation("audit");
        assertEquals("C", model.getValue("querycondition"));
        assertEquals(Arrays.asList(103L), materials());

        view.invokeOperation("unaudit");
        assertEquals(Arrays.asList(102L, 103L), materials());
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void operationWithErrorsChangesNothing() {
        newBomWithRows(202L);
        view.selectTab("tab_entry", "tabpage_entrycontrol");
        // The save fails here. The tab, row focus and change flag stay as they were, and no BOM is
        // stored under the model's pk.
        assertFalse(view.invokeOperation("save").isSuccess());
        assertEquals("tabpage_entrycontrol", ((Tab) view.getControl("tab_entry")).getCurrentTab());
        assertEquals(0, ((EntryGrid) view.getControl("entry")).getEntryState().getFocusRow());
        assertEquals("true", view.getPageCache().get("isDataChange"));
        assertNull(Store.load("pdm_mftbom", model.getDataEntity().getPkValue()));
    }

    // ------------------------------------------------------------------ helpers

    /** A new BOM of the fixture with a component row for each production info, the last one focused. */
    private void newBomWithRows(long... materialInfoIds) {
        // Each id is a production info; addRow leaves the last added row focused, so tab tests act
        // on it unless focusRow moves focus.
        view = f.newBom();
        model = view.getModel();
        for (long id : materialInfoIds) {
            BomFixture.addRow(view, id);
        }
    }

    /** A saved BOM: the part valid in 2020, the phantom from 2021 on; its id. */
    private Object datedBom() {
        // Row 1 gets only a valid date. The save gives both rows a stored id, which is returned
        // for reopening.
        newBomWithRows(202L, 203L);
        model.setValue("entryvaliddate", date(2020, 1, 1), 0);
        model.setValue("entryinvaliddate", date(2020, 12, 31), 0);
        model.setValue("entryvaliddate", date(2021, 1, 1), 1);
        view.invokeOperation("save");
        return model.getDataEntity().getPkValue();
    }

    /** pdm_mftbom opened from the BOM tree (a page without plugins stands for it) for the main product. */
    private static HostView fromTree(Object bomId, String defaults) {
        // A plain pdm_bom_eco page serves as the parent, so the BOM form sees a parent page id
        // plus the tree parameters.
        HostView tree = BomFixture.open("pdm_bom_eco", null, null);
        return BomFixture.open("pdm_mftbom", bomId, tree.getPageId(), "allNodeId", 1L, "isMainProduct", true,
                "isBom", "true", "dynamicObject", defaults);
    }

    private void memoryCard(String condition, Date date) {
        // Always id 9301, user 1 and mftbomid 0, so each call is meant to stand in for the card
        // read when the BOM opens or is audited.
        BomFixture.put("fmm_bom_memorycard", "id", 9301L, "userid", 1L, "mftbomid", 0L, "entitytype", "pdm_mftbom",
                "querycondition", condition, "querydate", date, "org", f.org);
    }

    /**
     * Imitates the operation dialog's return: number 0010, sequence P1 and a row index. Null
     * targets the component panel, an index targets that co-product row.
     */
    private static Map<String, Object> answer(Object row) {
        Map<String, Object> data = new HashMap<>();
        data.put("processseq", "P1");
        data.put("number", "0010");
        data.put("row", row);
        return data;
    }

    /**
     * Fails with IndexOutOfBoundsException if no form was shown; tests that expect none check
     * getShownForms().isEmpty() instead.
     */
    private FormShowParameter lastShown() {
        List<FormShowParameter> shown = view.getShownForms();
        return shown.get(shown.size() - 1);
    }

    /** The ids of the list's entity that pass the list's conditions. */
    private static List<Long> ids(ListShowParameter list) {
        List<Long> ids = new ArrayList<>();
        // An empty filter array queries every record, which is how
        // listRefusedWithoutACoProductTypeOrAUser proves the list has no filters.
        QFilter[] filters = list.getListFilterParameter().getQFilters().toArray(new QFilter[0]);
        for (DynamicObject row : QueryServiceHelper.query(list.getBillFormId(), "id", filters)) {
            ids.add(row.getLong("id"));
        }
        // Sorting makes the expected lists independent of query order.
        Collections.sort(ids);
        return ids;
    }

    private List<Object> column(String key) {
        List<Object> values = new ArrayList<>();
        // Reads the main entry only, row by row, through the model's view of that field.
        for (int row = 0; row < model.getEntryRowCount("entry"); row++) {
            values.add(model.getValue(key, row));
        }
        return values;
    }

    /** The pks in a column of the rows of an entry. */
    private List<Long> column(String entry, String key) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : model.getEntryEntity(entry)) {
            // A null reference becomes 0 through pk rather than failing.
            ids.add(pk(row.get(key)));
        }
        return ids;
    }

    private boolean bizChanged(String key) {
        DynamicObject bill = model.getDataEntity();
        // Looks up the field's ordinal in the bill type, then asks the entity state whether that
        // ordinal carries a business change.
        return bill.getDataEntityState().isBizChanged(bill.getDataEntityType().getProperty(key).getOrdinal());
    }

    private String lastTip() {
        List<String> tips = view.getTips();
        // Null when no tip was shown, so a missing tip fails the equality check rather than
        // throwing.
        return tips.isEmpty() ? null : tips.get(tips.size() - 1);
    }

    /** The component materials of the rows shown. */
    private List<Long> materials() {
        List<Long> ids = new ArrayList<>();
        // Follows the rows the form currently shows, so date filtering is seen as shrinking this
        // list.
        for (Object material : column("entrymaterialid")) {
            ids.add(pk(material));
        }
        return ids;
    }

    private static long pk(Object value) {
        // Null becomes 0, so assertEquals on a cleared reference fails with 0 instead of throwing.
        return value == null ? 0L : ((Number) ((DynamicObject) value).getPkValue()).longValue();
    }

    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time of day, so date(2021, 1, 1) is midnight local time and equals
        // dates set through the same helper. The month is 1-based here and converted to Calendar's
        // 0-based month.
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }
}
