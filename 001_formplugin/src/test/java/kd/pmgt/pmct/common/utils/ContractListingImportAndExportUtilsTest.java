/*
 * Exercises listing export and import end to end on pmct_outcontract bills, reloading bill data
 * from importexport.json before each test. Helpers export the template, fill it with rows written
 * as comma-separated cells and keep the file in the temporary file cache. They then run the import
 * operation, answer its confirmation when asked, and upload the file on the child page it opens.
 * Assertions read entry values back as text, with decimals stripped of trailing zeros.
 */
package kd.pmgt.pmct.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Toolbar;
import kd.bos.standin.DataLoader;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormView;

/**
 * Listing export and import on the outgoing contract form.
 */
class ContractListingImportAndExportUtilsTest {
    /**
     * The same temporary file cache that the export writes to and the import reads from.
     */
    private static final TempFileCache CACHE = CacheFactory.getCommonCacheFactory().getTempFileCache();

    @BeforeEach
    void reset() {
        // Clearing before loading keeps listings imported by one test out of the next.
        DataStore.clear();
        DataLoader.load(getClass().getResourceAsStream("/importexport.json"));
    }

    @Test
    void exportGivesTemplateHeader() throws IOException {
        FormView view = open(7001);
        try (Workbook workbook = exported(view)) {
            List<String> titles = new ArrayList<>();
            workbook.getSheetAt(0).getRow(0).forEach(cell -> titles.add(cell.getStringCellValue()));
            // The header follows the template columns in order.
            assertEquals(List.of("系统编码", "清单编码", "清单名称", "物料编码", "计量单位编码", "数量", "含税单价", "含税金额", "备注"), titles);
        }
    }

    @Test
    void importReplacesListingsAfterConfirmation() throws IOException {
        FormView view = open(7001);
        // Works has two children, Beam and Bolt, while Paint is a second top-level listing; Works
        // has no amounts of its own.
        String url = filled(view, "001,,Works,,,,,,", "001.001,,Beam,M001,pcs,10,113,1130,",
                "001.002,,Bolt,,,1,226,226,", "002,,Paint,,,3,113,339,");
        // The operation asks for confirmation first, and Yes opens the upload page as a child
        // form.
        view.invokeOperation("importcontlisting");
        assertTrue(last(view).startsWith("confirm: "));
        view.answer(MessageBoxResult.Yes);
        FormView page = view.getOpenChild();
        uploadOnPage(page, url);
        // Uploading closes the page and hands the URL back, after which the listings appear on the
        // contract form.
        assertTrue(page.isClosed());
        assertEquals(List.of("001", "001.001", "001.002", "002"), values(view, "sublistentry", "sysnumber"));
        String rootId = values(view, "treelistentry", "id").get(0);
        // Top-level rows carry 0 as their tree parent id, and the two children carry the root's
        // id.
        assertEquals(List.of("0", rootId, rootId, "0"), values(view, "treelistentry", "pid"));
        assertEquals(List.of("false", "true", "true", "true"), values(view, "treelistentry", "treeisleaf"));
        // Works rolls up 1130 + 226 = 1356 from its children.
        assertEquals(List.of("1356", "1130", "226", "339"), values(view, "treelistentry", "treeoftax"));
        // At 13% the leaves' net amounts are 1000, 200 and 300, giving 1500, while the card's
        // tax-inclusive total is 1130 + 226 + 339 = 1695.
        assertEquals(List.of("1695", "1500"), Stream.of(view.getModel().getValue("rowoftax", 0),
                view.getModel().getValue("originalamount")).map(v -> text(v)).toList());
    }

    @Test
    void treeFollowsSystemNumbers() throws IOException {
        FormView view = open(7002);
        // Only the three deepest rows have amounts; the others must be summed.
        importRows(view, "001,,,,,,,,", "001.001,,,,,,,,", "001.001.001,,,,,,,10,", "001.001.002,,,,,,,20,",
                "001.002,,,,,,,5,");
        // Level is the number of dot-separated parts.
        assertEquals(List.of("1", "2", "3", "3", "2"), values(view, "sublistentry", "level"));
        assertEquals(List.of("false", "false", "true", "true", "true"), values(view, "sublistentry", "isleaf"));
        String[] ids = values(view, "sublistentry", "id").toArray(new String[0]);
        // Children point to their parent's id; the top-level row has no listparentid.
        assertEquals(Arrays.asList(null, ids[0], ids[1], ids[1], ids[0]), values(view, "sublistentry", "listparentid"));
        // The parent reference mirrors listparentid, with 0 for the top-level row.
        assertEquals(List.of("0", ids[0], ids[1], ids[1], ids[0]), values(view, "sublistentry", "parent_id"));
        // 10 + 20 gives 30 for 001.001, and 30 + 5 gives 35 for 001.
        assertEquals(List.of("35", "30", "10", "20", "5"), values(view, "sublistentry", "oftax"));
    }

    @Test
    void unreadableRowsAreReportedAndSkipped() throws IOException {
        FormView view = open(7002);
        // Every row but 001 and the blank last row breaks one rule: 003.001 has no parent, the
        // second 001 repeats, 1a is not digits, M9 and kg name no record, and x is not a number.
        importRows(view, "003.001,,,,,,,,", "001,,,,,,,,", "001,,,,,,,,", "1a,,,,,,,,", "002,,,M9,,,,,",
                "004,,,,kg,,,,", "005,,,,,x,,,", ",,,,,,,,");
        assertEquals(List.of("001"), values(view, "sublistentry", "sysnumber"));
        // Tips carry the spreadsheet row, the first data row being 2; the blank row gives none.
        assertEquals(List.of("2", "4", "5", "6", "7", "8"), view.getMessages().stream()
                .filter(m -> m.startsWith("tip: ")).map(m -> m.replaceAll("\\D", "")).toList());
    }

    @Test
    void rateComesFromHeaderOnlyWithSingleRate() throws IOException {
        // Bill 7001 has a single 13% header rate, and bill 7002 uses multiple rates.
        FormView single = open(7001);
        importRows(single, "001,,,,,2,113,226,");
        // At 13%: rate object 1, rate 13, price 113 / 1.13 = 100, amount 226 / 1.13 = 200, and tax
        // 26.
        assertEquals(List.of("1", "13", "100", "200", "26"), rates(single));
        FormView multi = open(7002);
        importRows(multi, "001,,,,,2,113,226,");
        // With multiple rates no rate applies, so price and amount keep the tax-inclusive values
        // and tax is 0.
        assertEquals(List.of("0", "0", "113", "226", "0"), rates(multi));
        multi.getModel().setValue("ismultirate", false);
        multi.invokeOperation("importcontlisting");
        // Switching 7002 to a single rate makes the operation end in an error, and no upload page
        // opens.
        assertTrue(last(multi).startsWith("error: "));
        assertNull(multi.getOpenChild());
    }

    private static FormView open(long id) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("pmct_outcontract");
        // Opens the bill with the given id on the outgoing contract form.
        return FormView.open(parameter, id);
    }

    private static String last(FormView view) {
        // The most recent message; messages are prefixed with their kind, such as tip: or
        // confirm:.
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    private static Workbook exported(FormView view) throws IOException {
        view.invokeOperation("exportmodel");
        // The export's last message carries the download URL after a ten-character prefix.
        return WorkbookFactory.create(CACHE.getInputStream(last(view).substring(10)));
    }

    /** The exported template with rows of comma-separated cells, in the temporary file cache. */
    private static String filled(FormView view, String... rows) throws IOException {
        try (Workbook workbook = exported(view); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.getSheetAt(0);
            for (int r = 0; r < rows.length; r++) {
                // A limit of -1 keeps trailing empty cells, so every row gets one cell per
                // template column.
                String[] cells = rows[r].split(",", -1);
                // Data rows start at row 1, under the exported header.
                Row row = sheet.createRow(r + 1);
                for (int c = 0; c < cells.length; c++) {
                    // Every cell is written as text, so even numbers go through the formatted-text
                    // branch of the import's cell reader.
                    row.createCell(c).setCellValue(cells[c]);
                }
            }
            workbook.write(out);
            return CACHE.saveAsUrl("l.xlsx", new ByteArrayInputStream(out.toByteArray()), 60);
        }
    }

    /** The operation, Yes when asked, the file uploaded on the upload page. */
    private static void importRows(FormView view, String... rows) throws IOException {
        String url = filled(view, rows);
        view.invokeOperation("importcontlisting");
        // Confirmation appears only on some bills, so Yes is given only when asked.
        if (last(view).startsWith("confirm: ")) {
            view.answer(MessageBoxResult.Yes);
        }
        uploadOnPage(view.getOpenChild(), url);
    }

    /** The user uploads the workbook with the upload page's toolbar button. */
    private static void uploadOnPage(FormView page, String url) {
        ((Toolbar) page.getControl("toolbarap")).upload("bar_upload", new Object[]{Map.of("url", url, "name", "l")});
    }

    private static List<String> values(FormView view, String entry, String field) {
        // Each row's field as text, in row order.
        return view.getModel().getEntryEntity(entry).stream().map(o -> text(o.get(field))).toList();
    }

    private static String text(Object v) {
        // Decimals lose trailing zeros so 1130.00 compares as 1130; null stays null.
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v == null ? null : v.toString();
    }

    private static List<String> rates(FormView view) {
        // Five rate-related fields of the first listing, in the order the assertions list them.
        return Stream.of("rateobj_id", "rate", "price", "amount", "tax").map(f -> values(view, "sublistentry", f).get(0)).toList();
    }
}
