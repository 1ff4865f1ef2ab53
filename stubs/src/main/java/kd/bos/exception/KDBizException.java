/*
 * Stand-in for the host platform's business exception: it ends the operation with its message.
 */
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
