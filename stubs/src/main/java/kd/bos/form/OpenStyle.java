// Stand-in for the platform class of this name: how a form is shown.
package kd.bos.form;

public class OpenStyle {

    /** The stand-in opens every child form the same way. */
    public void setShowType(ShowType showType) {
    }
}
