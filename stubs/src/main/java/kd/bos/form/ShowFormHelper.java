// Stand-in for the host platform: builds the show parameters of standard forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

/**
 * Builds show parameters.
 */
public class ShowFormHelper {

    /** The list of an entity's records, single or multi select. */
    public static ListShowParameter createShowListForm(String entity, boolean isMulti) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setBillFormId(entity);
        lsp.setMultiSelect(isMulti);
        return lsp;
    }
}
