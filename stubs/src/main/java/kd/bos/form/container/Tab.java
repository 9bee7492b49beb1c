// Stand-in for the host platform: a tab control with its pages.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectListener;

/**
 * A tab with its current page and its selection listeners. Plugins that select or activate a
 * page only change the current page; the user's selection (HostView.selectTab) also raises
 * tabSelected.
 */
public class Tab extends Control {

    private final List<TabSelectListener> listeners = new ArrayList<>();
    private String currentTab;

    public Tab(String key, IFormView view, String currentTab) {
        super(key, view);
        this.currentTab = currentTab;
    }

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** Host part: the listeners, in the order they were added. */
    public List<TabSelectListener> getTabSelectListeners() {
        return listeners;
    }

    /** The key of the current page. */
    public String getCurrentTab() {
        return currentTab;
    }

    public void selectTab(String pageKey) {
        currentTab = pageKey;
    }

    public void activeTab(String pageKey) {
        currentTab = pageKey;
    }
}
