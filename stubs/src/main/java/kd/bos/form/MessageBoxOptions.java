// Stand-in for the host platform: the buttons of a message box.
package kd.bos.form;

/**
 * The buttons a message box offers.
 */
public enum MessageBoxOptions {
    YesNo
}
