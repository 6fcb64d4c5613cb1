// Stand-in of the host platform: a bill (card) view.
package kd.bos.mvc.bill;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormView;

/**
 * A bill page showing one bill through its model.
 */
public class BillView extends FormView {

    public BillView() {
    }

    public BillView(IDataModel model) {
        super(model);
    }
}
