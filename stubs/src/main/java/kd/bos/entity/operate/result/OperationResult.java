// Stand-in for the platform class of this name: the outcome of an operation with its messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;

public class OperationResult {
    private boolean success = true;
    private final List<ValidationErrorInfo> infos = new ArrayList<>();

    public boolean isSuccess() {
        return success && infos.stream().noneMatch(i -> i.getLevel() == ErrorLevel.Error);
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void addErrorInfo(ValidationErrorInfo info) {
        infos.add(info);
    }

    /** Every error and warning, in the order they arose. */
    public List<ValidationErrorInfo> getAllErrorInfo() {
        return infos;
    }
}
