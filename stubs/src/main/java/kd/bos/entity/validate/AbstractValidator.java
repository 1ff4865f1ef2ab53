/*
 * Stand-in for the host platform's validator base: the records, option and operation key of the
 * operation, and errors added on a record, which keep that record out of the operation.
 */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private String operateKey;
    private ValidateContext validateContext;

    public void initialize(ExtendedDataEntity[] dataEntities, OperateOption option, String operateKey, ValidateContext validateContext) {
        this.dataEntities = dataEntities;
        this.option = option;
        this.operateKey = operateKey;
        this.validateContext = validateContext;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    private void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        ValidationErrorInfo errorInfo = new ValidationErrorInfo();
        errorInfo.setMessage(message);
        errorInfo.setPkValue(dataEntity.getDataEntity().get("id"));
        errorInfo.setErrorLevel(level.toString());
        validateContext.getValidateResults().getValidateErrors().add(new ValidateResult(dataEntity, errorInfo));
    }
}
