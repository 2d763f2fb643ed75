/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.mvc.bill.BillView;

public abstract class AbstractFormPlugin {

    private BillView view;

    /** The host hands the plug-in its view before initialize. */
    public void setView(BillView view) {
        this.view = view;
    }

    public BillView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public Control getControl(String key) {
        return view.getControl(key);
    }

    public void initialize() {
    }

    public void afterBindData(EventObject e) {
    }
}
