// Stand-in of the host platform: a plain form view holding what it is given.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;

/**
 * A view with a model and a show parameter; it records the forms it was asked to show, readable
 * back with getShownForms().
 */
public class FormView implements IFormView {

    private IDataModel model;
    private final FormShowParameter formShowParameter = new FormShowParameter();
    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public FormView() {
    }

    public FormView(IDataModel model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    /** Host side: the forms this view was asked to show, oldest first. */
    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }
}
