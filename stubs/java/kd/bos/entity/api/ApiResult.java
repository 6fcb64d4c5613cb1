// Stand-in of the host platform: the answer of a service API.
package kd.bos.entity.api;

/**
 * Success flag and data of a service call.
 */
public class ApiResult {

    private boolean success;
    private Object data;

    public static ApiResult success(Object data) {
        ApiResult result = new ApiResult();
        result.success = true;
        result.data = data;
        return result;
    }

    public boolean getSuccess() {
        return success;
    }

    public Object getData() {
        return data;
    }
}
