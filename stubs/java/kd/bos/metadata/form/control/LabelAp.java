// Stand-in of the host platform: the metadata of a label control.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.Style;

/**
 * A text label control.
 */
public class LabelAp {

    private String id;
    private String key;
    private LocaleString name;
    private Style style;
    private String foreColor;

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }
}
