// Stand-in for the host platform: the control of a basedata field.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeF7SelectListener;

/**
 * The control of a basedata (or itemclass) field, with the listeners of its list.
 */
public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> listeners = new ArrayList<>();

    public BasedataEdit(String key, IFormView view) {
        super(key, view);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        listeners.add(listener);
    }

    /** Host part: the listeners, in the order they were added. */
    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return listeners;
    }
}
