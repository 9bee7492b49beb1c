/*
 * Drives the pdm_ecobom change sub-document through the test host. Each test saves a pdm_mftbom
 * for the fixture's product, caches a pdm_ecobom header with chosen change rows in a new
 * pdm_bom_eco parent, opens the sub-document, acts as a user would, and checks locks, visibility,
 * row modes and values. The helpers work in that order: bom, row, addRow, set, info and entryId
 * build the saved BOM; eco wraps BomFixture.openEco; listed and pick replay a pick list; modes
 * reads the grid's row modes as one string. Row modes read as in ECOBomModeEnum: A added, B before
 * change, C after change, E disabled.
 */
package kd.mmc.fmm.formplugin.mftbom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.host.FormMeta;
import kd.bos.host.HostView;
import kd.bos.host.Store;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * ECOBOMEdit's jobs on pdm_ecobom (MFTBOMEdit, then ECOBOMEdit) opened under a pdm_bom_eco
 * change order, and the rules they rest on.
 */
public class ECOBOMEditTest {

    /**
     * The change order's start date, passed to openEco; added and picked rows are expected to take
     * it as their actual time and valid date.
     */
    private static final Date START = date(2024, 6, 1);

    /**
     * Rebuilt before every test, so the fixture's ids (org 1, product 101, infos 201 to 203, type
     * 301) are the same in each test.
     */
    private BomFixture f;
    /**
     * A replacement plan with pk 701; the group tests check which rows keep it in entryreplaceplan
     * and which lose it.
     */
    private DynamicObject plan;

    @Before
    public void setUp() {
        // BomFixture's constructor clears the store first, so a BOM setting or extra type put by
        // one test never reaches the next.
        f = new BomFixture();
        // Put after the fixture because the fixture's clear would otherwise remove it.
        plan = BomFixture.put("pdm_replaceplan", "id", 701L, "number", "RP1");
    }

    // ------------------------------------------------------------------ the jobs

    @Test
    public void newSubDocumentLoadsTheCachedBom() {
        long bomId = bom(row(), row());
        // The cached header carries a changed number and dev_remark; both are expected to reach
        // the model, along with bomid as text and the product info 201.
        DynamicObject cached = BomFixture.cachedEcoBom(bomId);
        cached.set("number", "BOM-7");
        cached.set("dev_remark", "isv value");
        // Entry 0 gets a before/after pair and entry 1 gets a disabled row, so the grid should
        // read "BCE".
        addRow(cached, "entry", "entrymode", "B", "entrybomentryid", entryId(bomId, 0));
        addRow(cached, "entry", "entrymode", "C", "entrybomentryid", entryId(bomId, 0));
        addRow(cached, "entry", "entrymode", "E", "entrybomentryid", entryId(bomId, 1));
        addRow(cached, "copentry", "copentrymode", "A");
        HostView view = f.openEco(cached, "A", START);

        IDataModel model = view.getModel();
        assertEquals("BOM-7", model.getValue("number"));
        assertEquals("isv value", model.getValue("dev_remark"));
        assertEquals(String.valueOf(bomId), model.getValue("bomid"));
        assertEquals(201L, ((DynamicObject) model.getValue("material")).getPkValue());
        assertEquals("BCE", modes(view));
        assertEquals(1, model.getEntryRowCount("copentry"));
        // Only the after-change row keeps entryconfiguredcode open; the before-change and disabled
        // rows are locked.
        assertFalse(view.isEnable("entryconfiguredcode", 0));
        assertTrue(view.isEnable("entryconfiguredcode", 1));
        assertFalse(view.isEnable("entryconfiguredcode", 2));
    }

    @Test
    public void bindTakesTheParentRowAndLocksRowsByChangeType() {
        // Rows are a plain row, group 1 without a plan and group 2 with the plan, so reppriority
        // can be checked with and without a plan.
        long bomId = bom(row(), row("entryreplacegroup", "1"), row("entryreplacegroup", "2", "entryreplaceplan", plan));
        // A second type is put into the cache, but type 301 from the parent's pentry row is
        // expected to win.
        DynamicObject other = BomFixture.put("mpdm_bomtype", "id", 302L, "number", "T02", "status", "C", "enable", "1",
                "purpose", "A", "configtype", "B");
        DynamicObject cached = BomFixture.cachedEcoBom(bomId);
        cached.set("type", other);
        // Grid rows are 0 B, 1 C with estimate status B, 2 C in group 1, 3 C in group 2 with the
        // plan, and 4 E.
        addRow(cached, "entry", "entrymode", "B", "entrybomentryid", entryId(bomId, 0));
        addRow(cached, "entry", "entrymode", "C", "entrybomentryid", entryId(bomId, 0), "estimatestatus", "B");
        addRow(cached, "entry", "entrymode", "C", "entrybomentryid", entryId(bomId, 1), "entryreplacegroup", "1");
        addRow(cached, "entry", "entrymode", "C", "entrybomentryid", entryId(bomId, 2), "entryreplacegroup", "2",
                "entryreplaceplan", plan);
        addRow(cached, "entry", "entrymode", "E", "entrybomentryid", entryId(bomId, 1));
        HostView view = f.openEco(cached, "A", START);

        assertEquals(301L, ((DynamicObject) view.getModel().getValue("type")).getPkValue());
        // Under version control A, the edit and disable pick buttons show, header yield and group
        // are hidden, and replacenonum and wbs are locked; the D test expects the reverse for
        // yield and wbs.
        assertTrue(view.isVisible("acptbi_entry_newedit") && view.isVisible("disable_copentry"));
        assertFalse(view.isVisible("yieldrate") || view.isVisible("group"));
        assertFalse(view.isEnable("replacenonum") || view.isEnable("wbs"));
        // change type ECO1: actual time adjustable, reference and group keys editable ("C")
        assertTrue(view.isEnable("acttime", 0) && view.isEnable("tranqty", 0));
        // Even with ECO1's key types, reference and group keys stay locked on the before-change
        // row 0 and the after-change row 2; only the disabled row 4 opens them.
        assertFalse(view.isEnable("refkey", 0) || view.isEnable("groupkey", 2));
        assertTrue(view.isEnable("refkey", 4) && view.isEnable("groupkey", 4));
        // reference and group numbers: estimate status A on an A, C or E row
        assertFalse(view.isEnable("entryrefno", 0) || view.isEnable("entrygroupno", 1));
        assertTrue(view.isEnable("entryrefno", 2) && view.isEnable("entrygroupno", 4));
        // replacement fields: only an after-change row of a group without a plan
        assertTrue(view.isEnable("reppriority", 2) && view.isEnable("entryreplacestra", 2));
        // Row 0 is before-change, row 3's group 2 has a plan, and row 4 is disabled, so all three
        // keep reppriority locked.
        assertFalse(view.isEnable("reppriority", 0) || view.isEnable("reppriority", 3) || view.isEnable("reppriority", 4));
        // Shown because openEco leaves isDisableGroupno "false" in the parent cache; the locks
        // test sets it to "true" and expects the field hidden.
        assertTrue(view.isVisible("entrygroupno"));
    }

    @Test
    public void tabSwitchAndNextEntryFollowTheRowMode() {
        long bomId = bom(row());
        HostView view = eco(bomId, "A", row("entrymode", "B", "entrybomentryid", entryId(bomId, 0)),
                row("entrymode", "C", "entrybomentryid", entryId(bomId, 0)));
        // Focusing the before-change row and switching tab is expected to copy its mode "B" into
        // all three page mode fields and lock the detail grids and their buttons.
        view.focusRow("entry", 0);
        view.selectTab("tab_entry", "tabpage_qtyentry");
        IDataModel model = view.getModel();
        assertEquals("B", model.getValue("entrymode_ec"));
        assertEquals("B", model.getValue("entrymode_qty"));
        assertEquals("B", model.getValue("entrymode_set"));
        assertFalse(view.isEnable("qtyentry") || view.isEnable("acptbi_qtyentry_new") || view.isEnable("subentryentity"));

        // nextentry moves the focus to the after-change row, so the mode fields read "C" and the
        // grids open.
        view.invokeOperation("nextentry");
        assertEquals("C", model.getValue("entrymode_ec"));
        assertTrue(view.isEnable("qtyentry") && view.isEnable("acptbi_setupentry_delete") && view.isEnable("workstationentry"));

        // preventry goes back to row 0, and the setup grid locks again.
        view.invokeOperation("preventry");
        assertEquals("B", model.getValue("entrymode_set"));
        assertFalse(view.isEnable("setupentry"));
    }

    @Test
    public void editAndDisablePicksBecomeChangeRows() {
        // The second saved row is the phantom part, so the two picks differ in material.
        long bomId = bom(row(), row("entrymaterial", info(203L), "entrymaterialid", f.phantom));
        long first = entryId(bomId, 0);
        long second = entryId(bomId, 1);
        // With no cached rows the grid starts empty, so every saved entry can still be picked.
        HostView view = eco(bomId, "A");

        // Both saved entries are listed for edit, because neither is on the grid yet.
        assertEquals(Arrays.asList(first, second), listed(view, "acptbi_entry_newedit"));
        ListShowParameter list = (ListShowParameter) last(view);
        assertEquals("pdm_mftbomentry", list.getBillFormId());
        // Picking entry 0 for edit is expected to add a before/after pair.
        pick(view, first);
        IDataModel model = view.getModel();
        assertEquals("BC", modes(view));
        // Both rows point at the saved entry, take START as actual time and estimate status A, and
        // keep the saved material 202.
        for (int i = 0; i < 2; i++) {
            assertEquals(first, model.getValue("entrybomentryid", i));
            assertEquals(START, model.getValue("acttime", i));
            assertEquals("A", model.getValue("estimatestatus", i));
            assertEquals(202L, ((DynamicObject) model.getValue("entrymaterial", i)).getPkValue());
        }
        // Only the before-change row keeps the saved entry in bomentry; the after-change row holds
        // 0.
        assertEquals(first, model.getValue("bomentry", 0));
        assertEquals(0L, model.getValue("bomentry", 1));
        // The after-change row starts on START, while the before-change row keeps the saved valid
        // date of 2020-01-01.
        assertEquals(START, model.getValue("entryvaliddate", 1));
        assertEquals(date(2020, 1, 1), model.getValue("entryvaliddate", 0));

        // Entry 0 is already on the grid, so only entry 1 is offered for disabling.
        assertEquals(Arrays.asList(second), listed(view, "acptbi_entry_newdisable"));
        pick(view, second);
        assertEquals("BCE", modes(view));
        assertEquals(second, model.getValue("entrybomentryid", 2));
        // Reference keys open on the disabled row and stay locked on the after-change row, as in
        // the bind test.
        assertTrue(view.isEnable("refkey", 2));
        assertFalse(view.isEnable("refkey", 1));
    }

    @Test
    public void deleteRowsWithTheirPartners() {
        long bomId = bom(row(), row());
        HostView view = eco(bomId, "A", row("entrymode", "B", "entrybomentryid", entryId(bomId, 0)),
                row("entrymode", "C", "entrybomentryid", entryId(bomId, 0)),
                row("entrymode", "E", "entrybomentryid", entryId(bomId, 1)));
        // Nothing is selected, so the delete button only gives this one tip.
        view.clickItem("acptbi_entry_delete_fmm");
        assertEquals(Arrays.asList("请选择一条组件分录数据。"), view.getTips());

        // Selecting just the after-change row is expected to remove its before-change partner too.
        // That leaves the disabled row, now at index 0.
        view.selectRows("entry", 1);
        view.clickItem("acptbi_entry_delete_fmm");
        assertEquals("E", modes(view));
        assertEquals(entryId(bomId, 1), view.getModel().getValue("entrybomentryid", 0));
    }

    @Test
    public void coProductDeleteRecomputesIsCoProduct() {
        long bomId = bom(row());
        DynamicObject cached = BomFixture.cachedEcoBom(bomId);
        // A before/after pair for the old co-product 900 plus an added row, with iscoproduct set
        // on the header.
        addRow(cached, "copentry", "copentrymode", "B", "oldcopentryid", 900L, "copentrymaterial", info(203L));
        addRow(cached, "copentry", "copentrymode", "C", "oldcopentryid", 900L, "copentrymaterial", info(203L));
        addRow(cached, "copentry", "copentrymode", "A", "copentrymaterial", info(202L));
        cached.set("iscoproduct", true);
        HostView view = f.openEco(cached, "A", START);
        IDataModel model = view.getModel();

        // Deleting the after-change row also takes its partner, so 3 rows become 1. The added row
        // remains and iscoproduct stays true.
        view.selectRows("copentry", 1);
        view.clickItem("acptbi_copentry_delete");
        assertEquals(1, model.getEntryRowCount("copentry"));
        assertEquals("A", model.getValue("copentrymode", 0));
        assertEquals(true, model.getValue("iscoproduct"));

        // Deleting the last co-product row turns iscoproduct off, so the flag follows whether any
        // co-product row is left.
        view.selectRows("copentry", 0);
        view.clickItem("acptbi_copentry_delete");
        assertEquals(0, model.getEntryRowCount("copentry"));
        assertEquals(false, model.getValue("iscoproduct"));
    }

    @Test
    public void fieldEditsKeepRowsInStep() {
        long bomId = bom(row());
        HostView view = eco(bomId, "A", row("entrymode", "B", "entrybomentryid", entryId(bomId, 0)),
                row("entrymode", "C", "entrybomentryid", entryId(bomId, 0)));
        IDataModel model = view.getModel();

        // Switching the after-change row to E locks quantity and material and opens the keys;
        // switching back to C reverses both.
        model.setValue("entrymode", "E", 1);
        assertFalse(view.isEnable("entryqtynumerator", 1) || view.isEnable("entrymaterial", 1));
        assertTrue(view.isEnable("refkey", 1) && view.isEnable("groupkey", 1));
        model.setValue("entrymode", "C", 1);
        assertTrue(view.isEnable("entryqtynumerator", 1) && view.isEnable("entrymaterial", 1));
        assertFalse(view.isEnable("refkey", 1));

        // A zero numerator or denominator is expected to fall back to 1; it neither stays 0 nor
        // keeps the earlier 2 or 3.
        model.setValue("entryqtynumerator", new BigDecimal("2"), 1);
        model.setValue("entryqtynumerator", BigDecimal.ZERO, 1);
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) model.getValue("entryqtynumerator", 1)));
        model.setValue("entryqtydenominator", new BigDecimal("3"), 1);
        model.setValue("entryqtydenominator", BigDecimal.ZERO, 1);
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) model.getValue("entryqtydenominator", 1)));

        // Reference and group numbers typed on the after-change row are expected to be copied to
        // its before-change partner at row 0.
        model.setValue("entryrefno", "R9", 1);
        model.setValue("entrygroupno", "G9", 1);
        assertEquals("R9", model.getValue("entryrefno", 0));
        assertEquals("G9", model.getValue("entrygroupno", 0));

        Date when = date(2024, 7, 1);
        // An actual time on the after-change row is expected to set its own valid date and its
        // partner's actual time.
        model.setValue("acttime", when, 1);
        assertEquals(when, model.getValue("entryvaliddate", 1));
        assertEquals(when, model.getValue("acttime", 0));

        // A new material on a paired row keeps the saved entry id, but a row made by newentry is
        // expected to get a fresh non-zero id.
        model.setValue("entrymaterial", 203L, 1);
        assertEquals(entryId(bomId, 0), model.getValue("entrybomentryid", 1));
        view.invokeOperation("newentry");
        model.setValue("entrymaterial", 203L, 2);
        long newId = (Long) model.getValue("entrybomentryid", 2);
        assertTrue(newId != 0L && newId != entryId(bomId, 0));

        // Entry type B locks the material attribute; type A, the stock-material type, opens it
        // again.
        model.setValue("entrytype", "B", 2);
        assertFalse(view.isEnable("entrymaterialattr", 2));
        model.setValue("entrytype", "A", 2);
        assertTrue(view.isEnable("entrymaterialattr", 2));
    }

    @Test
    public void addedRowsTakeTheStartDate() {
        HostView view = eco(bom(row()), "A");
        IDataModel model = view.getModel();
        // On an empty grid, newentry makes row 0. It starts on START with actual time and
        // reference number open, and reference key and aux property locked.
        view.invokeOperation("newentry");
        assertEquals(START, model.getValue("acttime", 0));
        assertEquals(START, model.getValue("entryvaliddate", 0));
        assertTrue(view.isEnable("acttime", 0) && view.isEnable("entryrefno", 0));
        assertFalse(view.isEnable("refkey", 0) || view.isEnable("entryauxproperty", 0));

        // The co-product grid is expected to follow the same start-date rule through newcopentry.
        view.invokeOperation("newcopentry");
        assertEquals(START, model.getValue("copacttime", 0));
        assertEquals(START, model.getValue("copentryvaliddate", 0));
        assertTrue(view.isEnable("copacttime", 0));
        assertFalse(view.isEnable("copentryauxproperty", 0));
    }

    @Test
    public void replacementDeleteRebuildsTheGroup() {
        // Saved rows are three in group 1 with the plan (the third marked as a replacement) and
        // one in group 2.
        long bomId = bom(row("entryreplacegroup", "1", "entryreplaceplan", plan),
                row("entryreplacegroup", "1", "entryreplaceplan", plan, "entrymaterial", info(203L)),
                row("entryreplacegroup", "1", "entryreplaceplan", plan, "entryisreplace", true),
                row("entryreplacegroup", "2"));
        HostView view = eco(bomId, "A");
        listed(view, "acptbi_entry_newedit");
        // Picking entry 0 for edit makes rows 0 and 1; btn_delreplace then acts on the focused
        // after-change row 1.
        pick(view, entryId(bomId, 0));
        view.focusRow("entry", 1);
        view.invokeOperation("btn_delreplace");

        IDataModel model = view.getModel();
        // The other main row, entry 1, joins as a before/after pair at rows 2 and 3, and the
        // replacement, entry 2, becomes the disabled row 4.
        assertEquals("BCBCE", modes(view));
        assertEquals(entryId(bomId, 1), model.getValue("entrybomentryid", 2));
        assertEquals(entryId(bomId, 2), model.getValue("entrybomentryid", 4));
        // The after-change rows leave the group, with no plan and an empty group number.
        for (int row : new int[] {1, 3}) {
            assertNull(model.getValue("entryreplaceplan", row));
            assertEquals("", model.getValue("entryreplacegroup", row));
        }
        // The before-change rows and the disabled row keep group "1" and plan 701.
        for (int row : new int[] {0, 2, 4}) {
            assertEquals("1", model.getValue("entryreplacegroup", row));
            assertEquals(701L, ((DynamicObject) model.getValue("entryreplaceplan", row)).getPkValue());
        }
    }

    // ------------------------------------------------------------------ the rules and error paths

    @Test
    public void anUnreadableCacheFailsTheOpenAndHidesTheParentsLoading() {
        // The first open of the sub-document reads the cache, and the parent still shows its
        // loading state.
        HostView first = eco(bom(row()), "A");
        HostView parent = (HostView) first.getParentView();
        assertFalse(parent.isLoadingHidden());
        // The cache was written with the java type; declaring xml makes it unreadable. The open is
        // expected to throw IllegalArgumentException and to hide the parent's loading state first.
        parent.getPageCache().put("SerializeCacheType", "xml");
        try {
            BomFixture.open("pdm_ecobom", null, parent.getPageId());
            fail("the unreadable cache must stop the open");
        } catch (IllegalArgumentException expected) {
            assertTrue(parent.isLoadingHidden());
        }
    }

    @Test
    public void versionControlDAndTheFocusedParentRow() {
        long bomId = bom(row());
        DynamicObject cached = BomFixture.cachedEcoBom(bomId);
        // A cached yield of 0 and no org are used. The org is expected to be filled with org 1,
        // which openEco set on the parent.
        cached.set("yieldrate", BigDecimal.ZERO);
        cached.set("createorg", null);
        HostView view = f.openEco(cached, "D", START);
        assertEquals(1L, ((DynamicObject) view.getModel().getValue("createorg")).getPkValue());
        // Version control D hides every edit and disable pick button but keeps delete and new
        // co-product usable, and shows yield and opens wbs.
        assertFalse(view.isVisible("acptbi_entry_newedit") || view.isVisible("acptbi_entry_newdisable"));
        assertFalse(view.isVisible("edit_copentry") || view.isVisible("disable_copentry"));
        assertTrue(view.isEnable("acptbi_entry_delete_fmm") && view.isEnable("acptbi_copentry_new"));
        assertTrue(view.isVisible("yieldrate") && view.isEnable("wbs"));

        // the user focuses the parent row: a new sub-document keeps the string it loaded ...
        HostView parent = (HostView) view.getParentView();
        parent.focusRow("pentry", 0);
        HostView again = BomFixture.open("pdm_ecobom", null, parent.getPageId());
        assertEquals("1", again.getModel().getValue("productno"));
        // The new sub-document keeps the cached yield of 0, while the saved one below reads it
        // back as 1.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) again.getModel().getValue("yieldrate")));
        // ... a saved one loads the row's cached BOM: its header, and a yield rate of 0 becomes 1
        DynamicObject saved = FormMeta.newData("pdm_ecobom");
        // The saved sub-document holds only its id and bomid; the header values checked after
        // opening come from the parent's cached BOM.
        saved.set("id", 880L);
        saved.set("bomid", String.valueOf(bomId));
        Store.put("pdm_ecobom", saved);
        HostView reopened = BomFixture.open("pdm_ecobom", 880L, parent.getPageId());
        IDataModel model = reopened.getModel();
        assertEquals(0, BigDecimal.ONE.compareTo((BigDecimal) model.getValue("yieldrate")));
        assertEquals(201L, ((DynamicObject) model.getValue("material")).getPkValue());
        assertEquals(101L, ((DynamicObject) model.getValue("materialid")).getPkValue());
        assertEquals(301L, ((DynamicObject) model.getValue("type")).getPkValue());
    }

    @Test
    public void locksFollowTheChangeTypeAndTheGroupSetting() {
        long bomId = bom(row());
        // A BOM whose product is the part, so the disabled row's component is expected to report
        // hasbom.
        BomFixture.put("pdm_mftbom", "id", 990L, "materialid", f.part);
        // Compared with ECO1, this type forbids adjusting actual time, uses key types D and A, and
        // a different pending-quantity type.
        DynamicObject strict = BomFixture.put("pdm_ecotype", "id", 502L, "number", "ECO2", "adjustacttime", false,
                "adjusttype", "A", "refkeytype", "D", "groupkeytype", "A", "pendingqtytype", "B");
        DynamicObject cached = BomFixture.cachedEcoBom(bomId);
        addRow(cached, "entry", "entrymode", "E", "entrybomentryid", entryId(bomId, 0), "entrymaterialid", f.part);
        addRow(cached, "copentry", "copentrymode", "A");
        HostView first = f.openEco(cached, "A", START);
        HostView parent = (HostView) first.getParentView();
        // The parent switches to the strict type and disables group numbers before a fresh
        // sub-document is opened, because locks are expected to be set when it opens.
        parent.getModel().setValue("ecotype", strict.getPkValue(), 0);
        parent.getPageCache().put("isDisableGroupno", "true");
        HostView view = BomFixture.open("pdm_ecobom", null, parent.getPageId());

        // ECO1 left actual time and transfer quantity open in the bind test; here they are locked,
        // and so is co-product actual time.
        assertFalse(view.isEnable("acttime", 0) || view.isEnable("tranqty", 0) || view.isEnable("copacttime", 0));
        assertFalse(view.isEnable("refkey", 0) || view.isEnable("groupkey", 0) || view.isEnable("entryrefno", 0));
        // Group number stays editable but hidden, along with the group key, because the parent
        // cache says group numbers are disabled.
        assertTrue(view.isEnable("entrygroupno", 0));
        assertFalse(view.isVisible("entrygroupno") || view.isVisible("groupkey"));
        DynamicObject row = view.getModel().getEntryRowEntity("entry", 0);
        assertEquals(true, row.get("hasbom"));
        // hasbom is expected true yet not marked as a business change, so it must be written as
        // loaded data.
        int hasbom = row.getDataEntityType().getProperty("hasbom").getOrdinal();
        assertFalse(row.getDataEntityState().isBizChanged(hasbom));
    }

    @Test
    public void listFiltersAndCoProductPicks() {
        // Row 0 expires the day before START and row 1 expires on START. Row 2 is a replacement,
        // rows 3 and 4 share group 3 with the plan, and row 5 is plain.
        long bomId = bom(row("entryinvaliddate", date(2024, 5, 31)), row("entryinvaliddate", START),
                row("entryisreplace", true), row("entryreplacegroup", "3", "entryreplaceplan", plan),
                row("entryreplacegroup", "3", "entryreplaceplan", plan), row());
        DynamicObject saved = Store.load("pdm_mftbom", bomId);
        addRow(saved, "copentry", "copentrymaterial", info(203L), "copentryinvaliddate", date(2999, 12, 31));
        addRow(saved, "copentry", "copentrymaterial", info(202L), "copentryinvaliddate", date(2999, 12, 31));
        Store.put("pdm_mftbom", saved);
        long[] ids = new long[6];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = entryId(bomId, i);
        }
        // The grid already holds entry 3 as a before-change row, carrying group 3's plan.
        HostView view = eco(bomId, "A", row("entrymode", "B", "entrybomentryid", ids[3], "entryreplacegroup", "3",
                "entryreplaceplan", plan));

        // edit: this BOM's rows not on the grid and valid on the start date
        assertEquals(Arrays.asList(ids[1], ids[2], ids[4], ids[5]), listed(view, "acptbi_entry_newedit"));
        // disable: no replacement rows, no group whose plan is already on the grid
        assertEquals(Arrays.asList(ids[1], ids[5]), listed(view, "acptbi_entry_newdisable"));

        List<DynamicObject> cops = Store.load("pdm_mftbom", bomId).getDynamicObjectCollection("copentry");
        long cop1 = (Long) cops.get(0).getPkValue();
        long cop2 = (Long) cops.get(1).getPkValue();
        assertEquals(Arrays.asList(cop1, cop2), listed(view, "edit_copentry"));
        assertEquals("pdm_mftbomcopentry", ((ListShowParameter) last(view)).getBillFormId());
        // Picking cop1 for edit adds a before/after pair, so only cop2 is left to disable.
        pick(view, cop1);
        assertEquals(Arrays.asList(cop2), listed(view, "disable_copentry"));
        pick(view, cop2);
        IDataModel model = view.getModel();
        assertEquals(3, model.getEntryRowCount("copentry"));
        String[] modes = {"B", "C", "E"};
        long[] old = {cop1, cop1, cop2};
        // As with entry rows, only the after-change co-product row has newcopentryid 0.
        long[] now = {cop1, 0L, cop2};
        for (int i = 0; i < 3; i++) {
            assertEquals(modes[i], model.getValue("copentrymode", i));
            assertEquals(old[i], model.getValue("oldcopentryid", i));
            assertEquals(now[i], model.getValue("newcopentryid", i));
            assertEquals(START, model.getValue("copacttime", i));
            assertEquals("A", model.getValue("copestimatestatus", i));
        }
        // Only the after-change co-product row is checked for START as its valid date.
        assertEquals(START, model.getValue("copentryvaliddate", 1));
    }

    @Test
    public void disableWidensGroupsSkipsExpiredRowsAndRenumbersClashes() {
        // Rows are 0 main and 1 replacement in group 1, 2 a group-1 replacement expiring at the
        // end of 2024, 3 in group 2, and 4 plain, also expiring then.
        long bomId = bom(row("entryreplacegroup", "1"), row("entryreplacegroup", "1", "entryisreplace", true),
                row("entryreplacegroup", "1", "entryisreplace", true, "entryinvaliddate", date(2024, 12, 31)),
                row("entryreplacegroup", "2"), row("entryinvaliddate", date(2024, 12, 31)));
        // no BOM setting: only the picks, the one expired by now skipped
        HostView plain = eco(bomId, "A");
        listed(plain, "acptbi_entry_newdisable");
        // Two entries are picked but only entry 0 becomes a disabled row, and it keeps group "1".
        pick(plain, entryId(bomId, 0), entryId(bomId, 4));
        assertEquals("E", modes(plain));
        assertEquals("1", plain.getModel().getValue("entryreplacegroup", 0));

        // the org disables a group as one: its valid members join, and group 1 (on the grid) becomes 4
        BomFixture.put("fmm_bomsetting", "id", 801L, "org", f.org, "repvalidemode", true);
        // Groups 1 and 3 are taken by added rows already on the grid.
        HostView view = eco(bomId, "A", row("entrymode", "A", "entryreplacegroup", "1"),
                row("entrymode", "A", "entryreplacegroup", "3"));
        listed(view, "acptbi_entry_newdisable");
        pick(view, entryId(bomId, 0), entryId(bomId, 3));
        IDataModel model = view.getModel();
        // Entry 0 brings its valid member, entry 1; entry 2 stays out. Entry 3 keeps its own
        // group.
        assertEquals("AAEEE", modes(view));
        assertEquals(entryId(bomId, 0), model.getValue("entrybomentryid", 2));
        assertEquals(entryId(bomId, 1), model.getValue("entrybomentryid", 3));
        // The incoming group 1 clashes with the grid's group 1, so it becomes "4", a number not
        // used by the grid's groups 1 and 3 or by the incoming group 2.
        assertEquals("4", model.getValue("entryreplacegroup", 2));
        assertEquals("4", model.getValue("entryreplacegroup", 3));
        assertEquals(entryId(bomId, 3), model.getValue("entrybomentryid", 4));
        assertEquals("2", model.getValue("entryreplacegroup", 4));
    }

    @Test
    public void deleteRefusesReplacementRowsAndCascadesThroughGroups() {
        long bomId = bom(row("entryreplacegroup", "1", "entryreplaceplan", plan),
                row("entryreplacegroup", "1", "entryreplaceplan", plan, "entryisreplace", true));
        long main = entryId(bomId, 0);
        long rep = entryId(bomId, 1);
        // Grid rows are 0 B main, 1 C main (no plan), 2 B replacement, 3 C replacement, 4 an added
        // replacement in group 5, and 5 a disabled replacement in group 6.
        Object[][] rows = {
                row("entrymode", "B", "entrybomentryid", main, "entryreplacegroup", "1", "entryreplaceplan", plan),
                row("entrymode", "C", "entrybomentryid", main, "entryreplacegroup", "1"),
                row("entrymode", "B", "entrybomentryid", rep, "entryreplacegroup", "1", "entryreplaceplan", plan,
                        "entryisreplace", true),
                row("entrymode", "C", "entrybomentryid", rep, "entryreplacegroup", "1", "entryisreplace", true),
                row("entrymode", "A", "entrybomentryid", 77L, "entryreplacegroup", "5", "entryisreplace", true),
                row("entrymode", "E", "entrybomentryid", 78L, "entryreplacegroup", "6", "entryisreplace", true)};
        HostView view = eco(bomId, "A", rows);
        // Both deletes are refused with one tip per replacement row, numbered from 1, so index 4
        // shows as row 5. The grid is unchanged.
        view.selectRows("entry", 0, 4);
        view.clickItem("acptbi_entry_delete_fmm");
        view.selectRows("entry", 5);
        view.clickItem("acptbi_entry_delete_fmm");
        assertEquals(Arrays.asList("第“5”行是替代件，请通过“替代删除”实施删除。",
                "第“6”行是替代件，请通过选中变更后的主料行后进行“删除行”实施删除。"), view.getTips());
        assertEquals("BCBCAE", modes(view));

        // the replacement's after-change row: its pair goes, the main row gets its data back
        view.selectRows("entry", 3);
        view.clickItem("acptbi_entry_delete_fmm");
        IDataModel model = view.getModel();
        assertEquals("BCAE", modes(view));
        assertEquals(701L, ((DynamicObject) model.getValue("entryreplaceplan", 1)).getPkValue());

        // the main's after-change row: its pair and the rest of its group go
        HostView other = eco(bomId, "A", rows[0], rows[1], rows[2], rows[3]);
        other.selectRows("entry", 1);
        other.clickItem("acptbi_entry_delete_fmm");
        assertEquals("", modes(other));

        // an added main row: its group's added replacements go, its other main rows leave the group
        HostView added = eco(bomId, "A", row("entrymode", "A", "entrybomentryid", 81L, "entryreplacegroup", "5"),
                row("entrymode", "A", "entrybomentryid", 82L, "entryreplacegroup", "5", "entryreplaceplan", plan),
                row("entrymode", "A", "entrybomentryid", 83L, "entryreplacegroup", "5", "entryisreplace", true));
        added.selectRows("entry", 0);
        added.clickItem("acptbi_entry_delete_fmm");
        // Deleting 81 also removes replacement 83; 82 stays alone with no group and no plan.
        assertEquals(82L, added.getModel().getValue("entrybomentryid", 0));
        assertEquals(1, added.getModel().getEntryRowCount("entry"));
        assertEquals("", added.getModel().getValue("entryreplacegroup", 0));
        assertNull(added.getModel().getValue("entryreplaceplan", 0));
    }

    @Test
    public void actualTimeReachesTheGroupUnlessTheChangeOrderForbids() {
        long bomId = bom(row());
        // Rows 0 and 1 share group 1 and row 2 is in group 2, so only row 1 should follow row 0's
        // actual time.
        Object[][] rows = {row("entrymode", "A", "entryreplacegroup", "1"), row("entrymode", "E", "entryreplacegroup", "1"),
                row("entrymode", "A", "entryreplacegroup", "2")};
        HostView view = eco(bomId, "A", rows);
        Date when = date(2024, 8, 1);
        view.getModel().setValue("acttime", when, 0);
        assertEquals(when, view.getModel().getValue("entryvaliddate", 0));
        assertEquals(when, view.getModel().getValue("acttime", 1));
        assertNull(view.getModel().getValue("acttime", 2));

        // times are carried by the change order, and its type ECO1 adjusts them ("A"): no group sync
        BomFixture.put("fmm_bomsetting", "id", 802L, "istimecarried", true);
        HostView forbidden = eco(bomId, "A", rows);
        forbidden.getModel().setValue("acttime", when, 0);
        // The row's own valid date still follows its actual time; only the spread to group members
        // stops.
        assertEquals(when, forbidden.getModel().getValue("entryvaliddate", 0));
        assertNull(forbidden.getModel().getValue("acttime", 1));

        DynamicObject cached = BomFixture.cachedEcoBom(bomId);
        addRow(cached, "copentry", "copentrymode", "B", "oldcopentryid", 900L);
        addRow(cached, "copentry", "copentrymode", "C", "oldcopentryid", 900L);
        HostView cop = f.openEco(cached, "A", START);
        // On the co-product pair, the after-change time sets its own valid date and the partner's
        // actual time, but not the partner's valid date.
        cop.getModel().setValue("copacttime", when, 1);
        assertEquals(when, cop.getModel().getValue("copentryvaliddate", 1));
        assertEquals(when, cop.getModel().getValue("copacttime", 0));
        assertNull(cop.getModel().getValue("copentryvaliddate", 0));
    }

    // ------------------------------------------------------------------ helpers

    /** A saved pdm_mftbom of the product; each row: key, value pairs over a row of the part. */
    private long bom(Object[]... rows) {
        // A fresh pdm_mftbom of product info 201 for org 1 and type 301, status C and yield 1.
        DynamicObject bom = FormMeta.newData("pdm_mftbom");
        bom.set("material", info(201L));
        bom.set("materialid", f.product);
        bom.set("createorg", f.org);
        bom.set("type", f.type);
        bom.set("status", "C");
        bom.set("yieldrate", BigDecimal.ONE);
        for (Object[] keyValues : rows) {
            // Each row defaults to part 202, valid from 2020-01-01 to 2999-12-31; a test's pairs
            // then override these.
            DynamicObject line = addRow(bom, "entry", "entrytype", "A", "entrymaterial", info(202L),
                    "entrymaterialid", f.part, "entryvaliddate", date(2020, 1, 1), "entryinvaliddate", date(2999, 12, 31));
            set(line, keyValues);
        }
        // Gives the stored id, which entryId and cachedEcoBom use to reload it.
        return Store.put("pdm_mftbom", bom);
    }

    /**
     * Returns its arguments as they are, so tests can write rows inline as key, value pairs.
     */
    private static Object[] row(Object... keyValues) {
        return keyValues;
    }

    private static DynamicObject addRow(DynamicObject bill, String entry, Object... keyValues) {
        // Appends a new row to the named entry collection and fills it from the pairs.
        DynamicObject line = bill.getDynamicObjectCollection(entry).addNew();
        set(line, keyValues);
        return line;
    }

    private static void set(DynamicObject obj, Object... keyValues) {
        // Pairs must alternate a String key and a value; an odd count throws at keyValues[i + 1].
        for (int i = 0; i < keyValues.length; i += 2) {
            obj.set((String) keyValues[i], keyValues[i + 1]);
        }
    }

    /**
     * Production info by id: 201 is the product, 202 the fabricated part and 203 the phantom.
     */
    private static DynamicObject info(long id) {
        return Store.load("mpdm_materialmftinfo", id);
    }

    private static long entryId(long bomId, int row) {
        // Reloads the saved BOM on each call and gives the id of the row-th entry in saved order.
        return (Long) Store.load("pdm_mftbom", bomId).getDynamicObjectCollection("entry").get(row).getPkValue();
    }

    /** pdm_ecobom of the saved BOM under a change order starting on START, with these cached rows. */
    private HostView eco(long bomId, String versionControl, Object[]... rows) {
        // Starts from the header that cachedEcoBom builds, then appends each row to its entry
        // collection before opening.
        DynamicObject cached = BomFixture.cachedEcoBom(bomId);
        for (Object[] keyValues : rows) {
            addRow(cached, "entry", keyValues);
        }
        return f.openEco(cached, versionControl, START);
    }

    private static String modes(HostView view) {
        // Joins the entry grid's modes in row order, for example "BCE"; an empty grid gives "".
        StringBuilder modes = new StringBuilder();
        for (DynamicObject row : view.getModel().getEntryEntity("entry")) {
            modes.append(row.getString("entrymode"));
        }
        return modes.toString();
    }

    private static FormShowParameter last(HostView view) {
        List<FormShowParameter> shown = view.getShownForms();
        // The form most recently shown by the view, which listed and pick take to be the list just
        // opened.
        return shown.get(shown.size() - 1);
    }

    /** Clicks the toolbar item and runs the filters of the list it shows: the ids listed. */
    private static List<Long> listed(HostView view, String item) {
        view.clickItem(item);
        ListShowParameter list = (ListShowParameter) last(view);
        List<Long> ids = new ArrayList<>();
        // Runs the list's own filters against the store, so the ids show which rows the list would
        // offer.
        for (DynamicObject row : QueryServiceHelper.query(list.getBillFormId(), "id",
                list.getListFilterParameter().getQFilters().toArray(new QFilter[0]))) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /** Closes the last list shown with these entry ids picked. */
    private static void pick(HostView view, long... ids) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // Each picked id becomes a selected row, and closing the list with them returns the picks
        // to the view.
        for (long id : ids) {
            rows.add(new ListSelectedRow(id));
        }
        view.closeForm(last(view), rows);
    }

    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields so dates compare exactly; Calendar months start at 0, so
        // June is set as 5.
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }
}
