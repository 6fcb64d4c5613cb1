// Stand-in of the host platform: the language of a request.
package kd.bos.context;

/**
 * A request language, named by its tag (e.g. "zh_CN").
 */
public class Lang {

    private final String langTag;

    public Lang(String langTag) {
        this.langTag = langTag;
    }

    public String getLangTag() {
        return langTag;
    }

    @Override
    public String toString() {
        return langTag;
    }
}
