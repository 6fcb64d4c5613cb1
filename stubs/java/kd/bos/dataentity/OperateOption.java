// Stand-in of the host platform: the options handed to an operation.
package kd.bos.dataentity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named string variables passed to an operation.
 */
public class OperateOption implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, String> variables = new LinkedHashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }

    /** Host-side: reads a variable back (null when not set). */
    public String getVariableValue(String name) {
        return variables.get(name);
    }

    @Override
    public String toString() {
        return "OperateOption" + variables;
    }
}
