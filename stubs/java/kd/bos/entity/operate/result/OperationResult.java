// Stand-in of the host platform: the result of an operation.
package kd.bos.entity.operate.result;

/**
 * Whether an operation succeeded, with its message.
 */
public class OperationResult {

    private boolean success;
    private String message;

    public OperationResult(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

}
