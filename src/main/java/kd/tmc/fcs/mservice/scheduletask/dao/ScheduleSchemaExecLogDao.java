/*
 * Writes and updates the logs of a scheduled scheme run. There are three levels of log: a scheme
 * summary log (fcs_schedule_log) with one entry row per task, an operation summary log
 * (fcs_scheduleopersum_log), and per-bill detail logs (fcs_scheduledetailnew_log).
 * insertExceSumLog opens a run with every task row PROCESSING, and insertOperSumLog opens one
 * operation. The batchInsertExceLog overloads add detail rows for processed bills. The update
 * methods then close rows with raw SQL on the "tmc" route, and most of them only touch entry rows
 * that are still PROCESSING. The class is stateless: every member is static and only the logger is
 * shared.
 */
package kd.tmc.fcs.mservice.scheduletask.dao;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.common.enums.ScheduleExecuteStatus;
import kd.tmc.fcs.common.enums.ScheduleExecuteType;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleExceOperInfo;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleProposalExecInfo;

public class ScheduleSchemaExecLogDao {
    private static final Log logger = LogFactory.getLog("ScheduleSchemaExecLogDao");

    /**
     * Creates and saves a scheme summary log for one run of schedule, with one PROCESSING entry
     * row per task entry of the schedule, all starting at execstartdate. It returns the saved
     * object, whose id later callers pass as the sumLogId.
     */
    public static DynamicObject insertExceSumLog(DynamicObject schedule, Date execstartdate, String taskId, ScheduleExecuteType type) {
        // The queried task is only serialized to the info log here; none of its fields reach the
        // saved record.
        TaskInfo taskInfo = JobClient.queryTask(taskId);
        logger.info("taskInfo {}", SerializationUtils.toJsonString(taskInfo));
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("fcs_schedule_log");
        String tableName = obj.getDataEntityType().getAlias();
        // The id is generated before saving so that the raw SQL after the save can address the
        // same header through fid.
        long id = DBServiceHelper.genLongIds(tableName, 1)[0];
        obj.set("id", id);
        // billno is a fresh random Uuid16, so two runs of the same schedule never share a bill
        // number.
        obj.set("billno", Uuid16.create().toString());
        obj.set("billstatus", "A");
        obj.set("creator", RequestContext.get().getCurrUserId());
        obj.set("schedule", schedule);
        obj.set("tasktype", schedule.getString("tasktype"));
        obj.set("type", type.getValue());
        obj.set("maintaskid", taskId);

        DynamicObjectCollection taskEntrys = schedule.getDynamicObjectCollection("taskentry");
        DynamicObjectCollection entry = obj.getDynamicObjectCollection("entryentity");
        for (DynamicObject taskEntry : taskEntrys) {
            DynamicObject row = entry.addNew();
            row.set("seq", taskEntry.getInt("seq"));
            // The task entry id is stored as a string, which is why update2ExecuteSumLog compares
            // ftaskid against String.valueOf(taskId).
            row.set("taskid", taskEntry.getString("id"));
            row.set("taskname", taskEntry.getString("taskname"));
            row.set("executestatus", ScheduleExecuteStatus.PROCESSING.getStatus());
            row.set("starttime", execstartdate);
        }
        // The end-time reset below must follow this save, because before it no entry rows exist
        // for the update to match.
        SaveServiceHelper.save(new DynamicObject[]{obj});
        // 保存后将分录结束时间重置为空
        DB.execute(DBRoute.of("tmc"), " update t_fcs_schedule_log_entry set fendtime = ? where fid = ?", new Object[]{null, id});
        return obj;

    }

    /**
     * Saves an operation summary log in PROCESSING state and returns its pre-generated id. A null
     * execstartdate falls back to the current time.
     */
    public static long insertOperSumLog(Long schemaId, Long schemasumlogid, Date execstartdate, ScheduleExceOperInfo src, Integer billQty, String execdetail) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("fcs_scheduleopersum_log");
        String tableName = obj.getDataEntityType().getAlias();
        long id = DBServiceHelper.genLongIds(tableName, 1)[0];
        obj.set("id", id);
        obj.set("schedule", schemaId);
        obj.set("bizapp", src.getAppId());
        obj.set("bussiness", src.getBussiness());
        obj.set("oper", src.getOper());
        obj.set("opername", src.getOperName());
        obj.set("schemasumlogid", schemasumlogid);
        if (execstartdate == null) {
            execstartdate = new Date();
        }
        obj.set("execstartdate", execstartdate);
        obj.set("execstatus", ScheduleExecuteStatus.PROCESSING.getStatus());
        obj.set("billqty", billQty);
        obj.set("execdetail", execdetail);
        //更新到方案日志执行日志
        try (TXHandle h = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{obj});
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        return id;
    }

    /**
     * Builds the summary text from the counts and delegates to update2ExecuteSumLog. A STOP status
     * with AUTO type gives the "reached the stop time" text, and STOP with any other type gives
     * the "stopped manually" text. Any other status gives the plain count text. For example,
     * quantity 10, success 8 and failure 2 give "共获取10条数据，成功8条，错误2条".
     */
    public static void update2SchemaSumLog(long sumLogId, long taskId, int quantity, String execStatus, Date execEnddate,
                                           int failSumPkIdSize, int successBillSumQty, int failBillSumQty,
                                           ScheduleExecuteType execType, String execDetails) {
        String executeDetails;
        if (execStatus.equals(ScheduleExecuteStatus.STOP.getStatus())) {
            if (execType == ScheduleExecuteType.AUTO) {
                executeDetails = String.format(ResManager.loadKDString("该方案到达设置的中止执行时间，已中止执行。本次方案执行共获取%1$s条数据，成功%2$s条，错误%3$s条。",
                        "ScheduleSchemaExecLogDao_1", "tmc-fcs-mservice"),
                        quantity, successBillSumQty, failBillSumQty);
            } else {
                executeDetails = String.format(ResManager.loadKDString("该方案已手动中止执行。本次方案执行共获取%1$s条数据，成功%2$s条，错误%3$s条。",
                        "ScheduleSchemaExecLogDao_2", "tmc-fcs-mservice"),
                        quantity, successBillSumQty, failBillSumQty);
            }
        } else {
            executeDetails = String.format(ResManager.loadKDString("本次方案执行共获取%1$s条数据，成功%2$s条，错误%3$s条。",
                    "ScheduleSchemaExecLogDao_3", "tmc-fcs-mservice"),
                    quantity, successBillSumQty, failBillSumQty);
        }
        // The entry update only matches the row for taskId that is still PROCESSING, so calling
        // this again after the row is closed changes nothing.
        update2ExecuteSumLog(sumLogId, taskId, quantity, execStatus, execEnddate, failSumPkIdSize, executeDetails);

    }

    /**
     * Closes one batch of an operation summary log. errorMsg must be non-null because its length
     * is read. The success and failure counts are added to the stored values, while qty replaces
     * the stored bill count.
     */
    public static void update2OperSumLog(long id, String execstatus, Date execEnddate, String errorMsg,
                                         int qty, int successBillQty, int failBillQty) {
        List<Object> paramsList = new ArrayList<>(3);
        paramsList.add(execEnddate);
        paramsList.add(execstatus);

        // The detail column takes at most 255 characters. A 300-character message keeps characters
        // 0 through 254.
        if (errorMsg.length() > 255) {
            errorMsg = errorMsg.substring(0, 255);
        }
        paramsList.add(errorMsg);
        // 当前批次，操作执行成功业务单的数量
        paramsList.add(successBillQty);
        // 当前批次，操作执行失败业务单的数量
        paramsList.add(failBillQty);
        // 当前批次，获取的业务数据的数量
        paramsList.add(qty);
        paramsList.add(id);
        // Parameter order must match the placeholders: end date, status, detail, success
        // increment, failure increment, quantity, id. Two batches with successBillQty 3 and then 5
        // leave fsuccessbillqty at 8 if it started at 0.
        String update2OperSumLogExecResultSql = "update t_fcs_scheduleopersum_log set fexecenddate = ?,fexecstatus = ? " +
                ",fexecdetail = ?, fsuccessbillqty = fsuccessbillqty + ?, ffailbillqty = ffailbillqty + ?, fbillqty = ? " +
                "where fid = ?;";
        DB.execute(DBRoute.of("tmc"), update2OperSumLogExecResultSql, paramsList.toArray());
    }

    /**
     * Marks earlier runs of the same schedule as failed with a timeout message. These are summary
     * logs other than sumLogId that still have a PROCESSING entry row.
     */
    public static void updateAllProcessingSchemaFail(Long schemaId, Long sumLogId) {
        Date nowDate = new Date();
        QFilter schemaIdFilter = new QFilter("schedule.id", "=", schemaId);
        QFilter execstatusFilter = new QFilter("entryentity.executestatus", "=", ScheduleExecuteStatus.PROCESSING.getStatus());
        // 排除当前日志
        QFilter sumLogIdFilter = new QFilter("id", "!=", sumLogId);
        String errMsg = ResManager.loadKDString("超时自动退出。", "ScheduleSchemaExecLogDao_0", "tmc-fcs-mservice");
        // getBussinessObj returns null when the query throws, and in that case nothing is updated.
        DynamicObjectCollection processingLogs = getBussinessObj("fcs_schedule_log",
                "id,entryentity.executestatus,entryentity.endtime,entryentity.executedetails",
                new QFilter[]{execstatusFilter, schemaIdFilter, sumLogIdFilter});
        if (processingLogs != null) {
            for (DynamicObject singleDb : processingLogs) {
                // The header result gets the literal "failure". Only entry rows still PROCESSING
                // are switched to FAIL with the current time.
                updateExecLogResult(singleDb.getLong("id"), "failure");
                updateExecSumLog(singleDb.getLong("id"), ScheduleExecuteStatus.FAIL.getStatus(), nowDate, errMsg);
            }
        }
    }

    /**
     * Writes one detail log per id in sucessList, and every log shares the same status and msg. An
     * empty or null list only logs an info line and returns.
     */
    public static void batchInsertExceLog(ScheduleExceOperInfo exceOperInfo, Date execstartdate, Object[] sucessList,
                                          String status, String msg, String traceId) {

        if (sucessList == null || sucessList.length == 0) {
            logger.info("任务调度后台事务日志，插入日志数据为空");
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(exceOperInfo.getBussiness());
        String numberProp = null;
        int numberType = 0;
        // The bill number comes from billno, or from number when billno is absent or the entity is
        // ai_buildreport. If neither field exists, numberType stays 0 and no source bill number is
        // written.
        if (containsProperty(type, "billno") && !type.getName().equalsIgnoreCase("ai_buildreport")) {
            numberProp = "billno";
            numberType = 1;
        } else if (containsProperty(type, "number")) {
            numberProp = "number";
            numberType = 2;
        }
        StringBuilder sel = new StringBuilder("id");
        // The main org field is selected only when the entity declares one.
        if (Objects.nonNull(type.getMainOrg())) {
            sel.append(",").append(type.getMainOrg());
        }
        //编号的时候单号为编号
        if (Objects.nonNull(numberProp)) {
            sel.append(",").append(numberProp);
        }
        try (TXHandle h = TX.requiresNew()) {
            try {
                DynamicObjectCollection coll = getBussinessObj(exceOperInfo.getBussiness(), sel.toString(),
                        new QFilter("id", "in", sucessList).toArray());
                List<DynamicObject> exeDetailLogs = new ArrayList<>(sucessList.length);
                // Log i takes the i-th queried row by position rather than by matching ids. When
                // the query returns fewer rows than ids, or null after an error, the surplus logs
                // carry no source bill id or number.
                for (int i = 0; i < sucessList.length; i++) {
                    DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("fcs_scheduledetailnew_log");
                    createExeLog(exceOperInfo, execstartdate, logObj, coll != null && coll.size() > i ? coll.get(i) : null, status, numberType, msg, traceId);
                    exeDetailLogs.add(logObj);
                }
                // All detail logs go in one LogORM insert inside the new transaction, so a failure
                // rolls back the whole batch and rethrows.
                LogORM.create().insert(exeDetailLogs);
            } catch (Throwable e) {
                h.markRollback();
                logger.error("任务调度后台事务日志，执行成功的单据，插入日志数据发生报错:" + e);
                throw e;
            }
        }
    }

    /**
     * Runs a query and turns any exception into an error log plus a null result, so every caller
     * has to handle null.
     */
    private static DynamicObjectCollection getBussinessObj(String entityName, String sel, QFilter[] filters) {
        DynamicObjectCollection coll;
        try {
            coll = QueryServiceHelper.query(entityName, sel, filters);
        } catch (Exception e) {
            logger.error("任务调度获取业务单据数据错误，", e);
            coll = null;
        }
        return coll;
    }

    /**
     * 批量日志插入
     *
     * @param allObjs       总ID
     * @param failbillObjs  错误ID
     * @param pkErrorMap    错误日志
     */
    public static void batchInsertExceLog(ScheduleExceOperInfo exceOperInfo, Date execstartdate,
                                          List<Object> allObjs, List<Object> failbillObjs, Map<Object, String> pkErrorMap, String traceId) {
        if (allObjs == null || allObjs.size() <= 0) {
            return;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(exceOperInfo.getBussiness());
        String numberProp = null;
        int numberType = 0;
        if (containsProperty(type, "billno")) {
            numberProp = "billno";
            numberType = 1;
        } else if (containsProperty(type, "number")) {
            numberProp = "number";
            numberType = 2;
        }
        // The select list always includes the main org, and it adds the number field only when one
        // was found.
        String sel = "id," + type.getMainOrg() + (numberProp == null ? "" : "," + numberProp);
        DynamicObjectCollection coll = getBussinessObj(exceOperInfo.getBussiness(), sel,
                new QFilter("id", "in", allObjs).toArray());
        try (TXHandle h = TX.requiresNew()) {
            try {
                List<DynamicObject> exeLogList = new ArrayList<>(allObjs.size());
                // If the query failed, coll is null and requireNonNull throws inside the try. That
                // marks the transaction for rollback and rethrows.
                for (int i = 0; i < Objects.requireNonNull(coll).size(); i++) {
                    Object objId = coll.get(i).get("id");
                    String status = ScheduleExecuteStatus.SUCCESS.getStatus();
                    String msg = "";
                    // List.contains uses equals, so the ids in failbillObjs must have the same
                    // type as the queried id values to be seen as failed.
                    if (failbillObjs.contains(objId)) {
                        status = ScheduleExecuteStatus.FAIL.getStatus();
                        msg = pkErrorMap.get(objId);
                    }
                    DynamicObject logObj = BusinessDataServiceHelper.newDynamicObject("fcs_scheduledetailnew_log");
                    createExeLog(exceOperInfo, execstartdate, logObj, coll.get(i), status, numberType, msg, traceId);
                    exeLogList.add(logObj);
                }
                if (exeLogList.size() > 0) {
                    LogORM.create().insert(exeLogList);
                }
            } catch (Exception e) {
                h.markRollback();
                logger.error("任务调度后台事务日志，执行失败的单据，插入日志数据发生报错:" + e);
                throw e;
            }
        }
    }

    /**
     * 详细信息写入
     */
    public static void createExeLog(ScheduleExceOperInfo exceOperInfo, Date execstartdate, DynamicObject logObj, DynamicObject srcbillObj, String status, int numberType, String msg, String traceId) {
        logObj.set("schedule", exceOperInfo.getSchemaId());
        DynamicObject task = BusinessDataServiceHelper.loadSingleFromCache(exceOperInfo.getSchemaId(), "fcs_schedule_proposal", "name");
        logObj.set("schedulename", task != null ? task.getString("name") : "");
        logObj.set("bizapp", exceOperInfo.getAppId());
        logObj.set("bussiness", exceOperInfo.getBussiness());
        logObj.set("taskname", exceOperInfo.getOperName());
        logObj.set("opname", exceOperInfo.getOper());
        logObj.set("opersumlogid", exceOperInfo.getOperLogId());
        logObj.set("creator", exceOperInfo.getCreatorId());
        logObj.set("taskid", exceOperInfo.getTaskId());
        logObj.set("result", status);
        logObj.set("execnumber", 0);
        DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(exceOperInfo.getCreatorId(), "bos_user", "name");
        logObj.set("username", user != null ? user.getString("name") : "");
        // Only messages over 1500 characters are changed. A 2000-character message becomes
        // "TraceId:<traceId>  " followed by its first 1500 characters and "...". Shorter messages
        // are stored as they are, without the trace id.
        if (null != msg && msg.length() > 1500) {
            msg = String.format("TraceId:%s  %s...", traceId, msg.substring(0, 1500));
        }
        logObj.set("exception", msg);
        // With a null source bill, the srcbillnumber and srcbillid fields are left unset.
        // numberType 1 reads billno, 2 reads number, and any other value writes no number.
        if (srcbillObj != null) {
            if (numberType == 1) {
                logObj.set("srcbillnumber", srcbillObj.get("billno"));
            } else if (numberType == 2) {
                logObj.set("srcbillnumber", srcbillObj.get("number"));
            }
            logObj.set("srcbillid", srcbillObj.getLong("id"));
        }
        // A null start date becomes the current time, and that single value fills opdate,
        // executetime and lastexectime.
        if (execstartdate == null) {
            execstartdate = new Date();
        }
        logObj.set("opdate", execstartdate);
        logObj.set("executetime", execstartdate);
        logObj.set("lastexectime", execstartdate);
    }

    /**
     * 验证字段名
     */
    public static boolean containsProperty(MainEntityType type, String key) {
        // The key must match a field name in the entity's getAllFields map exactly.
        return type.getAllFields().containsKey(key);
    }

    /**
     * 更新当前结果
     */
    public static void updateExecLogResult(long id, String result) {
        // Sets only the header result column. Entry rows are left to the entry update methods.
        List<Object> paramsLst = new ArrayList<>(4);
        paramsLst.add(result);
        paramsLst.add(id);
        String updateSql = "update t_fcs_schedule_log set fresult = ? where fid = ?;";
        DB.execute(DBRoute.of("tmc"), updateSql, paramsLst.toArray());
    }

    /**
     * 详情日志
     */
    public static void update2ExecuteSumLog(long id, long taskId, Integer quantity, String execstatus, Date execEnddate,
                                            Integer failSumPkIdSize, String executeDetails) {
        // Closes the entry row for one task under header id. The row must still be PROCESSING, so
        // an entry already closed by another path keeps its values.
        List<Object> paramsList = new ArrayList<>(6);
        paramsList.add(execEnddate);
        paramsList.add(quantity);
        paramsList.add(failSumPkIdSize);
        paramsList.add(executeDetails);
        paramsList.add(execstatus);
        paramsList.add(id);
        paramsList.add(String.valueOf(taskId));
        paramsList.add(ScheduleExecuteStatus.PROCESSING.getStatus());
        String update2SumLogSql = "update t_fcs_schedule_log_entry set fendtime = ?, fquantity = ?, ffailsumquantity = ?, " +
                "fexecutedetails = ?, fexecutestatus = ? where fid = ? and ftaskid = ? and fexecutestatus=?;";
        DB.execute(DBRoute.of("tmc"), update2SumLogSql, paramsList.toArray());
    }

    /**
     * 更新操作日志
     */
    public static void updateOperSumLog(long id, String execstatus, Date execEnddate, String errorMsg) {
        // Like update2OperSumLog but without touching the bill counters. It only overwrites the
        // end date, status and detail, and the detail is cut to 255 characters.
        List<Object> paramsLst = new ArrayList<>(3);
        paramsLst.add(execEnddate);
        paramsLst.add(execstatus);

        if (errorMsg.length() > 255) {
            errorMsg = errorMsg.substring(0, 255);
        }
        paramsLst.add(errorMsg);

        paramsLst.add(id);
        String updateOperSumLogExecResultSql = "update t_fcs_scheduleopersum_log set fexecenddate = ?," +
                "fexecstatus = ?,fexecdetail = ? where fid = ?;";
        DB.execute(DBRoute.of("tmc"), updateOperSumLogExecResultSql, paramsLst.toArray());
    }

    /**
     * 更新结束时间
     */
    public static void updateExecSumLog(long id, String status, Date nowDate, String errMsg) {
        List<Object> paramsLst = new ArrayList<>(4);
        paramsLst.add(nowDate);
        paramsLst.add(status);
        // An empty message is stored as a single space, and longer text is cut to 2000 characters.
        // Every PROCESSING entry row of the header is closed, whatever its task.
        errMsg = EmptyUtil.isEmpty(errMsg) ? " " : errMsg;
        if (errMsg.length() > 2000) {
            errMsg = errMsg.substring(0, 2000);
        }
        paramsLst.add(errMsg);
        paramsLst.add(id);
        paramsLst.add(ScheduleExecuteStatus.PROCESSING.getStatus());
        String updateSumLogSql = "update t_fcs_schedule_log_entry set fendtime = ? ,fexecutestatus = ?, " +
                "fexecutedetails = ? where fid = ? and fexecutestatus=?;";
        DB.execute(DBRoute.of("tmc"), updateSumLogSql, paramsLst.toArray());
    }

    /**
     * Closes the current task row with STOP status using the counts on schemeExecInfo: the total
     * record count as the quantity and the failed record count as the failed-sum value.
     */
    public static void stopExecuteSchema(ScheduleProposalExecInfo schemeExecInfo) {
        String sumStatus = ScheduleExecuteStatus.STOP.getStatus();
        int successBillSumQty = schemeExecInfo.getRecordTSC();
        int failBillSumQty = schemeExecInfo.getRecordTFC();
        int billSumQty = schemeExecInfo.getRecordTC();

        String executeDetails = null;
        ScheduleExceOperInfo exceOperInfo = schemeExecInfo.getExceOperInfo();
        // The detail text is chosen by execute type. A type that is neither AUTO nor MANUAL leaves
        // it null, and null is what gets written.
        if (ScheduleExecuteType.AUTO == exceOperInfo.getExecuteType()) {
            executeDetails = String.format(ResManager.loadKDString("该方案到达设置的中止执行时间，已中止执行。本次方案执行共获取%1$s条数据，成功%2$s条，错误%3$s条。",
                    "ScheduleSchemaExecLogDao_1", "tmc-fcs-mservice"),
                    billSumQty, successBillSumQty, failBillSumQty);
        }
        if (ScheduleExecuteType.MANUAL == exceOperInfo.getExecuteType()) {
            executeDetails = String.format(ResManager.loadKDString("该方案已手动中止执行。本次方案执行共获取%1$s条数据，成功%2$s条，错误%3$s条。",
                    "ScheduleSchemaExecLogDao_2", "tmc-fcs-mservice"),
                    billSumQty, successBillSumQty, failBillSumQty);
        }
        update2ExecuteSumLog(exceOperInfo.getSumLogId(), exceOperInfo.getTaskId(), billSumQty, sumStatus, new Date(), failBillSumQty, executeDetails);

    }

}
