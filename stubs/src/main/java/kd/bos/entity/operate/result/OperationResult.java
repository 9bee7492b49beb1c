// Stand-in for the host platform: the result of an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of an operation: successful when it holds no error.
 */
public class OperationResult {

    private final List<String> errors = new ArrayList<>();

    public boolean isSuccess() {
        return errors.isEmpty();
    }

    /** The error and validation messages; empty when none. */
    public List<String> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** Host part: records an error. */
    public void addErrorInfo(String message) {
        errors.add(message);
    }
}
