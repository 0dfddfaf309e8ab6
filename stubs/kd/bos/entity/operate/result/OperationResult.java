/*
 * Stand-in for the platform's operation result.
 */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ValidateResultCollection;

public class OperationResult {
    private final ValidateResultCollection validateResult;

    /** A successful result when validateResult is null. */
    public OperationResult(ValidateResultCollection validateResult) {
        this.validateResult = validateResult;
    }

    public boolean isSuccess() {
        return validateResult == null;
    }

    public ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
