// Stand-in for the platform class of this name: the editor's answer whether the document changed.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeDocChangeEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final boolean changed;

    public WebOfficeDocChangeEvent(Object source, boolean changed) {
        super(source);
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }
}
