// Stand-in for the host platform: the kind of a confirm box.
package kd.bos.form;

/**
 * The kind of a confirm box.
 */
public enum ConfirmTypes {
    Default
}
