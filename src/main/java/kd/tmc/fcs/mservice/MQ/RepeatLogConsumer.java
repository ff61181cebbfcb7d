/*
 * Consumes messages of four log types, turning each JSON string in the data list into a new
 * fcs_repeatctrlnew_log record and inserting them all in one batch inside a new transaction.
 * Records are only created, never loaded or updated. A failure anywhere rolls back and denies the
 * message; otherwise it is acknowledged after the transaction closes.
 */
package kd.tmc.fcs.mservice.MQ;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.mq.MessageAcker;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.log.bean.RepeatCtrlLog;

public class RepeatLogConsumer implements IMessageConsumer {

	private static Log logger = LogFactory.getLog(RepeatLogConsumer.class);

	@Override
	public boolean canApply(String type) {
		// All four message types map to the same record layout and entity.
		List<String> accessLogs = Arrays.asList("payaccess", "repeatctrl","accessrecord","bizcheck");
		return accessLogs.contains(type);
	}

	/**
	 * 处理日志消息，保存到数据库里
	 */
	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		try (TXHandle tx = TX.requiresNew()) {
			try {
				Map<String, Object> msgParam = (Map<String, Object>) message;
				List<String> logStrList = (List<String>) msgParam.get("data");

				List<DynamicObject> logList = new ArrayList<>(logStrList.size());
				for (String logStr : logStrList) {
					RepeatCtrlLog repeatCtrlLog = JSON.parseObject(logStr, RepeatCtrlLog.class);
					DynamicObject repeatLog = BusinessDataServiceHelper.newDynamicObject("fcs_repeatctrlnew_log");
					repeatLog.set("repeatset", repeatCtrlLog.getRepeatset());// 风控方案
					repeatLog.set("sourcebilltype", repeatCtrlLog.getSourceBillType());// 来源单据类型
					repeatLog.set("sourcebillid", repeatCtrlLog.getSourceBillId());// 来源单据id
					repeatLog.set("costtime", repeatCtrlLog.getCostTime());// 耗时
					repeatLog.set("opdate", new Date(repeatCtrlLog.getTime())); // 操作日期
					repeatLog.set("traceid", repeatCtrlLog.getTraceId());
					// The exception text is cut to 255 characters; a 300-character message stores
					// its first 255 here and the full text in exception_TAG, while null stays
					// null.
					repeatLog.set("exception",
							repeatCtrlLog.getException() != null
									? repeatCtrlLog.getException().substring(0,
											Math.min(255, repeatCtrlLog.getException().length()))
									: null);// 异常消息
					repeatLog.set("exception_TAG", repeatCtrlLog.getException()); // 异常消息超长
					repeatLog.set("logtype", repeatCtrlLog.getLogType());// 日志类型
					repeatLog.set("destbilltype", repeatCtrlLog.getDestBillType());// 目标单据类型
					repeatLog.set("destbillid", repeatCtrlLog.getDestBillId());// 目标单据id
					// The user name comes from the consuming request context, not from the log
					// payload.
					repeatLog.set("username", RequestContext.get().getUserName());
					repeatLog.set("checkresult", repeatCtrlLog.getCheckresult());// 校验结果
					logList.add(repeatLog);
				}

				// A single insert covers the whole list, so one unparsable string aborts the
				// entire batch.
				LogORM.create().insert(logList);
			} catch (Exception e) {
				logger.error(e);
				tx.markRollback();
				acker.deny(messageId);
				return;
			}

		}
		acker.ack(messageId);
	}

}
