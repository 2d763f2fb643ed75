/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.mvc.bill;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;

/**
 * A bill's view. It keeps what plug-ins asked of each control (visible, enabled, control
 * metadata, client calls) so that a caller can read it afterwards.
 */
public class BillView {

    private final FormShowParameter formShowParameter;
    private final Container rootControl;
    private final MainEntityType entityType;
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    private final List<Object[]> clientCalls = new ArrayList<>();

    public BillView(FormShowParameter formShowParameter, Container rootControl, MainEntityType entityType) {
        this.formShowParameter = formShowParameter;
        this.rootControl = rootControl;
        this.entityType = entityType;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public OperationStatus getStatus() {
        return formShowParameter.getStatus();
    }

    public IDataModel getModel() {
        return () -> entityType;
    }

    public Control getRootControl() {
        return rootControl;
    }

    public Control getControl(String key) {
        return find(rootControl, key);
    }

    private static Control find(Control control, String key) {
        if (control.getKey().equals(key)) {
            return control;
        }
        if (control instanceof Container) {
            for (Control item : ((Container) control).getItems()) {
                Control found = find(item, key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public void updateControlMetadata(String key, Map<String, Object> map) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(map);
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IClientViewProxy.class) {
            return (T) (IClientViewProxy) (key, methodName, args) -> clientCalls.add(new Object[] {key, methodName, args});
        }
        return null;
    }

    /** Stand-in: what setVisible last set for the key, null if never. */
    public Boolean getVisible(String key) {
        return visible.get(key);
    }

    /** Stand-in: what setEnable last set for the key, null if never. */
    public Boolean getEnable(String key) {
        return enabled.get(key);
    }

    /** Stand-in: the control metadata set for the key, null if none. */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.get(key);
    }

    /** Stand-in: each client call as {control key, method name, arguments}. */
    public List<Object[]> getClientCalls() {
        return clientCalls;
    }
}
