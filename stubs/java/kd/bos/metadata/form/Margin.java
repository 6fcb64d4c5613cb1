// Stand-in of the host platform: the margin of a control style.
package kd.bos.metadata.form;

/**
 * Margins of a control, as CSS lengths.
 */
public class Margin {

    private String top;

    public void setTop(String top) {
        this.top = top;
    }
}
