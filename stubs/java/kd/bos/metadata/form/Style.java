// Stand-in of the host platform: the style of a control.
package kd.bos.metadata.form;

/**
 * Style of a control.
 */
public class Style {

    private Margin margin;

    public void setMargin(Margin margin) {
        this.margin = margin;
    }
}
