// Stand-in for the host platform: a listener of tab page selection.
package kd.bos.form.control.events;

/**
 * Hears a tab's page being selected.
 */
public interface TabSelectListener {

    void tabSelected(TabSelectEvent event);
}
