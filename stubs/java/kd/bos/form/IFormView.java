// Stand-in of the host platform: a form view.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

/**
 * A shown form: its data model, its own show parameter, and the forms it is asked to show.
 */
public interface IFormView {

    IDataModel getModel();

    void showForm(FormShowParameter parameter);

    FormShowParameter getFormShowParameter();
}
