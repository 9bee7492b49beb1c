// Stand-in for the host platform: a grid control.
package kd.bos.form.control;

import kd.bos.form.IFormView;

/**
 * A grid of rows.
 */
public class AbstractGrid extends Control {

    public AbstractGrid(String key, IFormView view) {
        super(key, view);
    }

    /**
     * A grid's focused row (-1 when none) and selected rows, as they were when it was taken.
     */
    public static class GridState {

        private final int focusRow;
        private final int[] selectedRows;

        GridState(int focusRow, int[] selectedRows) {
            this.focusRow = focusRow;
            this.selectedRows = selectedRows;
        }

        public int getFocusRow() {
            return focusRow;
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }
    }
}
