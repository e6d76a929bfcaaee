// Stand-in for the platform enum of this name.
package kd.bos.form;

public enum ShowType {
    Modal
}
