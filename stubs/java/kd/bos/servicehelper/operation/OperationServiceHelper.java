// Stand-in of the host platform: the operation service, recording the operations it is asked to run.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/**
 * Records each operation call (operation key, form, rows, option) and answers success; the host's
 * operation plug-ins are not rebuilt here. The host reads the calls back with getExecuted().
 */
public class OperationServiceHelper {

    private static final List<ExecutedOperation> EXECUTED = Collections.synchronizedList(new ArrayList<>());

    public static OperationResult executeOperate(String operationKey, String formId, DynamicObject[] data,
                                                 OperateOption option) {
        EXECUTED.add(new ExecutedOperation(operationKey, formId, data, option));
        return new OperationResult(true, "");
    }

    /** Host side: the recorded calls, oldest first. */
    public static List<ExecutedOperation> getExecuted() {
        synchronized (EXECUTED) {
            return new ArrayList<>(EXECUTED);
        }
    }

    /** Host side: forgets every recorded call. */
    public static void clear() {
        EXECUTED.clear();
    }

    /** One recorded operation call. */
    public static class ExecutedOperation {

        private final String operationKey;
        private final String formId;
        private final DynamicObject[] data;
        private final OperateOption option;

        ExecutedOperation(String operationKey, String formId, DynamicObject[] data, OperateOption option) {
            this.operationKey = operationKey;
            this.formId = formId;
            this.data = data;
            this.option = option;
        }

        public String getOperationKey() {
            return operationKey;
        }

        public String getFormId() {
            return formId;
        }

        public DynamicObject[] getData() {
            return data;
        }

        public OperateOption getOption() {
            return option;
        }
    }
}
