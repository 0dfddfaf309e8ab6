/*
 * Stand-in for the platform's validation results of one operation, with an overall message.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();
    private final String message;

    public ValidateResultCollection(String message) {
        this.message = message;
    }

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public String getMessage() {
        return message;
    }
}
