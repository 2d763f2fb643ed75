/* Stand-in for the host platform's API (not the platform itself): only what this project calls. */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
