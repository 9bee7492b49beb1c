// Stand-in for the host platform: the user's answer to a message box.
package kd.bos.form;

/**
 * The button the user pressed.
 */
public enum MessageBoxResult {
    Yes, No
}
