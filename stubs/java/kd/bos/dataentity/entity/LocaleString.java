// Stand-in of the host platform: a text that the host would keep per language.
package kd.bos.dataentity.entity;

import java.io.Serializable;

/**
 * A text; the stand-in keeps one language only.
 */
public class LocaleString implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String text;

    public LocaleString(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
