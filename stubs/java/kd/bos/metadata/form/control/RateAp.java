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

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setAllowHalf(boolean allowHalf) {
        this.allowHalf = allowHalf;
    }

    public void setShowTextType(int showTextType) {
        this.showTextType = showTextType;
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
