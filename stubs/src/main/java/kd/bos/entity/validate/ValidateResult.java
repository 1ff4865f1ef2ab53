/*
 * Stand-in for the host platform's validation result: one error on one record.
 */
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public class ValidateResult {

    private final ExtendedDataEntity dataEntity;
    private final ValidationErrorInfo errorInfo;

    public ValidateResult(ExtendedDataEntity dataEntity, ValidationErrorInfo errorInfo) {
        this.dataEntity = dataEntity;
        this.errorInfo = errorInfo;
    }

    public ExtendedDataEntity getDataEntity() {
        return dataEntity;
    }

    public ValidationErrorInfo getErrorInfo() {
        return errorInfo;
    }
}
