// Stand-in for the host platform: the base of bill form plugins.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The base of the plugins of bill forms; nothing beyond a form plugin.
 */
public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
