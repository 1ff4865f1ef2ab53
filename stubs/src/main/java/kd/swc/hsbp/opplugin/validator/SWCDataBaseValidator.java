/*
 * Stand-in for the host platform's salary validator base. getCheckRightAppId gives the option
 * variable checkRightAppId when the caller set one, else the app id passed.
 */
package kd.swc.hsbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public abstract class SWCDataBaseValidator extends AbstractValidator {

    public String getCheckRightAppId(String appId) {
        return getOption().getVariableValue("checkRightAppId", appId);
    }
}
