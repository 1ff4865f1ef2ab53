/*
 * Stand-in for the host platform's operation result: successful when nothing failed it and no
 * record got an error.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {

    private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();
    private boolean failed;
    private String message = "";

    public boolean isSuccess() {
        return !failed && allErrorOrValidateInfo.isEmpty();
    }

    public String getMessage() {
        return message;
    }

    /**
     * Ends the operation as failed with a message.
     */
    public void fail(String message) {
        this.failed = true;
        this.message = message;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public void addErrorInfo(ValidationErrorInfo errorInfo) {
        allErrorOrValidateInfo.add(errorInfo);
    }
}
