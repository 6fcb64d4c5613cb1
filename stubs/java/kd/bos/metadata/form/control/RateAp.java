// Stand-in of the host platform: the metadata of a rating control.
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.Style;

/**
 * A rating (stars) control.
 */
public class RateAp {

    private String id;
    private String key;
    private boolean allowHalf;
    private int showTextType;
    private Style style;
    private String lock;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isAllowHalf() {
        return allowHalf;
    }

    public void setAllowHalf(boolean allowHalf) {
        this.allowHalf = allowHalf;
    }

    public int getShowTextType() {
        return showTextType;
    }

    public void setShowTextType(int showTextType) {
        this.showTextType = showTextType;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public String getLock() {
        return lock;
    }

    public void setLock(String lock) {
        this.lock = lock;
    }
}
