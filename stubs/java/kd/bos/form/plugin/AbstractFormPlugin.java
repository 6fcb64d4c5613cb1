// Stand-in of the host platform: the base of form plug-ins.
package kd.bos.form.plugin;

import kd.bos.form.IFormView;

/**
 * A form plug-in bound to its view.
 */
public class AbstractFormPlugin {

    private IFormView view;

    public IFormView getView() {
        return view;
    }

    /** Binds the plug-in to its view, as the host does when it opens the form. */
    public void setView(IFormView view) {
        this.view = view;
    }
}
