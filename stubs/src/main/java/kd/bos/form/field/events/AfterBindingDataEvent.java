// Stand-in for the host platform: a field was bound to its data.
package kd.bos.form.field.events;

import java.util.EventObject;

/**
 * A field was bound to its data; the stand-in raises none.
 */
public class AfterBindingDataEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public AfterBindingDataEvent(Object source) {
        super(source);
    }
}
