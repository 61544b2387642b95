/*
 * Failure kinds an operation can report; each CtrlOperationException carries exactly one.
 */
package com.briritra.ctrl.android.sdk.operation;

public enum CtrlOperationError {
    CANNOT_EXECUTE_OPERATION,
    OPERATION_FAILED,
    NO_SUCH_SERVICE,
    NO_SUCH_CHARACTERISTIC,
    NO_SUCH_DESCRIPTOR
}
