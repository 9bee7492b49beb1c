// Stand-in for the host platform: the control of a text field.
package kd.bos.form.field;

import kd.bos.form.IFormView;

/**
 * The control of a text field.
 */
public class TextEdit extends FieldEdit {

    public TextEdit(String key, IFormView view) {
        super(key, view);
    }
}
