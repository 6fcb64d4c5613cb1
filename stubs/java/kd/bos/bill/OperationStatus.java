// Stand-in of the host platform: the status a form is opened in.
package kd.bos.bill;

/**
 * Form open status.
 */
public enum OperationStatus {
    VIEW
}
