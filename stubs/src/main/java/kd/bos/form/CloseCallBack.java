// Stand-in for the host platform: who hears that a shown form closed.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * The plugin that gets closedCallBack when a shown form closes, and the action id it gets.
 */
public class CloseCallBack {

    private final IFormPlugin plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
