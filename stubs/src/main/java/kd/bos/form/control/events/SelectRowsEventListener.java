// Stand-in for the platform interface of this name; the project registers no selection handler.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {
}
