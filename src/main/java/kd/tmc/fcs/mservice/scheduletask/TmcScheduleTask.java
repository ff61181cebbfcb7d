/*
 * Scheduler entry point that reads a parameter map, works out whether the run was manual or
 * automatic, and extracts the intelligent scheme IDs. It hands those IDs, together with the
 * inherited task ID, to a ScheduleExecPlan and starts it. Missing or empty input ends the run
 * quietly.
 */
package kd.tmc.fcs.mservice.scheduletask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.tmc.fcs.common.enums.ScheduleExecuteType;

/**
 * 智能方案定时任务处理类
 * 用于接收定时任务中执行的任务
 */
public class TmcScheduleTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(TmcScheduleTask.class);

    @SuppressWarnings("unchecked")
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("start TmcScheduleTask, param:{}", map);
        // A null or empty parameter map is not an error; the task just returns.
        if (map == null || map.isEmpty()) {
            return;
        }
        // Only the exact string "1" selects MANUAL; any other value, including a missing one,
        // selects AUTO.
        ScheduleExecuteType type = Objects.equals("1", map.get("type"))
                ? ScheduleExecuteType.MANUAL : ScheduleExecuteType.AUTO;
        List<Map<String, Object>> intellSchemaList;
        // The scheme list may arrive as a JSON string or as an already built list, so both forms
        // are accepted.
        if (map.get("intellSchemaidList") instanceof String) {
            intellSchemaList = SerializationUtils.fromJsonString(String.valueOf(map.get("intellSchemaidList")), List.class);
        } else {
            intellSchemaList = (List<Map<String, Object>>) map.get("intellSchemaidList");
        }
        if (Objects.isNull(intellSchemaList) || intellSchemaList.size() == 0) {
            return;
        }
        List<Long> shemaidList = new ArrayList<>(intellSchemaList.size());
        // Keeps the input order, and a map without an "Id" entry adds null.
        for (Map<String, Object> value : intellSchemaList) {
            Long id = (Long) value.get("Id");
            shemaidList.add(id);
        }
        ScheduleExecPlan plan = new ScheduleExecPlan(shemaidList, taskId, type);
        // Execution is synchronous within this call.
        plan.scheduleExecute();
    }
}
