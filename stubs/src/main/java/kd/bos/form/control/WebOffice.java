// Stand-in for the platform's browser document editor control. It renders nothing: it keeps what it
// is told (the document opened or a new one, tracking mode, editable areas, protection, bookmarks
// and their values) and answers the form as the editor would.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.model.WebOfficeFileType;
import kd.bos.form.control.model.WebOfficeTrackingType;

public class WebOffice extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<WebOfficeDataListener> dataListeners = new ArrayList<>();
    private final Map<String, String> bookmarks = new LinkedHashMap<>();
    private String document;
    private String trackingUser;
    private WebOfficeTrackingType trackingType;
    private List<String> editableAreas = new ArrayList<>();
    private String protectPassword;
    private boolean showAllTraces = true;
    private String locatedMark;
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
        document = "new " + fileType;
        bookmarks.clear();
        changed = false;
    }

    public void open(String url) {
        document = url;
        changed = false;
    }

    public void openAll(String url, String fileName) {
        document = url + " (" + fileName + ")";
        changed = false;
    }

    public void locateMark(String bookmarkKey) {
        locatedMark = bookmarkKey;
    }

    public void limitDoc(String password) {
        protectPassword = password;
    }

    public void cancelProtectDoc(String password) {
        if (password.equals(protectPassword)) {
            protectPassword = null;
        }
    }

    public void setEditableAreas(List<String> bookmarkKeys, String password) {
        editableAreas = new ArrayList<>(bookmarkKeys);
        protectPassword = password;
    }

    public void setTrackingMode(String userName, WebOfficeTrackingType type) {
        trackingUser = userName;
        trackingType = type;
    }

    public void showAllTraces(boolean show) {
        showAllTraces = show;
    }

    public void getAllBookmarks() {
        WebOfficeBookmarkEvent event = new WebOfficeBookmarkEvent(this, new ArrayList<>(bookmarks.keySet()));
        dataListeners.forEach(l -> l.onGetAllBookmarks(event));
    }

    public void isDocChanged() {
        WebOfficeDocChangeEvent event = new WebOfficeDocChangeEvent(this, changed);
        dataListeners.forEach(l -> l.onGetDocChangeCheckResult(event));
    }

    public void save(String fileName) {
        changed = false;
    }

    /** Stand-in: the editor's state, as the example prints it. */
    public String describe() {
        return "document=" + document + " tracking=" + trackingType + "/" + trackingUser + " editable=" + editableAreas
                + " protected=" + (protectPassword != null) + " traces=" + showAllTraces + " located=" + locatedMark
                + " bookmarks=" + bookmarks;
    }
}
