// Stand-in for the host platform: a tab page was selected.
package kd.bos.form.control.events;

import java.util.EventObject;

/**
 * A tab page was selected; the source is the tab, getTabKey the page's key.
 */
public class TabSelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String tabKey;

    public TabSelectEvent(Object source, String tabKey) {
        super(source);
        this.tabKey = tabKey;
    }

    /** The key of the selected page. */
    public String getTabKey() {
        return tabKey;
    }
}
