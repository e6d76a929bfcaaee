/*
 * Drives the listing tree of pmct_outcontract and pmct_incontract bills as a user would: row
 * clicks, row selections, field edits, F7 picks and operations. Bill data is reloaded from
 * listing.json before each test. The tree entry shows the listings of the current card, and after
 * structural changes assertAligned checks that both hold the same listings in the same order.
 * Tests cover the panels shown for each contract type, system numbers and levels, and leaf flags.
 * They also cover rates and prices, amounts rolled up to parents, cards and header, and what is
 * saved.
 */
package kd.pmgt.pmct.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.standin.DataLoader;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormModel;
import kd.bos.standin.FormView;

/**
 * The listing tree of the contract forms, driven as a user drives the form.
 */
class ContractTreeListingPluginTest {
    /**
     * Set by open and replaced each time a test opens another bill.
     */
    private FormView view;
    private FormModel model;

    @BeforeEach
    void setUp() {
        // Each test starts from the same data, so edits and saves in one test do not reach
        // another.
        DataStore.clear();
        DataLoader.load(getClass().getResourceAsStream("/listing.json"));
    }

    /**
     * A null id opens a new, empty bill.
     */
    private void open(String formId, Object id) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        view = FormView.open(parameter, id);
        model = view.getModel();
    }

    /**
     * A click on a card row makes that card current, so the tree then shows its listings.
     */
    private void click(int card) {
        ((EntryGrid) view.getControl("listmodelentry")).entryRowClick(card);
    }

    /**
     * Selects the given tree rows, or none when no index is given, and then runs the operation.
     */
    private void select(String operation, int... rows) {
        ((EntryGrid) view.getControl("treelistentry")).selectRows(rows);
        view.invokeOperation(operation);
    }

    private Object get(String key, int row) {
        return model.getValue(key, row);
    }

    private static void assertDec(String expected, Object actual) {
        // compareTo ignores scale, so 9 equals 9.00.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    private static long id(Object o) {
        return (Long) ((DynamicObject) o).getPkValue();
    }

    private String lastMessage() {
        List<String> messages = view.getMessages();
        // Null when no message has been shown yet.
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** Each tree row and the current card's listing at the same index are the same listing. */
    private void assertAligned() {
        // Same count first, then the same pk at every index.
        assertEquals(model.getEntryRowCount("sublistentry"), model.getEntryRowCount("treelistentry"));
        for (int i = 0; i < model.getEntryRowCount("treelistentry"); i++) {
            assertEquals(model.getEntryRowEntity("sublistentry", i).getPkValue(),
                    model.getEntryRowEntity("treelistentry", i).getPkValue());
        }
    }

    @Test
    void openOneCardBuildsTreeWithRevisedRate() {
        open("pmct_outcontract", 5001);

        // With a single card the card grid is hidden and the tree panel alone is shown.
        assertTrue(view.isVisible("contractlistingpanel"));
        assertFalse(view.isVisible("listmodelentry"));
        assertDec("9", get("treerate", 0));
        assertEquals(2L, id(get("treerateobj", 0)));
        // Each tree row shows its own listing's rate: 9 with rate object 2 on the first, and 13 on
        // the second.
        assertDec("13", get("treerate", 1));
    }

    @Test
    void singleRateTakesRevisedRate() {
        open("pmct_outcontract", 5003);

        assertDec("9", get("treerate", 0));
        assertEquals(2L, id(get("treerateobj", 0)));
    }

    @Test
    void severalCardsShowFirstCardOnOpen() {
        open("pmct_outcontract", 5002);

        // With several cards the grid is shown, and the tree opens on the first card's four
        // listings.
        assertTrue(view.isVisible("listmodelentry"));
        assertEquals(4, model.getEntryRowCount("treelistentry"));
        view.invokeOperation("newtreeentry");
        // The new row is appended at index 4 as a top-level row numbered 003.
        assertEquals("003", get("sysnumber", 4));
        assertAligned();
    }

    @Test
    void contractTypeRebuildsCards() {
        open("pmct_outcontract", null);
        // A new bill shows no tree until a contract type is chosen.
        assertFalse(view.isVisible("contractlistingpanel"));
        model.setValue("contracttype", 1);

        // Type 1 builds three cards marked (+), (-) and (0), and turns listing on.
        assertEquals(List.of("(+)", "(-)", "(0)"), List.of(get("cmptype", 0), get("cmptype", 1), get("cmptype", 2)));
        assertEquals(Boolean.TRUE, model.getValue("isonlist"));
        model.setValue("contracttype", 3);
        // Type 3 turns listing off, locks the switch and hides the panel.
        assertEquals(Boolean.FALSE, model.getValue("isonlist"));
        assertFalse(view.isEnabled("isonlist"));
        assertFalse(view.isVisible("contractlistingpanel"));
    }

    @Test
    void cardClickShowsItsListings() {
        open("pmct_outcontract", 5002);
        click(1);

        // The second card holds a single listing, 5024.
        assertEquals(1, model.getEntryRowCount("treelistentry"));
        assertEquals(5024L, model.getEntryRowEntity("treelistentry", 0).getPkValue());
        click(0);
        // Back on the first card, its fourth row is a child of 5022.
        assertEquals(5022L, model.getEntryRowEntity("treelistentry", 3).get("pid"));
        assertAligned();
    }

    @Test
    void newTreeRowGetsNumberRateAndBudgetItem() {
        open("pmct_outcontract", null);
        model.setValue("contracttype", 2);
        model.setValue("taxrate", 1);
        model.setValue("budgetitem", 1);
        view.invokeOperation("newtreeentry");
        view.invokeOperation("newtreeentry");

        // The second new row follows the first as 002 and takes the header rate object and budget
        // item, each 1.
        assertEquals("002", get("sysnumber", 1));
        assertEquals(1L, id(get("rateobj", 1)));
        assertEquals(1L, id(get("listingbudgetitem", 1)));
        // New rows are top-level, shown by a pid of 0.
        assertEquals("0", model.getEntryRowEntity("treelistentry", 1).getString("pid"));
        assertAligned();
    }

    @Test
    void addSubordinateNeedsOneSelectedRow() {
        open("pmct_outcontract", 5002);
        click(0);
        select("addsubordinate");
        // No selection and two selected rows each give a tip and add nothing, leaving four rows.
        assertEquals("tip: 请选择要执行的数据。", lastMessage());
        select("addsubordinate", 0, 1);
        assertEquals("tip: 当前选中多行，无法新增下级行。", lastMessage());
        assertEquals(4, model.getEntryRowCount("treelistentry"));

        // The child goes straight below its parent as 001.001, with level 2 and the parent's pk as
        // text in listparentid, and the parent stops being a leaf.
        select("addsubordinate", 0);
        assertEquals("001.001", get("sysnumber", 1));
        assertEquals("5021", get("listparentid", 1));
        assertEquals(2, get("level", 1));
        assertFalse((Boolean) get("treeisleaf", 0));
        assertAligned();
    }

    @Test
    void deletingChildrenMakesParentLeaf() {
        open("pmct_outcontract", 5002);
        click(0);
        model.setValue("treeoftax", 100, 2);
        // Deleting both children of row 1, one of which held 100, turns row 1 back into a leaf
        // with nothing to sum and leaves the card at 1130.
        select("deletetreeentry", 2, 3);

        assertEquals(2, model.getEntryRowCount("sublistentry"));
        assertTrue((Boolean) get("isleaf", 1));
        assertTrue((Boolean) get("treeisleaf", 1));
        assertDec("0", get("treeoftax", 1));
        assertDec("1130", get("rowoftax", 0));
    }

    @Test
    void deletingRowsAboveParentKeepsTotalsOnParent() {
        open("pmct_incontract", 5110);
        // After rows 0 and 2 go, 002 has no children left and becomes a leaf at 0, while 003 keeps
        // 63 from 003.001.
        select("deletetreeentry", 0, 2);

        assertEquals(List.of("002", "003", "003.001"), List.of(get("treesysnumber", 0), get("treesysnumber", 1), get("treesysnumber", 2)));
        assertTrue((Boolean) get("treeisleaf", 0));
        assertDec("0", get("treeoftax", 0));
        assertFalse((Boolean) get("treeisleaf", 1));
        assertDec("63", get("treeoftax", 1));
        // The card carries 63 as 60 net plus 3 tax, and the header total follows.
        assertDec("63", get("rowoftax", 0));
        assertDec("60", get("rowamount", 0));
        assertDec("3", get("rowtax", 0));
        assertDec("63", model.getValue("originaloftaxamount"));
    }

    @Test
    void amountsRollUpToParentCardHeaderPlanAndStdAmounts() {
        open("pmct_outcontract", 5002);
        click(0);
        model.setValue("treeoftax", 100, 2);
        // The two children of row 1 now hold 100 and 50.
        model.setValue("treeoftax", 50, 3);

        // Their parent shows 150 on both the tree and its listing.
        assertDec("150", get("treeoftax", 1));
        assertDec("150", get("oftax", 1));
        assertDec("1280", get("rowoftax", 0));
        // the (-) card subtracts, the (0) card is skipped
        assertDec("1167", model.getValue("originaloftaxamount"));
        assertDec("8169", model.getValue("signamount"));
        assertDec("350.1", get("payamount", 0));
        // 500 of 1017 is 49.16%, which then holds: 1167 x 49.16% (a hundredth of it before the mend)
        assertDec("573.7463127282", get("payamount", 1));
    }

    @Test
    void taxInclusivePriceGivesPrice() {
        open("pmct_outcontract", 5002);
        click(0);
        model.setValue("treerate", 13, 0);
        model.setValue("treetaxprice", 113, 0);

        // 113 at 13% gives a net price of 100, on the tree and on the listing alike.
        assertDec("100", get("treeprice", 0));
        assertDec("100", get("price", 0));
    }

    @Test
    void headerRateGoesToEveryListing() {
        open("pmct_outcontract", 5001);
        model.setValue("ismultirate", false);
        // Turning multiple rates off first clears the listing's rate and rate object.
        assertDec("0", get("rate", 1));
        assertNull(get("rateobj", 1));
        model.setValue("taxrate", 3);

        assertDec("6", get("rate", 1));
        assertEquals(3L, id(get("rateobj", 1)));
        // Header rate object 3 sets a rate of 6 on the listing, and 106.6037735849 is 113 / 1.06
        // to ten places.
        assertDec("106.6037735849", get("price", 1));
    }

    @Test
    void materialCopiesAgreementRateAndPrice() {
        open("pmct_outcontract", 5002);
        click(0);
        // Picking material 1 fills code, name and unit from the material, sets rate object 2 and
        // price 95, and leaves the bill on multiple rates.
        view.f7Select("treematerial", 0, 1);

        assertEquals("M001", get("listnumber", 0));
        assertEquals("Beam", get("listname", 0));
        assertEquals(1L, id(get("measureunit", 0)));
        assertEquals(2L, id(get("rateobj", 0)));
        assertDec("95", get("price", 0));
        assertEquals(Boolean.TRUE, model.getValue("ismultirate"));
    }

    @Test
    void duplicateSysNumberIsPutBack() {
        open("pmct_outcontract", 5002);
        click(0);
        // Giving row 1 the number of row 0 is refused with a tip, and both the tree and the
        // listing go back to 002.
        model.setValue("treesysnumber", "001", 1);

        assertEquals("tip: 该系统编码已存在。", lastMessage());
        assertEquals("002", get("treesysnumber", 1));
        assertEquals("002", get("sysnumber", 1));
    }

    @Test
    void listingCodeLimitedToLinkedIncomeContract() {
        open("pmct_outcontract", 5002);
        click(0);
        // Listing 5024 cannot be picked while 5101 can; with no linked income contract, the pick
        // gives a tip and sets nothing.
        view.f7Select("treecontlistnumber", 0, 5024);
        assertNull(get("treecontlistnumber", 0));
        view.f7Select("treecontlistnumber", 0, 5101);
        assertEquals(5101L, id(get("treecontlistnumber", 0)));

        model.setValue("refcontract", null);
        view.f7Select("treecontlistnumber", 1, 5101);
        assertEquals("tip: 请先选择关联收入合同。", lastMessage());
        assertNull(get("treecontlistnumber", 1));
    }

    @Test
    void listingOffClearsEveryCard() {
        open("pmct_outcontract", 5002);
        click(0);
        // Switching listing off hides the panel, empties the tree and every card's listings, and
        // zeroes each card's total.
        model.setValue("isonlist", false);

        assertFalse(view.isVisible("contractlistingpanel"));
        assertEquals(0, model.getEntryRowCount("treelistentry"));
        model.getEntryEntity("listmodelentry").forEach(card -> {
            assertTrue(card.getDynamicObjectCollection("sublistentry").isEmpty());
            assertDec("0", card.getBigDecimal("rowoftax"));
        });
        model.setValue("isonlist", true);
        assertTrue(view.isVisible("contractlistingpanel"));
    }

    @Test
    void saveWritesListingsToContractList() {
        open("pmct_incontract", 5100);
        // Saving copies each listing into pmct_contractlist. Here listing 5101 gets the bill id as
        // text, direction IN, currency 1 and a tax-inclusive amount of 113.
        view.invokeOperation("save");

        DynamicObject listing = DataStore.load("pmct_contractlist", 5101);
        assertEquals("5100", listing.getString("contractid"));
        assertEquals("IN", listing.getString("paydirection"));
        assertEquals(1L, listing.getLong("currency"));
        assertDec("113", listing.getBigDecimal("lstoftaxamount"));
    }

    @Test
    void saveWithListingOffClearsTreeAndCardRates() {
        open("pmct_outcontract", 5001);
        model.setValue("isonlist", false);
        // With listing off, the saved bill has no tree rows and the card rate is 0.
        view.invokeOperation("save");

        DynamicObject bill = DataStore.load("pmct_outcontract", 5001);
        assertTrue(bill.getDynamicObjectCollection("treelistentry").isEmpty());
        assertDec("0", bill.getDynamicObjectCollection("listmodelentry").get(0).getBigDecimal("rowtaxrate"));
    }

    @Test
    void rollUpOverLevelsByChangeAndCardRate() {
        open("pmct_outcontract", 5002);
        click(0);
        // The new row 3 sits under row 2, which is itself a child of row 1, giving three levels.
        select("addsubordinate", 2);
        model.setValue("treeoftax", 80, 3);
        // The second value replaces the first, so rows 2 and 1 show 30, not 110.
        model.setValue("treeoftax", 30, 3);
        assertDec("30", get("treeoftax", 2));
        assertDec("30", get("treeoftax", 1));
        // only leaves count on the card: 1130 + 30
        assertDec("1160", get("rowoftax", 0));
        // a header rate rolls every level up again: 002 keeps its grandchild's 30
        model.setValue("taxrate", 3);
        assertDec("30", get("oftax", 1));

        open("pmct_outcontract", 5001);
        model.setValue("treeoftax", 113, 0);
        model.setValue("treeamount", 100, 0);
        // multi-rate card rate = (339 - 300) / 300 x 100
        assertDec("13", get("rowtaxrate", 0));
        assertDec("13", model.getValue("avgtaxrate"));
    }

    @Test
    void systemNumbersFollowSiblingsAndParents() {
        open("pmct_outcontract", null);
        model.setValue("contracttype", 2);
        for (int i = 0; i < 3; i++) {
            view.invokeOperation("newtreeentry");
        }
        // Three new top-level rows, then two children added under row 0; the second child is
        // numbered after the first and placed below it.
        select("addsubordinate", 0);
        select("addsubordinate", 0);
        assertEquals(List.of("001", "001.001", "001.002", "002", "003"), List.of(get("sysnumber", 0),
                get("sysnumber", 1), get("sysnumber", 2), get("sysnumber", 3), get("sysnumber", 4)));
        assertAligned();

        // After row 4 gets a non-numeric number, the next new row gets no number, and a tip names
        // row 5, the 1-based position of row 4.
        model.setValue("treesysnumber", "X", 4);
        view.invokeOperation("newtreeentry");
        assertEquals("tip: 第5行的系统编码X不符合全数字格式编码规则。", lastMessage());
        assertNull(get("treesysnumber", 5));
    }

    @Test
    void ratesOnListingsAndCards() {
        open("pmct_outcontract", 5001);
        // a listing's own rate recomputes its price
        model.setValue("rate", 9, 1, 0);
        // Rate 9 gives 103.6697247706, which is 113 / 1.09 to ten places.
        assertDec("103.6697247706", get("price", 1));

        // a header rate reaches only the cards whose listings match the tree
        open("pmct_outcontract", 5002);
        click(0);
        model.setValue("taxrate", 3);
        // The third argument of getValue picks the card: the first card's first listing takes rate
        // object 3, while the second card's keeps 1.
        assertEquals(3L, id(model.getValue("rateobj", 0, 0)));
        assertEquals(1L, id(model.getValue("rateobj", 0, 1)));
        // and the clicked card stays the one new rows go to
        view.invokeOperation("newtreeentry");
        assertAligned();
    }
}
