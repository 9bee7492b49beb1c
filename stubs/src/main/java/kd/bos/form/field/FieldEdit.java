// Stand-in for the host platform: the control of a field.
package kd.bos.form.field;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.host.HostView;

/**
 * The control of a field.
 */
public class FieldEdit extends Control {

    public FieldEdit(String key, IFormView view) {
        super(key, view);
    }

    /** Whether the field must be filled before a save or submit. */
    public void setMustInput(boolean mustInput) {
        ((HostView) view).setMustInput(key, mustInput);
    }
}
