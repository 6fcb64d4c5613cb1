// Stand-in of the host platform: the metadata of a flex panel container.
package kd.bos.metadata.form.container;

/**
 * A flex layout container.
 */
public class FlexPanelAp {

    private String key;
    private String direction;
    private String justifyContent;
    private String alignItems;
    private boolean wrap;

    public void setKey(String key) {
        this.key = key;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setWrap(boolean wrap) {
        this.wrap = wrap;
    }
}
