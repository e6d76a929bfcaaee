/*
 * Builds the listing import template as a one-sheet workbook, and reads a filled copy back into
 * the listings under one card of the contract form. Export writes the header titles from COLUMNS
 * and hands the file to the view as a temporary download. Import matches columns by title and
 * turns each readable row into a new listing. Each listing's tax figures come from the header
 * rate, and its system-number prefix links it to its parent. Rows that can't be read are reported
 * and skipped. After all rows are in, sumParentRows rewrites every non-leaf listing on that card
 * with the totals of its children.
 */
package kd.pmgt.pmct.common.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同清单导入导出工具
 */
public class ContractListingImportAndExportUtils {

    /**
     * Template columns: listing field and header title. Import finds each column by its title, so
     * the columns may be reordered. Material and unit are given by number.
     */
    private static final String[][] COLUMNS = {{"sysnumber", "系统编码"}, {"listnumber", "清单编码"},
            {"listname", "清单名称"}, {"material", "物料编码"}, {"measureunit", "计量单位编码"}, {"qty", "数量"},
            {"taxprice", "含税单价"}, {"oftax", "含税金额"}, {"desc", "备注"}};

    private static final String MODEL_NAME = "合同清单导入模板.xlsx";

    /**
     * 导出清单模板：一行表头，放入临时文件缓存后下载
     */
    public static void exportModel(IFormView view) {
        // The workbook goes to a byte array first because saveAsUrl takes an input stream;
        // try-with-resources closes both even when writing fails.
        try (Workbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Row header = workbook.createSheet("清单").createRow(0);
            for (int i = 0; i < COLUMNS.length; i++) {
                // Header cells follow COLUMNS order, so column i holds the title of COLUMNS[i];
                // import does not depend on this order.
                header.createCell(i).setCellValue(COLUMNS[i][1]);
            }
            workbook.write(out);
            // The bytes are kept in the temporary file cache with a timeout of 3600, and the URL
            // it returns is what the view downloads.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(MODEL_NAME, new ByteArrayInputStream(out.toByteArray()), 3600);
            view.download(url);
        } catch (IOException e) {
            // I/O failures are rethrown unchecked so callers need no throws clause.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * 导入清单：每行一条清单，加到第curModelIndex个清单模板卡片下
     */
    public static void importListing(IFormView view, String url, int curModelIndex) {
        IDataModel model = view.getModel();
        // The rate events of the listing rows resolve through the current card.
        model.setEntryCurrentRowIndex("listmodelentry", curModelIndex);
        // The card's listmodelid is copied into each imported listing as sublistmodelid, tying the
        // listing to this card.
        String listModelId = (String) model.getValue("listmodelid", curModelIndex);
        // 单税率取单据头税率；多税率时由用户在树形清单中逐行录入
        DynamicObject rateObj = (Boolean) model.getValue("ismultirate") ? null : (DynamicObject) model.getValue("taxrate");
        // With multiple rates or no header rate the rate is zero, so oneAddRate is 1, every net
        // amount equals its tax-inclusive figure and tax is zero.
        BigDecimal rate = rateObj == null ? BigDecimal.ZERO : rateObj.getBigDecimal("taxrate");
        // The rate is a percentage: 13 gives 1 + 13/100 = 1.13, the divisor for all net figures
        // below.
        BigDecimal oneAddRate = BigDecimal.ONE.add(rate.divide(BigDecimal.valueOf(100L)));
        // Maps each system number imported by this call to its new row index. Listings already on
        // the card are not in it, so a child must find its parent earlier in the same file.
        Map<String, Integer> sysNumToRow = new HashMap<>();
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
             Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            Map<String, Integer> titleToCol = new HashMap<>();
            // Row 0 is the header. Each title is mapped to its column index, so columns may be
            // reordered or extra ones added, and a repeated title keeps its last column.
            for (Cell cell : sheet.getRow(0)) {
                titleToCol.put(text(cell), cell.getColumnIndex());
            }
            // getLastRowNum is the last row's index, so the bound is inclusive; rows never created
            // in the sheet come back null and are passed over.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                if (row == null) {
                    continue;
                }
                Map<String, String> values = new HashMap<>();
                for (String[] column : COLUMNS) {
                    Integer col = titleToCol.get(column[1]);
                    // A template column that is absent reads as blank, which counts as zero for
                    // numbers and as no reference for material and unit.
                    values.put(column[0], col == null ? "" : text(row.getCell(col)));
                }
                // Fully blank rows are skipped without a tip, so trailing empty rows cost nothing.
                if (values.values().stream().allMatch(String::isEmpty)) {
                    continue;
                }
                // A child's system number is its parent's plus ".nnn"; the parent must come first.
                String sysNumber = values.get("sysnumber");
                // For "001.002" dot is 3 and the parent key is "001"; a top-level number such as
                // "002" has no dot and no parent.
                int dot = sysNumber.lastIndexOf('.');
                Integer parentRow = dot < 0 ? null : sysNumToRow.get(sysNumber.substring(0, dot));
                // A blank number gives null without a query, and so does a number that matches
                // nothing. The check below tells the two apart by whether the cell is blank.
                DynamicObject material = findByNumber("bd_material", values.get("material"));
                DynamicObject unit = findByNumber("bd_measureunits", values.get("measureunit"));
                BigDecimal qty = decimal(values.get("qty"));
                BigDecimal taxPrice = decimal(values.get("taxprice"));
                BigDecimal ofTax = decimal(values.get("oftax"));
                // A row is taken only if all of these hold: its system number is dot-separated
                // digits and is new in this import; when it has a dot, its parent was already
                // imported; material and unit exist or are blank; quantity, price and amount are
                // numeric or blank. "1a", a second "001" or a quantity "x" each fail.
                boolean readable = sysNumber.matches("\\d+(\\.\\d+)*") && !sysNumToRow.containsKey(sysNumber)
                        && (dot < 0 || parentRow != null)
                        && (material != null || values.get("material").isEmpty())
                        && (unit != null || values.get("measureunit").isEmpty())
                        && qty != null && taxPrice != null && ofTax != null;
                if (!readable) {
                    // r is zero-based, so r + 1 is the row number the user sees in the
                    // spreadsheet: the first data row, r = 1, is reported as row 2.
                    view.showTipNotification(String.format(ResManager.loadKDString("第%d行清单无法读取，已跳过。",
                            "ContractListingImportAndExportUtils_0", "pmgt-pmct-formplugin"), r + 1));
                    continue;
                }
                // The new row goes under the card made current at the start. Its index is what
                // children later look up through sysNumToRow.
                int index = model.createNewEntryRow("sublistentry");
                DynamicObject listing = model.getEntryRowEntity("sublistentry", index);
                // The id is set right away so a later child row can read this row's pk as its
                // listparentid.
                listing.set("id", ORM.create().genLongId("pmct_contractlist"));
                // Recorded only after the row passed the check, so children of a skipped row are
                // skipped too, since their parent is not found.
                sysNumToRow.put(sysNumber, index);
                // The net amount is rounded to two places: 1130 at 13% gives 1130 / 1.13 =
                // 1000.00.
                BigDecimal amount = ofTax.divide(oneAddRate, 2, RoundingMode.HALF_UP);
                // 含税单价在税率之前写入，税率变更时按含税单价重算未税单价
                Map<String, Object> fields = new LinkedHashMap<>();
                fields.put("sysnumber", sysNumber);
                // Level counts the dot-separated parts: "001" is 1 and "001.001.001" is 3.
                fields.put("level", sysNumber.split("\\.").length);
                // Every new row starts as a leaf and becomes a non-leaf only when a child row
                // arrives below it.
                fields.put("isleaf", Boolean.TRUE);
                fields.put("listnumber", blankToNull(values.get("listnumber")));
                fields.put("listname", blankToNull(values.get("listname")));
                fields.put("material", material);
                fields.put("measureunit", unit);
                fields.put("qty", qty);
                fields.put("taxprice", taxPrice);
                fields.put("rateobj", rateObj);
                fields.put("rate", rate);
                // The net unit price keeps ten places: 113 at 13% gives 100.
                fields.put("price", taxPrice.divide(oneAddRate, 10, RoundingMode.HALF_UP));
                fields.put("oftax", ofTax);
                fields.put("amount", amount);
                // Tax is taken as the difference, so amount plus tax equals the tax-inclusive
                // amount exactly despite the rounding of amount.
                fields.put("tax", ofTax.subtract(amount));
                fields.put("desc", blankToNull(values.get("desc")));
                fields.put("sublistmodelid", listModelId);
                // Each field is written, in insertion order, to row index under card
                // curModelIndex.
                fields.forEach((key, value) -> model.setValue(key, value, index, curModelIndex));
                if (parentRow != null) {
                    DynamicObject parent = model.getEntryRowEntity("sublistentry", parentRow);
                    // The parent is recorded twice: as the text of its pk in listparentid, which
                    // sumParentRows matches against ids, and as the parent reference on the data
                    // object.
                    model.setValue("listparentid", parent.getPkValue().toString(), index, curModelIndex);
                    listing.set("parent", parent);
                    // A parent with at least one child stops being a leaf, so sumParentRows will
                    // overwrite its amounts with the children's totals.
                    model.setValue("isleaf", Boolean.FALSE, parentRow, curModelIndex);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Totals are rolled up once, after all rows are in, over every listing on the card and not
        // only the imported ones.
        sumParentRows(model, curModelIndex);
    }

    /**
     * 汇总父节点金额：倒序遍历，子节点在父节点之后，非叶子节点取其下级合计（逐级向上）
     */
    private static void sumParentRows(IDataModel model, int curModelIndex) {
        // Reads the card's listing collection directly, so the loop index matches the row index
        // that model.setValue expects.
        DynamicObjectCollection listings = model.getEntryRowEntity("listmodelentry", curModelIndex)
                .getDynamicObjectCollection("sublistentry");
        // Keyed by parent id: element 0 collects the net amounts and element 1 the tax-inclusive
        // amounts of that parent's children.
        Map<String, BigDecimal[]> sums = new HashMap<>();
        // Going backwards relies on each child following its parent, so a parent is reached only
        // after all its descendants have added to its sum.
        for (int i = listings.size() - 1; i >= 0; i--) {
            DynamicObject listing = listings.get(i);
            if (!listing.getBoolean("isleaf")) {
                // A non-leaf with no child sums gets zero totals, and its tax is the difference of
                // the two sums. Children of 10 and 20 give 001.001 a total of 30, which then adds
                // with 5 from 001.002 to give 001 a total of 35.
                BigDecimal[] sum = sums.getOrDefault(listing.getString("id"), new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                model.setValue("amount", sum[0], i, curModelIndex);
                model.setValue("oftax", sum[1], i, curModelIndex);
                model.setValue("tax", sum[1].subtract(sum[0]), i, curModelIndex);
            }
            // The row's own amounts, just rewritten if it is a non-leaf, are added to its parent's
            // sums; rows with no parent id add nowhere.
            String parentId = listing.getString("listparentid");
            if (parentId != null) {
                BigDecimal[] sum = sums.computeIfAbsent(parentId, k -> new BigDecimal[]{BigDecimal.ZERO, BigDecimal.ZERO});
                sum[0] = sum[0].add(listing.getBigDecimal("amount"));
                sum[1] = sum[1].add(listing.getBigDecimal("oftax"));
            }
        }
    }

    /**
     * Returns the cell as text. An absent cell is empty, a numeric cell is its plain value without
     * trailing zeros (10.0 reads as "10"), and any other cell is formatted and trimmed.
     */
    private static String text(Cell cell) {
        if (cell == null) {
            return "";
        }
        if (cell.getCellType() == CellType.NUMERIC) {
            return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
        }
        return new DataFormatter().formatCellValue(cell).trim();
    }

    /** 空白为0，非数字为null */
    private static BigDecimal decimal(String text) {
        try {
            // A caller gets null for text such as "x", and that makes the row unreadable.
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String blankToNull(String text) {
        // Keeps blank optional text such as a name or remark from being stored as an empty string.
        return text.isEmpty() ? null : text;
    }

    private static DynamicObject findByNumber(String entityNumber, String number) {
        // Looks up a base record by its number, loading only its id; a blank number skips the
        // query and returns null.
        return number.isEmpty() ? null : BusinessDataServiceHelper.loadSingle(entityNumber, "id",
                new QFilter[]{new QFilter("number", "=", number)});
    }
}
