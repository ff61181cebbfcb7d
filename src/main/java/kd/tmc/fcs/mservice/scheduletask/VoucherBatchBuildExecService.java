/*
 * Runs one operation of a voucher proposal over its business bills in batches. It fetches the ids
 * that the filters choose, and for each batch of eachbatchsize ids (one batch when none is set)
 * checks for a stop first, then has the executor invoke the operation, counts successes and
 * failures into the run's progress, writes one detail log per bill and adds the batch's counts to
 * the operation summary log. At the end it closes the operation summary log and the proposal
 * row with SUCCESS, FAIL (any failed bill) or STOP.
 */
package kd.tmc.fcs.mservice.scheduletask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fcs.common.enums.ScheduleExecuteStatus;
import kd.tmc.fcs.common.enums.ScheduleExecuteType;
import kd.tmc.fcs.mservice.scheduletask.dao.ScheduleSchemaExecLogDao;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleExceOperInfo;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleProposalExecInfo;
import kd.tmc.fcs.mservice.scheduletask.util.ScheduleExecuteUtil;

/**
 * 凭证批量生成执行服务
 */
public class VoucherBatchBuildExecService {

    /**
     * Progress of the whole proposal run. Its operation info is the operation this service runs,
     * and every count added to it is written to the cache at once, so a reader of the progress
     * sees it.
     */
    private static final Log logger = LogFactory.getLog(VoucherBatchBuildExecService.class);

    private final ScheduleProposalExecInfo execInfo;

    /**
     * Filters on the operation's business entity, passed as an array to the id query. An empty
     * list puts no condition on it.
     */
    private final List<QFilter> filters;

    private final String taskId;

    private final ScheduleExecuteType type;

    private final long sumLogId;

    /**
     * Operation summary log row: updated after each batch with that batch's counts, and closed
     * with the final status.
     */
    private final long operLogId;

    /**
     * Invokes the operation on each batch. Its context also supplies the trace id written into
     * every detail log.
     */
    private final AbstractScheduleExecute executor;

    public VoucherBatchBuildExecService(ScheduleProposalExecInfo execInfo, List<QFilter> filters, String taskId,
                                        ScheduleExecuteType type, long sumLogId, long operLogId, AbstractScheduleExecute executor) {
        this.execInfo = execInfo;
        this.filters = filters;
        this.taskId = taskId;
        this.type = type;
        this.sumLogId = sumLogId;
        this.operLogId = operLogId;
        this.executor = executor;
    }

    /**
     * Fetches the ids, counts them into the run total, then runs the batches in order. The stop
     * check happens only before each batch, so a stop takes effect between batches.
     */
    public void executeBatch() {
        ScheduleExceOperInfo operInfo = execInfo.getExceOperInfo();
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(operInfo.getBussiness(), "id", filters.toArray(new QFilter[0]))) {
            ids.add(row.get("id"));
        }
        execInfo.appendRecordTC(ids.size());
        ScheduleProposalExecInfo.execInfoWriteCache(execInfo);

        OperateOption option = OperateOption.create();
        if (operInfo.getParams() != null) {
            operInfo.getParams().forEach((key, value) -> option.setVariableValue(key, String.valueOf(value)));
        }
        // With eachbatchsize 2 and 3 ids, the batches are ids[0..2) and ids[2..3); with 0 or less,
        // all 3 ids go in one batch. Math.max keeps the step at least 1 when nothing was fetched,
        // though the loop then runs no batch.
        int batchSize = operInfo.getEachbatchsize() > 0 ? operInfo.getEachbatchsize() : Math.max(ids.size(), 1);
        String traceId = executor.ctx.getTraceId();
        boolean stopped = false;
        for (int from = 0; from < ids.size(); from += batchSize) {
            // 每批执行前检查是否中止
            if (ScheduleExecuteUtil.isStopExcute(execInfo)) {
                stopped = true;
                break;
            }
            // A copy, so the batch does not depend on the view of the ids list.
            List<Object> batch = new ArrayList<>(ids.subList(from, Math.min(from + batchSize, ids.size())));
            Date batchStart = new Date();
            int successQty = 0;
            int failQty;
            // Stays null when the invocation throws; the null then picks the detail log that marks
            // the whole batch failed.
            Map<Object, String> pkErrorMap = null;
            String errorMsg = null;
            try {
                OperationResult result = executor.invokeOperation(batch.toArray(), option);
                pkErrorMap = result.getPkErrorMap();
                // Failures are the bills in the error map; successes are the ids the result lists
                // as successful.
                failQty = pkErrorMap.size();
                successQty = result.getSuccessPkIds().size();
            } catch (Exception e) {
                logger.error("operation " + operInfo.getOper() + " failed on a batch", e);
                // An exception fails every bill of the batch and leaves successQty at 0; a null
                // message is written as "null".
                failQty = batch.size();
                errorMsg = String.valueOf(e.getMessage());
            }
            execInfo.appendExecRecord(successQty, failQty);
            ScheduleProposalExecInfo.execInfoWriteCache(execInfo);
            if (pkErrorMap != null) {
                ScheduleSchemaExecLogDao.batchInsertExceLog(operInfo, batchStart, batch, new ArrayList<>(pkErrorMap.keySet()),
                        pkErrorMap, traceId);
            } else {
                ScheduleSchemaExecLogDao.batchInsertExceLog(operInfo, batchStart, batch.toArray(),
                        ScheduleExecuteStatus.FAIL.getStatus(), errorMsg, traceId);
            }
            // Passes the total fetched and this batch's counts, still as PROCESSING; the final
            // status is set after the loop.
            ScheduleSchemaExecLogDao.update2OperSumLog(operLogId, ScheduleExecuteStatus.PROCESSING.getStatus(), new Date(),
                    execInfo.getExecDetails(), ids.size(), successQty, failQty);
        }

        // A stop wins over failures; otherwise any failed bill counted on the operation makes it
        // FAIL. ScheduleExecPlan reads this status back from operInfo to mark the whole run FAIL.
        ScheduleExecuteStatus status = stopped ? ScheduleExecuteStatus.STOP
                : operInfo.getOperRTFC() > 0 ? ScheduleExecuteStatus.FAIL : ScheduleExecuteStatus.SUCCESS;
        operInfo.setExecuteStatus(status);
        String execDetails = String.format(ResManager.loadKDString("共获取%1$s条数据，成功%2$s条，错误%3$s条。",
                "VoucherBatchBuildExecService_0", "tmc-fcs-mservice"), ids.size(), operInfo.getOperRTSC(), operInfo.getOperRTFC());
        // Closes the operation log, then the proposal log's row for this task, with the same
        // status and detail text.
        ScheduleSchemaExecLogDao.updateOperSumLog(operLogId, status.getStatus(), new Date(), execDetails);
        ScheduleSchemaExecLogDao.update2SchemaSumLog(sumLogId, operInfo.getTaskId(), ids.size(), status.getStatus(), new Date(),
                operInfo.getOperRTFC(), operInfo.getOperRTSC(), operInfo.getOperRTFC(), type, execDetails);
        logger.info("task {} operation {} ends {}", taskId, operInfo.getOper(), status.getStatus());
    }
}
