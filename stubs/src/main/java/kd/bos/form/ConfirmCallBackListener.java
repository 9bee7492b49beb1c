// Stand-in for the host platform: who hears the answer to a confirm box.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

/**
 * The plugin that gets confirmCallBack with this callback id when the user answers a confirm.
 */
public class ConfirmCallBackListener {

    private final String callBackId;
    private final IFormPlugin plugin;

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
