// Stand-in for the platform class of this name: a check run on an operation's bills before the
// operation; errors drop a bill from the operation, warnings are reported only.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private String title = "";
    private final List<ValidationErrorInfo> results = new ArrayList<>();

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    /** The title the messages of this validator show under. */
    public void setTitle(String title) {
        this.title = title;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }

    private void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        results.add(new ValidationErrorInfo("", dataEntity.getDataEntity().getPkValue(),
                dataEntity.getDataEntityIndex(), 0, getClass().getSimpleName(), title, message, level));
    }

    /** Stand-in: the messages added by the last validation. */
    public List<ValidationErrorInfo> getResults() {
        return results;
    }
}
