// Stand-in for the platform class of this name; the project's handler of it is empty.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeOpenStatusEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public WebOfficeOpenStatusEvent(Object source) {
        super(source);
    }
}
