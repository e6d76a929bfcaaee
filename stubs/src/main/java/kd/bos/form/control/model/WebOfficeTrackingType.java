// Stand-in for the platform enum of this name.
package kd.bos.form.control.model;

public enum WebOfficeTrackingType {
    TRACKING_EDIT, NO_TRACE
}
