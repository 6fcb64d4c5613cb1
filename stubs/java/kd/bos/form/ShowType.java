// Stand-in of the host platform: how a form is shown.
package kd.bos.form;

/**
 * Modal dialog, or inside a container of the current page.
 */
public enum ShowType {
    Modal,
    InContainer
}
