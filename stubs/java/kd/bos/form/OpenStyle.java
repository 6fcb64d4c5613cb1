// Stand-in of the host platform: where and how a form opens.
package kd.bos.form;

/**
 * Show type and target container of a form to show.
 */
public class OpenStyle {

    private ShowType showType;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }
}
