// Stand-in for the platform enum of this name.
package kd.bos.form.control.model;

public enum WebOfficeFileType {
    word
}
