// Stand-in for the platform class of this name: the editor's answer with the document's bookmarks.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;
import java.util.List;

public class WebOfficeBookmarkEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient List<String> bookmarks;

    public WebOfficeBookmarkEvent(Object source, List<String> bookmarks) {
        super(source);
        this.bookmarks = bookmarks;
    }

    public List<String> getBookmarks() {
        return bookmarks;
    }
}
