/*
 * Keeps the bookmarks of a contract document, open in a WebOffice control, in step with the form's
 * bookmark entry. Field bookmarks show a bill field as a bracketed, non-editable placeholder,
 * which renderContract later fills from a bill. Text bookmarks wrap the user's selection and stay
 * editable. Each add writes the bookmark into the document and then appends a row; each delete
 * removes the document bookmark before its row, so the key links the two. Keys run bm1, bm2 and so
 * on, unique within the entry, and the two path helpers prefix a file name with a fixed storage
 * folder.
 */
package kd.pmgt.pmct.common.utils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.WebOffice;

/**
 * 合同正文、模板的文档工具
 */
public class ContractOfficeUtil {
    private static final String BOOKMARKENTRY = "bookmarkentry";//书签分录
    private static final String FIELDENTRY = "fieldentry";//字段选择器
    private static final String FIELDKEY = "fieldkey";
    private static final String BOOKMARKKEY = "bookmarkkey";
    private static final String TYPE_FIELD = "field";//字段书签
    private static final String TYPE_TEXT = "text";//文本书签
    /**
     * Order matters: addBookMarkRow writes its values by position into these properties, so key,
     * type, field, value and editable flag must be passed in this order.
     */
    private static final String[] BOOKMARK_PROPS = {BOOKMARKKEY, "bookmarktype", "bookmarkprop", "bookmarkvalue", "canedit"};

    /**
     * 模板的书签载入设计器的书签分录
     */
    public static void loadTempBookMarkEntry(IFormView view, DynamicObject contTemplate) {
        IDataModel model = view.getModel();
        // The entry is cleared and refilled between beginInit and endInit, then the grid is
        // refreshed once; loading a template replaces any bookmarks already listed.
        model.beginInit();
        model.deleteEntryData(BOOKMARKENTRY);
        for (DynamicObject bookMark : contTemplate.getDynamicObjectCollection(BOOKMARKENTRY)) {
            int row = model.createNewEntryRow(BOOKMARKENTRY);
            for (String prop : BOOKMARK_PROPS) {
                // All five bookmark properties are copied from the template row as they are.
                model.setValue(prop, bookMark.get(prop), row);
            }
        }
        model.endInit();
        view.updateView(BOOKMARKENTRY);
    }

    /**
     * 字段选择器：列出单据的表头字段
     */
    public static void generateField(IFormView view, String formId) {
        IDataModel model = view.getModel();
        // Only single-valued header properties are offered; collection properties, such as
        // entries, and the primary key are left out.
        DynamicObjectType billType = EntityMetadataCache.getDataEntityType(formId);
        model.beginInit();
        model.deleteEntryData(FIELDENTRY);
        for (DynamicProperty prop : billType.getProperties()) {
            if (!prop.isCollection() && !prop.getName().equals(billType.getPkName())) {
                model.setValue(FIELDKEY, prop.getName(), model.createNewEntryRow(FIELDENTRY));
            }
        }
        model.endInit();
        view.updateView(FIELDENTRY);
    }

    /**
     * 选择器当前行的字段作为书签插入光标处（不可编辑）
     */
    public static void selectField(IFormView view, WebOffice webOffice) {
        IDataModel model = view.getModel();
        int fieldRow = model.getEntryCurrentRowIndex(FIELDENTRY);
        // A negative index means no picker row is current, so nothing is inserted.
        if (fieldRow < 0) {
            return;
        }
        String field = (String) model.getValue(FIELDKEY, fieldRow);
        String bookMarkKey = newBookMarkKey(model);
        // The field name in brackets is the placeholder shown until renderContract replaces it; a
        // field billno shows as [billno].
        String text = "[" + field + "]";
        webOffice.insertBookmark(bookMarkKey, text);
        // Field bookmarks are stored as non-editable, with the field name as their property.
        addBookMarkRow(view, bookMarkKey, TYPE_FIELD, field, text, Boolean.FALSE);
    }

    /**
     * 选中的文本设为书签（可编辑）
     */
    public static void addBookMarkForSelection(IFormView view, WebOffice webOffice) {
        String bookMarkKey = newBookMarkKey(view.getModel());
        // Wraps the current selection in a bookmark and returns its text. Null means nothing was
        // selected, and then no row is added.
        String text = webOffice.addBookmarkToSelection(bookMarkKey);
        if (text == null) {
            view.showTipNotification(ResManager.loadKDString("请先在文档中选择文本。", "ContractOfficeUtil_0", "pmgt-pmct-common"));
            return;
        }
        // Text bookmarks carry no field and stay editable.
        addBookMarkRow(view, bookMarkKey, TYPE_TEXT, null, text, Boolean.TRUE);
    }

    /**
     * 删除选中的书签行及文档中的书签
     */
    public static void deleteField(IFormView view, WebOffice webOffice) {
        IDataModel model = view.getModel();
        int[] rows = ((EntryGrid) view.getControl(BOOKMARKENTRY)).getSelectRows();
        // Rows are sorted and removed from the highest index down, so each deletion leaves the
        // indexes still to be removed unchanged: with rows 1 and 3 selected, removing 1 first
        // would move 3 to 2.
        Arrays.sort(rows);
        for (int i = rows.length - 1; i >= 0; i--) {
            // The key is read from the row before the row is deleted.
            webOffice.deleteBookmark((String) model.getValue(BOOKMARKKEY, rows[i]));
            model.deleteEntryRow(BOOKMARKENTRY, rows[i]);
        }
        view.updateView(BOOKMARKENTRY);
    }

    /**
     * 字段书签显示单据对应字段的值
     */
    public static void renderContract(IFormView view, WebOffice webOffice, DynamicObject contTemplate, DynamicObject bill) {
        for (DynamicObject bookMark : contTemplate.getDynamicObjectCollection(BOOKMARKENTRY)) {
            // Only field bookmarks are filled; text bookmarks keep what is in the document.
            if (TYPE_FIELD.equals(bookMark.getString("bookmarktype"))) {
                // The bookmark's property names a field on the bill, and getText turns its value
                // into display text.
                Object value = bill.get(bookMark.getString("bookmarkprop"));
                webOffice.setBookmarkValue(bookMark.getString(BOOKMARKKEY), getText(value));
            }
        }
    }

    /**
     * Base data shows its name and dates show as yyyy-MM-dd. Decimals use plain notation, so 1E+3
     * shows as 1000. Null becomes empty text and anything else uses toString.
     */
    private static String getText(Object value) {
        if (value instanceof DynamicObject) {
            //基础资料取名称
            return ((DynamicObject) value).getString("name");
        } else if (value instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? "" : value.toString();
    }

    /**
     * 模板正文的存储路径
     */
    public static String generateTplPath(String fileName) {
        return "/pmgt_conttemplate/" + fileName;
    }

    /**
     * 合同正文的存储路径
     */
    public static String generateBillDocPath(String fileName) {
        return "/pmgt_contbilldoc/" + fileName;
    }

    /**
     * 新书签标识：bm1、bm2……取书签分录中未用的第一个
     */
    private static String newBookMarkKey(IDataModel model) {
        // Collects every key in use, then counts up from 1 to the first free number. With bm1 and
        // bm3 present the new key is bm2, so numbers freed by deletion are reused.
        Set<Object> keys = model.getEntryEntity(BOOKMARKENTRY).stream().map(row -> row.get(BOOKMARKKEY)).collect(Collectors.toSet());
        int no = 1;
        while (keys.contains("bm" + no)) {
            no++;
        }
        return "bm" + no;
    }

    /**
     * Appends one bookmark row; values must follow BOOKMARK_PROPS order, and the grid is refreshed
     * after init ends.
     */
    private static void addBookMarkRow(IFormView view, Object... values) {
        IDataModel model = view.getModel();
        model.beginInit();
        int row = model.createNewEntryRow(BOOKMARKENTRY);
        for (int i = 0; i < BOOKMARK_PROPS.length; i++) {
            model.setValue(BOOKMARK_PROPS[i], values[i], row);
        }
        model.endInit();
        view.updateView(BOOKMARKENTRY);
    }
}
