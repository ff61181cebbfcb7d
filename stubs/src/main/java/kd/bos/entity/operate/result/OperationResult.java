/*
 * Stand-in for the platform's operation result: the ids that passed and a message for each id
 * that did not.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OperationResult {

    private final List<Object> successPkIds = new ArrayList<>();

    private final Map<Object, String> pkErrorMap = new LinkedHashMap<>();

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, String> getPkErrorMap() {
        return pkErrorMap;
    }
}
