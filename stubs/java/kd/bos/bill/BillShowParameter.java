// Stand-in of the host platform: the parameters of a bill form to show.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/**
 * A form to show that opens one bill, by its primary key.
 */
public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
