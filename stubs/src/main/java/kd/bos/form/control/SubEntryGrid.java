// Stand-in for the host platform: the grid of a sub-entry.
package kd.bos.form.control;

import kd.bos.form.IFormView;

/**
 * The grid of a sub-entry: the rows of the focused row of its parent entry.
 */
public class SubEntryGrid extends EntryGrid {

    public SubEntryGrid(String key, IFormView view) {
        super(key, view);
    }
}
