/*
 * Stores "tdalog" message entries that have an org view as fcs_tdalog records, saved in one batch
 * inside a new transaction, only while the istdalogenable system parameter is on. The parameter
 * is read before any transaction opens, and when it is off the message is acknowledged and
 * dropped. Unlike the other consumers, a save failure rolls back but still acknowledges the
 * message, so it is not redelivered.
 */
package kd.tmc.fcs.mservice.MQ;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.bean.TdaLog;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;

public class TdaLogConsumer implements IMessageConsumer {

	private static Log logger = LogFactory.getLog(TdaLogConsumer.class);

	@Override
	public boolean canApply(String type) {
		return Collections.singletonList("tdalog").contains(type);
	}

	/**
	 * 处理日志消息，保存到数据库里
	 */
	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {

		// 只有启用才记录日志
		boolean isLogEnable = (boolean) DispatchServiceHelper.invokeBizService("tmc", "tda", "tadSysParamService",
				"getSysParamValue", new Object[] { "istdalogenable" });
		// The flag is fetched for every message, so switching it off takes effect from the next
		// message onward.
		if (!isLogEnable) {
			acker.ack(messageId);
			return;
		}

		try (TXHandle tx = TX.requiresNew()) {
			try {
				Map<String, Object> msgParam = (Map<String, Object>) message;
				// This data list holds TdaLog objects directly rather than the JSON strings that
				// the other consumers parse.
				List<TdaLog> tdaLogList = (List<TdaLog>) msgParam.get("data");

				List<DynamicObject> logList = new ArrayList<>(tdaLogList.size());
				for (TdaLog tdaLog : tdaLogList) {
					if (tdaLog.getOrgView() == null) {
						continue;
					}
					DynamicObject log = BusinessDataServiceHelper.newDynamicObject("fcs_tdalog");
					log.set("org", tdaLog.getOrg());
					log.set("orgview", tdaLog.getOrgView());
					log.set("report", tdaLog.getReport());
					// Only the data service object's id is stored.
					log.set("dataservice", tdaLog.getDataservice() == null ? null : tdaLog.getDataservice().getLong("id"));
					log.set("schedule", tdaLog.getSchedule());
					log.set("snapitem", tdaLog.getSnapitem());
					log.set("type", tdaLog.getType());
					log.set("costtime", tdaLog.getCosttime());// 耗时
					// The creation time is when the message is consumed, not when the logged event
					// occurred.
					log.set("createtime", DateUtils.getCurrentTime());
					log.set("traceid", tdaLog.getTraceid());
					// The text is kept to at most 255 characters here, with the full text in
					// exception_TAG.
					log.set("exception",
							tdaLog.getException() != null
									? tdaLog.getException().substring(0, Math.min(255, tdaLog.getException().length()))
									: null);// 异常消息
					log.set("exception_TAG", tdaLog.getException()); // 异常消息超长
					log.set("desc", tdaLog.getDesc());
					// The creator comes from the consuming request context's current user.
					log.set("creator", RequestContext.get().getCurrUserId());
					// Every record starts in the SAVE bill status.
					log.set("billstatus", BillStatusEnum.SAVE.getValue());
					logList.add(log);
				}
				SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
			} catch (Exception e) {
				logger.error(e);
				tx.markRollback();
				// The message is acknowledged after rollback, so the failed batch is logged and
				// discarded.
				acker.ack(messageId);
				return;
			}

		}
		acker.ack(messageId);
	}

}
