/*
 * Drives the template design form and the contract document form end to end: each test opens a
 * FormView, invokes operations or fires control events, and then checks the WebOffice control's
 * describe() text, the entry rows, the page cache, the view's messages and the records in
 * DataStore. setUp reloads the shared records before every test. Tests that need a document body
 * call storeBody before open, because the forms pick up the stored body when they open. The last
 * tests call the plugins' static handleFileUrl and uploadTempFile directly, to pin the naming and
 * upload rules without a form.
 */
package kd.pmgt.pmct.formplugin.doc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.WebOffice;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.DataLoader;
import kd.bos.standin.DataStore;
import kd.bos.standin.FormView;
import kd.bos.url.UrlService;

/**
 * The document page and the template designer, then the naming, upload and bookmark
 * rules. Template 9001 has rows bm1-bm3 (fields billname, customer, signdate), bm4 and bm5 (editable);
 * doc.docx holds bookmarks bm1-bm4 in paragraphs 0-2 and a plain paragraph 3.
 */
class ContractDocTest {
    private static final String DESIGN = "pmct_conttemplatedesign";
    private static final String DOC = "pmct_contractdocedit";

    @BeforeEach
    void setUp() {
        // Clearing first keeps records saved by an earlier test, such as uploaded attachments or a
        // rewritten template, out of this one.
        DataStore.clear();
        DataLoader.load(ContractDocTest.class.getResourceAsStream("/docs.json"));
    }

    /** Stores doc.docx as the template's body. */
    private static void storeBody() throws IOException {
        try (InputStream in = ContractDocTest.class.getResourceAsStream("/doc.docx")) {
            // The path returned by upload is what tempdocurl must hold for the forms to find
            // doc.docx; saving the template makes it visible to the next open.
            String path = FileServiceFactory.getAttachmentFileService().upload(new FileItem("doc.docx", "/test/doc.docx", in));
            DynamicObject template = DataStore.load("pmct_conttemplate", 9001);
            template.set("tempdocurl", path);
            template.set("tempdocname", "doc.docx");
            DataStore.save(template);
        }
    }

    /** Opens a form as the template and contract lists do. */
    private static FormView open(String formId, String... params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("conttempid", "9001");
        parameter.setCustomParam("contract", "9003");
        parameter.setCustomParam("contdocbillid", "9002");
        // Extra params come as name-value pairs after the three ids, so params must have an even
        // length; an odd count fails at params[i + 1].
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam(params[i], params[i + 1]);
        }
        return FormView.open(parameter, null);
    }

    private static WebOffice office(FormView view) {
        return view.getControl("webofficeap");
    }

    private static List<Object> column(List<DynamicObject> rows, String field) {
        return rows.stream().map(row -> row.get(field)).collect(Collectors.toList());
    }

    /**
     * Attachments are found by FInterID, the id of the owning bill: 9002 for the doc bill, 9003
     * for the contract.
     */
    private static List<DynamicObject> attachments(long owner) {
        return DataStore.query("bos_attachment", new QFilter[]{new QFilter("FInterID", "=", owner)}, null);
    }

    /**
     * Reads the newest message; a view with no messages throws here rather than returning null.
     */
    private static String last(FormView view) {
        return view.getMessages().get(view.getMessages().size() - 1);
    }

    @Test
    void openTemplateListsBookmarksAndFields() throws IOException {
        storeBody();
        // onlyView and effective open the designer read-only, which protects the whole document
        // and disables save.
        FormView view = open(DESIGN, "onlyView", "true", "effective", "1");

        assertEquals(List.of("bm1", "bm2", "bm3", "bm4", "bm5"), column(view.getModel().getEntryEntity("bookmarkentry"), "bookmarkkey"));
        List<Object> fields = column(view.getModel().getEntryEntity("fieldentry"), "fieldkey");
        // The field list offers header fields such as billname but leaves out id and the
        // incontpayplanentry entry.
        assertTrue(fields.contains("billname") && !fields.contains("id") && !fields.contains("incontpayplanentry"));
        assertTrue(office(view).describe().contains("protection=all"));
        assertTrue(office(view).describe().contains("[p2] {bm4=Scope of works}"));
        assertFalse(view.isEnabled("bar_save"));
    }

    @Test
    void designBookmarksMarksUnsaved() throws IOException {
        storeBody();
        FormView view = open(DESIGN);
        // Paragraph 3 has no bookmark, so setbookmark wraps it in a new text bookmark bm6; the
        // cursor then moves to paragraph 0, where selectfield inserts a field bookmark bm7, and
        // deleting selected row 0 removes bm1.
        office(view).selectParagraph(3);
        view.invokeOperation("setbookmark");
        office(view).setCursor(0);
        view.invokeOperation("selectfield");
        ((EntryGrid) view.getControl("bookmarkentry")).selectRows(new int[]{0});
        view.invokeOperation("deletebookmark");

        List<DynamicObject> rows = view.getModel().getEntryEntity("bookmarkentry");
        // With bm1 gone the rows shift by one, so row 4 is bm6 and row 5 is bm7, which the next
        // two checks read.
        assertEquals(List.of("bm2", "bm3", "bm4", "bm5", "bm6", "bm7"), column(rows, "bookmarkkey"));
        assertEquals(List.of("text", "Payment within 30 days.", true), List.of(rows.get(4).get("bookmarktype"),
                rows.get(4).get("bookmarkvalue"), rows.get(4).get("canedit")));
        assertEquals(List.of("field", "billno", false), List.of(rows.get(5).get("bookmarktype"),
                rows.get(5).get("bookmarkprop"), rows.get(5).get("canedit")));
        String doc = office(view).describe();
        // bm1's text stays in paragraph 0 as plain [billname] once its bookmark is deleted.
        assertTrue(doc.contains("[p0] Contract [billname]{bm7=[billno]}") && doc.contains("[p3] {bm6=Payment within 30 days.}"));
        // The bookmark edits mark the page as unsaved in the page cache under cahngeNotSave.
        assertEquals("true", view.getPageCache().get("cahngeNotSave"));

        ((EntryGrid) view.getControl("bookmarkentry")).entryRowClick(4);
        // Clicking row 4, which is bm6, moves the editor cursor to its paragraph 3.
        assertTrue(office(view).describe().contains("cursor=3"));
        // Resetting the flag shows that a plain model edit, canedit on row 0, marks the page
        // unsaved again, not only bookmark operations.
        view.getPageCache().put("cahngeNotSave", "false");
        view.getModel().setValue("canedit", true, 0);
        assertEquals("true", view.getPageCache().get("cahngeNotSave"));
    }

    @Test
    void saveTemplateStoresFileAndBookmarks() {
        // No storeBody here, so the designer starts with an empty document and selectfield adds
        // bm6 after the template's five rows.
        FormView view = open(DESIGN);
        view.invokeOperation("selectfield");
        view.invokeOperation("savedoc");

        DynamicObject template = DataStore.load("pmct_conttemplate", 9001);
        // Saving names the file Works-template.docx and stores it under /pmgt_conttemplate/.
        assertEquals("Works-template.docx", template.getString("tempdocname"));
        assertTrue(template.getString("tempdocurl").startsWith("/pmgt_conttemplate/Works-template"));
        // The saved entry holds only bm6, the one bookmark in the document; the five rows with no
        // bookmark in it are gone.
        assertEquals(List.of("bm6"), column(template.getDynamicObjectCollection("bookmarkentry"), "bookmarkkey"));
        assertEquals("success: 保存成功", last(view));
        // Reopening the designer shows bm6 in the saved body, so the file itself was written.
        assertTrue(office(open(DESIGN)).describe().contains("[p0] {bm6=[billno]}"));
    }

    @Test
    void toolbarUploadOpensInEditor() throws IOException {
        FormView view = open(DESIGN);
        try (InputStream in = ContractDocTest.class.getResourceAsStream("/doc.docx")) {
            // The cached name has non-ASCII characters, spaces and an inner dot, while the upload
            // event passes the name without .docx.
            String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("钢材 doc v1.2.docx", in, 60);
            ((Toolbar) view.getControl("toolbarap")).upload("bar_uploaddoc", new Object[]{Map.of("url", url, "name", "钢材 doc v1.2")});
        }

        // The editor URL carries the name URL-encoded, spaces as +, with .docx added once.
        assertTrue(office(view).describe().contains("pmgt_conttemplate/%E9%92%A2%E6%9D%90+doc+v1.2.docx"));
        assertTrue(office(view).describe().contains("[p2] {bm4=Scope of works}"));
        // Uploading only loads the file into the editor; the template keeps no tempdocurl until it
        // is saved.
        assertNull(DataStore.load("pmct_conttemplate", 9001).getString("tempdocurl"));
    }

    @Test
    void closeAsksOnlyAfterChange() {
        FormView unchanged = open(DESIGN);
        // With no change doclose closes at once; after insertBookmark it asks first and closes
        // only on Yes.
        unchanged.invokeOperation("doclose");
        assertTrue(unchanged.isClosed());

        FormView view = open(DESIGN);
        office(view).insertBookmark("x", "y");
        view.invokeOperation("doclose");
        assertFalse(view.isClosed());
        assertTrue(last(view).startsWith("confirm:"));
        view.answer(MessageBoxResult.Yes);
        assertTrue(view.isClosed());
    }

    @Test
    void openDocumentFilledWithEditableBookmarksOpen() throws IOException {
        storeBody();
        String doc = office(open(DOC)).describe();

        // The document form opens without tracking and unlocks only bm4 and bm5, the rows marked
        // canedit, protecting the rest by areas; bm1 is filled from the contract's billname.
        assertTrue(doc.contains("tracking=NO_TRACE") && doc.contains("editable=[bm4, bm5] protection=areas"));
        assertTrue(doc.contains("[p0] Contract {bm1=Harbour pier}"));
        // Here onlyView is "1" rather than "true", and it still locks the whole document and
        // disables save.
        FormView viewOnly = open(DOC, "onlyView", "1");
        assertTrue(office(viewOnly).describe().contains("protection=all"));
        assertFalse(viewOnly.isEnabled("bar_save"));
    }

    @Test
    void saveNamesVersions() throws IOException {
        // ten versions: the latest made, not the last in text order, gives the next
        DataLoader.load(new java.io.ByteArrayInputStream(("{\"bos_attachment\": [{\"FInterID\": 9002, \"fcreatetime\": \"2026-01-09\","
                + " \"FAttachmentName\": \"Harbour pier_Works-template_V9.0.docx\"}, {\"FInterID\": 9002,"
                + " \"fcreatetime\": \"2026-01-10\", \"FAttachmentName\": \"Harbour pier_Works-template_V10.0.docx\"}]}").getBytes()));
        // With V9.0 and V10.0 stored, ordering names as text would pick V9.0 and repeat V10.0; the
        // newer V10.0 gives V11.0 on the first save and V12.0 after reopening.
        storeBody();
        open(DOC).invokeOperation("savebilldoc");
        FormView reopened = open(DOC);
        reopened.invokeOperation("savebilldoc");

        // A reopened document with a saved version opens with tracked editing, unlike the NO_TRACE
        // of a first open.
        assertTrue(office(reopened).describe().contains("TRACKING_EDIT"));
        assertEquals(List.of("Harbour pier_Works-template_V9.0.docx", "Harbour pier_Works-template_V10.0.docx",
                "Harbour pier_Works-template_V11.0.docx", "Harbour pier_Works-template_V12.0.docx"),
                column(attachments(9002), "FAttachmentName"));
    }

    @Test
    void savedFileGoesToAttachmentsAndDocBill() throws IOException {
        storeBody();
        FormView view = open(DOC);
        view.invokeOperation("savebilldoc");

        // contdocurl holds the saved file's URL, which must match both attachment records, the doc
        // bill and its template entry.
        String url = (String) view.getModel().getValue("contdocurl");
        // One save writes the same file as an attachment on both the doc bill and the contract,
        // each with its own bill type.
        DynamicObject onDocBill = attachments(9002).get(0);
        DynamicObject onContract = attachments(9003).get(0);
        assertEquals(List.of("pmct_contdocbill", url), List.of(onDocBill.get("FBillType"), onDocBill.get("FFileId")));
        assertEquals(List.of("pmct_incontract", url), List.of(onContract.get("FBillType"), onContract.get("FFileId")));
        assertTrue(onDocBill.getInt("FATTACHMENTSIZE") > 0);
        DynamicObject docBill = DataStore.load("pmct_contdocbill", 9002);
        assertEquals(url, docBill.getString("billdocurl"));
        DynamicObject entry = docBill.getDynamicObjectCollection("templateentry").get(0);
        assertEquals(List.of(9001L, url), List.of(entry.get("template_id"), entry.get("lastbilldocurl")));
        assertEquals("success: 保存成功", last(view));
        // Opening the stored file in a fresh control shows the filled bm1 value was written into
        // the file, not only shown in the editor.
        WebOffice stored = new WebOffice("stored", null);
        stored.open(UrlService.getAttachmentFullUrl(url));
        assertTrue(stored.describe().contains("{bm1=Harbour pier}"));
    }

    @Test
    void namingRules() {
        // A blank name falls back to NONAMEDOC, while the template plugin keeps its existing file
        // name over the new one.
        assertEquals("NONAMEDOC", ContractDocBillDesignPlugin.handleFileUrl(
                new Object[]{Map.of("url", "u", "name", " ")}, null).get("filename"));
        assertEquals("old.docx", ContractTemplateDesignPlugin.handleFileUrl(
                new Object[]{Map.of("url", "u", "name", "new")}, "old.docx").get("filename"));
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("plan.wps", InputStream.nullInputStream(), 60);
        // A .wps file in the temp cache is stored with a .doc ending under /pmgt_contbilldoc/.
        Map<String, String> stored = ContractDocBillDesignPlugin.uploadTempFile(url, null, url, "plan");
        assertEquals("plan.doc", stored.get("filename"));
        assertTrue(stored.get("url").startsWith("/pmgt_contbilldoc/plan"));
    }

    @Test
    void uploadRules() throws IOException {
        // A URL not in the temp cache is passed through unchanged with filesize 0.
        Map<String, String> kept = ContractDocBillDesignPlugin.uploadTempFile("/a/b.docx", null, "/a/b.docx", "b");
        assertEquals(List.of("/a/b.docx", "0"), List.of(kept.get("url"), kept.get("filesize")));

        DataLoader.load(new java.io.ByteArrayInputStream(
                "{\"bos_attachment\": [{\"FInterID\": 9003, \"FAttachmentName\": \"old.docx\"}]}".getBytes()));
        storeBody();
        FormView view = open(DOC);
        view.invokeOperation("savebilldoc");
        Object url = view.getModel().getValue("contdocurl");
        // A second save in the same view keeps the URL and adds no attachment, unlike the reopened
        // save in saveNamesVersions.
        view.invokeOperation("savebilldoc");

        assertEquals(url, view.getModel().getValue("contdocurl"));
        assertEquals(List.of("Harbour pier_Works-template_V1.0.docx"), column(attachments(9003), "FAttachmentName"));
        assertEquals(1, attachments(9002).size());
    }

    @Test
    void bookmarkRules() throws IOException {
        FormView view = open(DESIGN);
        // With nothing selected, setbookmark adds no row and deletebookmark only shows a tip, so
        // the five rows remain.
        view.invokeOperation("setbookmark");
        view.invokeOperation("deletebookmark");
        assertTrue(last(view).startsWith("tip:"));
        assertEquals(5, view.getModel().getEntryRowCount("bookmarkentry"));

        storeBody();
        // bm2 and bm3 are filled from the contract's customer and signdate.
        assertTrue(office(open(DOC)).describe().contains("{bm2=City Council} signed {bm3=2024-05-06}"));
        DynamicObject template = DataStore.load("pmct_conttemplate", 9001);
        template.getDynamicObjectCollection("bookmarkentry").clear();
        DataStore.save(template);
        // With the rows cleared, the bookmarks stay in the document but are not filled, and
        // nothing is protected.
        assertTrue(office(open(DOC)).describe().contains("[p0] Contract {bm1=[billname]}\n"));
        assertTrue(office(open(DOC)).describe().contains("protection=none"));
    }
}
