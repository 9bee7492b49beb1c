// Stand-in for the host platform: the grid of an entry.
package kd.bos.form.control;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.HyperLinkClickListener;

/**
 * The grid of an entry; its focus and selection are kept by the model, per entry key.
 */
public class EntryGrid extends AbstractGrid {

    public EntryGrid(String key, IFormView view) {
        super(key, view);
    }

    /** The focused and selected rows of the entry. */
    public GridState getEntryState() {
        AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
        return new GridState(model.getFocusRow(key), model.getSelectedRows(key));
    }

    /** No focused row and no selection. */
    public void clearEntryState() {
        ((AbstractFormDataModel) view.getModel()).setEntryState(key, -1, new int[0]);
    }

    /** Accepted; the stand-in raises no hyperlink clicks. */
    public void addHyperClickListener(HyperLinkClickListener listener) {
    }
}
