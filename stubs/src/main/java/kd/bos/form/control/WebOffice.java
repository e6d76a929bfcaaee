// Stand-in for the platform's browser document editor control. It renders nothing: it holds the
// document as a minimal .docx (paragraphs whose text may lie in bookmarks), the tracking mode, the
// editable areas and the protection, and answers the form as the editor would (the bookmark list,
// whether the document changed, the upload after a save). The cursor (a paragraph) and the
// selection (a paragraph's text) are moved by the example; the bookmark methods are its own.
package kd.bos.form.control;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeTrackingType;

public class WebOffice extends Control {
    private static final String W = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<WebOfficeDataListener> dataListeners = new ArrayList<>();
    /** The paragraphs, each a list of parts {bookmark key or null, text}. */
    private final List<List<String[]>> paragraphs = new ArrayList<>();
    private String document;
    private String trackingUser;
    private WebOfficeTrackingType trackingType;
    private List<String> editableAreas = new ArrayList<>();
    private String password;
    private String protection = "none";
    private boolean showAllTraces = true;
    private int cursor;
    private int selection = -1;
    private boolean changed;

    public WebOffice(String key, IFormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public void addDataListener(WebOfficeDataListener listener) {
        dataListeners.add(listener);
    }

    public void openNew(WebOfficeFileType fileType) {
        paragraphs.clear();
        paragraphs.add(new ArrayList<>());
        opened("new " + fileType);
    }

    public void open(String url) {
        read(url);
        opened(url);
    }

    public void openAll(String url, String fileName) {
        open(url);
    }

    private void opened(String doc) {
        document = doc;
        cursor = 0;
        selection = -1;
        changed = false;
    }

    /**
     * Reads the paragraphs of the .docx behind a local file URL, decoded as a URL-encoded form (+ a space).
     * As a web server does, it refuses an encoded slash, which names no folder.
     */
    private void read(String url) {
        paragraphs.clear();
        if (url.toUpperCase().contains("%2F")) {
            throw new IllegalStateException("cannot open " + url + ": encoded slash");
        }
        String file = URLDecoder.decode(url, StandardCharsets.UTF_8);
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(Paths.get(file.substring("file://".length()))))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                if (!"word/document.xml".equals(e.getName())) {
                    continue;
                }
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                NodeList ps = factory.newDocumentBuilder().parse(new ByteArrayInputStream(zip.readAllBytes()))
                        .getElementsByTagNameNS(W, "p");
                for (int i = 0; i < ps.getLength(); i++) {
                    paragraphs.add(readParagraph((Element) ps.item(i)));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot open " + url, e);
        }
    }

    private static List<String[]> readParagraph(Element p) {
        List<String[]> parts = new ArrayList<>();
        String mark = null;
        NodeList nodes = p.getElementsByTagNameNS(W, "*");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element n = (Element) nodes.item(i);
            if ("bookmarkStart".equals(n.getLocalName())) {
                mark = n.getAttributeNS(W, "name");
                parts.add(new String[]{mark, ""});
            } else if ("bookmarkEnd".equals(n.getLocalName())) {
                mark = null;
            } else if ("t".equals(n.getLocalName())) {
                String[] last = parts.isEmpty() ? null : parts.get(parts.size() - 1);
                if (last == null || !Objects.equals(last[0], mark)) {
                    last = new String[]{mark, ""};
                    parts.add(last);
                }
                last[1] += n.getTextContent();
            }
        }
        return parts;
    }

    /** The document as a .docx: content types, the package relation and the body. */
    private byte[] write() {
        StringBuilder body = new StringBuilder();
        int id = 0;
        for (List<String[]> p : paragraphs) {
            body.append("<w:p>");
            for (String[] part : p) {
                String run = "<w:r><w:t xml:space=\"preserve\">" + escape(part[1]) + "</w:t></w:r>";
                body.append(part[0] == null ? run : "<w:bookmarkStart w:id=\"" + id + "\" w:name=\"" + escape(part[0])
                        + "\"/>" + run + "<w:bookmarkEnd w:id=\"" + id++ + "\"/>");
            }
            body.append("</w:p>");
        }
        String ns = "http://schemas.openxmlformats.org/";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            entry(zip, "[Content_Types].xml", "<Types xmlns=\"" + ns + "package/2006/content-types\"><Default Extension=\"rels\""
                    + " ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/><Override PartName="
                    + "\"/word/document.xml\" ContentType=\"application/vnd.openxmlformats-officedocument."
                    + "wordprocessingml.document.main+xml\"/></Types>");
            entry(zip, "_rels/.rels", "<Relationships xmlns=\"" + ns + "package/2006/relationships\"><Relationship Id=\"r1\""
                    + " Type=\"" + ns + "officeDocument/2006/relationships/officeDocument\" Target=\"word/document.xml\"/>"
                    + "</Relationships>");
            entry(zip, "word/document.xml", "<w:document xmlns:w=\"" + W + "\"><w:body>" + body + "</w:body></w:document>");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static void entry(ZipOutputStream zip, String name, String xml) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + xml).getBytes(StandardCharsets.UTF_8));
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }

    /** Stand-in: the user puts the cursor in a paragraph (counted from 0); nothing stays selected. */
    public void setCursor(int paragraph) {
        cursor = paragraph;
        selection = -1;
    }

    /** Stand-in: the user selects the text of a paragraph. */
    public void selectParagraph(int paragraph) {
        cursor = paragraph;
        selection = paragraph;
    }

    /** Inserts a bookmark holding the text at the end of the cursor's paragraph. */
    public void insertBookmark(String key, String text) {
        paragraphs.get(cursor).add(new String[]{key, text});
        changed = true;
    }

    /** Makes the selected text one bookmark and returns the text; null when nothing is selected. */
    public String addBookmarkToSelection(String key) {
        if (selection < 0) {
            return null;
        }
        List<String[]> p = paragraphs.get(selection);
        String text = p.stream().map(part -> part[1]).reduce("", String::concat);
        p.clear();
        p.add(new String[]{key, text});
        changed = true;
        return text;
    }

    /** Removes a bookmark; its text stays in the document. */
    public void deleteBookmark(String key) {
        String[] part = part(key);
        if (part != null) {
            part[0] = null;
            changed = true;
        }
    }

    /** Replaces the text of a bookmark. */
    public void setBookmarkValue(String key, String value) {
        String[] part = part(key);
        if (part != null) {
            part[1] = value;
            changed = true;
        }
    }

    private String[] part(String key) {
        for (List<String[]> p : paragraphs) {
            for (String[] part : p) {
                if (part[0] != null && part[0].equals(key)) {
                    return part;
                }
            }
        }
        return null;
    }

    /** Puts the cursor in the bookmark's paragraph. */
    public void locateMark(String bookmarkKey) {
        String[] part = part(bookmarkKey);
        for (int i = 0; i < paragraphs.size(); i++) {
            if (paragraphs.get(i).contains(part)) {
                setCursor(i);
            }
        }
    }

    public void limitDoc(String password) {
        this.password = password;
        protection = "all";
    }

    public void cancelProtectDoc(String password) {
        if (password.equals(this.password)) {
            protection = "none";
        }
    }

    public void setEditableAreas(List<String> bookmarkKeys, String password) {
        editableAreas = new ArrayList<>(bookmarkKeys);
        this.password = password;
        protection = "areas";
    }

    public void setTrackingMode(String userName, WebOfficeTrackingType type) {
        trackingUser = userName;
        trackingType = type;
    }

    public void showAllTraces(boolean show) {
        showAllTraces = show;
    }

    public void getAllBookmarks() {
        List<String> keys = new ArrayList<>();
        paragraphs.forEach(p -> p.stream().filter(part -> part[0] != null).forEach(part -> keys.add(part[0])));
        WebOfficeBookmarkEvent event = new WebOfficeBookmarkEvent(this, keys);
        dataListeners.forEach(l -> l.onGetAllBookmarks(event));
    }

    public void isDocChanged() {
        WebOfficeDocChangeEvent event = new WebOfficeDocChangeEvent(this, changed);
        dataListeners.forEach(l -> l.onGetDocChangeCheckResult(event));
    }

    /** Puts the document in the temporary file cache and hands its URL and name to the form. */
    public void save(String fileName) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(fileName + ".docx", new ByteArrayInputStream(write()), 3600);
        changed = false;
        UploadEvent event = new UploadEvent(this, getKey(), new Object[]{Map.of("url", url, "name", fileName)});
        new ArrayList<>(uploadListeners).forEach(l -> l.afterUpload(event));
    }

    /** Stand-in: the editor's state, then each paragraph with its bookmarks as {key=text}. */
    public String describe() {
        StringBuilder s = new StringBuilder("document=" + document + "\ntracking=" + trackingType + "/" + trackingUser
                + " editable=" + editableAreas + " protection=" + protection + " traces=" + showAllTraces
                + " cursor=" + cursor + " selection=" + selection + " changed=" + changed);
        for (int i = 0; i < paragraphs.size(); i++) {
            s.append("\n[p").append(i).append("] ");
            paragraphs.get(i).forEach(part -> s.append(part[0] == null ? part[1] : "{" + part[0] + "=" + part[1] + "}"));
        }
        return s.toString();
    }
}
