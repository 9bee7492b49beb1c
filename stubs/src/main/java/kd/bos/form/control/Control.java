// Stand-in for the host platform: a control of a form.
package kd.bos.form.control;

import kd.bos.form.IFormView;
import kd.bos.host.HostView;

/**
 * A control of a form, known by its key; its state is kept by the view.
 */
public class Control {

    protected final String key;
    protected final IFormView view;

    public Control(String key, IFormView view) {
        this.key = key;
        this.view = view;
    }

    public String getKey() {
        return key;
    }

    /** Gives this control the focus (true), or takes it back (false). */
    public void setFocus(boolean focus) {
        HostView hostView = (HostView) view;
        if (focus) {
            hostView.setFocusedKey(key);
        } else if (key.equals(hostView.getFocusedKey())) {
            hostView.setFocusedKey(null);
        }
    }
}
