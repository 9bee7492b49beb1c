// Stand-in for the host platform: how a form is shown.
package kd.bos.form;

/**
 * How a shown form opens.
 */
public enum ShowType {
    Modal, NonModal, MainNewTabPage
}
