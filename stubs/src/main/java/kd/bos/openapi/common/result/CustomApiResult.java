/*
 * Stand-in for the host platform's service answer: status, error code, message and data.
 */
package kd.bos.openapi.common.result;

/**
 * This stub only builds successes; the host platform's class also has fail.
 */
public class CustomApiResult {

    private final boolean status;
    private final String errorCode;
    private final String message;
    private final Object data;

    private CustomApiResult(boolean status, String errorCode, String message, Object data) {
        this.status = status;
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public static CustomApiResult success(Object data) {
        return new CustomApiResult(true, "", "", data);
    }

    public boolean isStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
