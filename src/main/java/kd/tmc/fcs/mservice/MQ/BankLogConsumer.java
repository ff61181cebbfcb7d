/*
 * Consumes "banklog" messages whose data is a list of JSON bank-log strings, and writes each entry
 * to the bei_banklog business entity and to the bei_banklog_new log table inside one new
 * transaction. Entries flagged as an initial save become new records. All other entries update
 * rows that are loaded by id from both stores. If any of those rows is not found yet, the whole
 * message is denied so that it is redelivered. The message is acknowledged only after the
 * transaction closes without error.
 */
package kd.tmc.fcs.mservice.MQ;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.mq.MessageAcker;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.log.bean.BankLog;
import kd.tmc.fbp.common.log.bean.BankLogDetail;

public class BankLogConsumer implements IMessageConsumer {

	private static Log logger = LogFactory.getLog(BankLogConsumer.class);

	@Override
	public boolean canApply(String type) {
		return "banklog".equals(type);
	}

	/**
	 * 处理银行日志的消息，保存到数据库里
	 */
	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		// A new transaction keeps these writes apart from any caller's transaction; the inner try
		// lets a failure mark it for rollback before it closes.
		try (TXHandle tx = TX.requiresNew()) {
			try {
				Map<String, Object> msgParam = (Map<String, Object>) message;
				List<String> logStrList = (List<String>) msgParam.get("data");

				List<BankLog> bankLogList = logStrList.stream().map(o -> JSON.parseObject(o, BankLog.class))
						.collect(Collectors.toList());
				// The ids are collected once so that existing rows in both stores are fetched in
				// batch rather than one entry at a time.
				Object[] bankLogIdArr = bankLogList.stream().map(BankLog::getId).toArray();
				DynamicObject[] bankLogArr = TmcDataServiceHelper.load(bankLogIdArr,
						EntityMetadataCache.getDataEntityType("bei_banklog"));

				// Only the columns written below are selected, because these rows are passed
				// straight to update for non-initial entries.
				DynamicObjectCollection bankLogNews = LogORM.create().query(
						"bei_banklog_new",
						"id,username,opname,opdesc,opdate,sendinfo_tag,receiveinfo_tag,sendexceptioninfo_tag,receiveexceptioninfo_tag,bizexceptioninfo_tag", 
						new QFilter[]{
								new QFilter("id", "in", Arrays.asList(bankLogIdArr))
						}, -1, -1);
				
				// Collectors.toMap throws IllegalStateException if two rows share a key; that
				// lands in the catch, which rolls back and denies the message.
				Map<Object, DynamicObject> dbBankLogMap = Arrays.stream(bankLogArr)
						.collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
				
				// This map is keyed by getLong("id"), while the bei_banklog map uses the raw
				// primary key value.
				Map<Long, DynamicObject> dbBankLognewMap = bankLogNews.stream().collect(Collectors.toMap(s -> s.getLong("id"), v -> v));
				
				//非首次保存的日志如果id不全存在则认为是异常场景，重新入队
				boolean isAllSave = bankLogList.stream().filter(o -> !o.isInitSave()).map(BankLog::getId)
						.allMatch(dbBankLogMap::containsKey);
				if (!isAllSave) {
					// Nothing has been written yet, so only the deny is needed. For example, a
					// batch of three with one update entry whose id is not found denies all three,
					// including the initial-save entries.
					acker.deny(messageId);
					return;
				}

				List<DynamicObject> logList = new ArrayList<>(logStrList.size());
				List<DynamicObject> logNewInsertList = new ArrayList<>(logStrList.size());
				List<DynamicObject> logNewUpdateList = new ArrayList<>(logStrList.size());
				for (BankLog bankLog : bankLogList) {
					DynamicObject bankLogObj;
					DynamicObject bankLogNewObj;
					// Both new objects get the log's id, so the business record and the log-table
					// row share the same key.
					if (bankLog.isInitSave()) {
						bankLogObj = BusinessDataServiceHelper.newDynamicObject("bei_banklog");
						bankLogObj.set("id", bankLog.getId());
						
						//保存新的日志表
						bankLogNewObj = BusinessDataServiceHelper.newDynamicObject("bei_banklog_new");
						bankLogNewObj.set("id", bankLog.getId());
						
						logNewInsertList.add(bankLogNewObj);
					} else {
						bankLogObj = dbBankLogMap.get(bankLog.getId());
						
						// Presence was checked only in bei_banklog. If the log table lacks this
						// id, the value is null and the set calls below throw, which ends in
						// rollback and deny.
						bankLogNewObj = dbBankLognewMap.get(bankLog.getId());
						
						logNewUpdateList.add(bankLogNewObj);
					}

					// getTime is taken as epoch milliseconds, and the same Date is written to both
					// records.
					Date date = new Date(bankLog.getTime());
					
					bankLogObj.set("banklogtype", bankLog.getBankLogType());
					bankLogObj.set("time", date);
					bankLogObj.set("accountbank", bankLog.getAccountBankNo());
					bankLogObj.set("sourcebilltype", bankLog.getSourceBillType());
					bankLogObj.set("sourcebillno", bankLog.getSourceBillNo());
					bankLogObj.set("executor", bankLog.getExecutor());
					bankLogObj.set("isexception", bankLog.getIsException());
					bankLogObj.set("exceptionmsg", bankLog.getExceptionMsg());
					bankLogObj.set("sourceid", bankLog.getSourceId());
					bankLogObj.set("srcbizid", bankLog.getSrcBizId());
					bankLogObj.set("company", bankLog.getCompanyId());
					bankLogObj.set("bankpaystate", bankLog.getBankPayState());
					bankLogObj.set("transtype", bankLog.getTransType());
					bankLogObj.set("paytotalamt", bankLog.getPayTotalAmt());
					bankLogObj.set("paycurrency", bankLog.getPayCurrencyId());
					bankLogObj.set("requestid", bankLog.getRequestId());

					// The log table reuses generic columns: opname holds the bank log type and
					// opdesc holds the source bill type.
					bankLogNewObj.set("opname", bankLog.getBankLogType());
					bankLogNewObj.set("opdesc", bankLog.getSourceBillType());
					bankLogNewObj.set("opdate", date);
					bankLogNewObj.set("username", bankLog.getExecutor());
					
					bankLogNewObj.set("sendinfo_tag", bankLog.getSendInfo());
					bankLogNewObj.set("receiveinfo_tag", bankLog.getReceiveInfo());
					bankLogNewObj.set("sendexceptioninfo_tag", bankLog.getSendExceptionInfo());
					bankLogNewObj.set("receiveexceptioninfo_tag", bankLog.getReceiveExceptionInfo());
					bankLogNewObj.set("bizexceptioninfo_tag", bankLog.getBizexceptioninfo());
					
					// 记录entry
					DynamicObjectCollection entryList = bankLogObj.getDynamicObjectCollection("entryentity");
					// Clearing first means an updated log's entries are replaced rather than
					// appended to.
					entryList.clear();

					List<BankLogDetail> detailList = bankLog.getDetailList();
					// With details, one entry is added per detail. Without them, a single entry is
					// built from the header fields.
					if (detailList != null && detailList.size() != 0) {
						for (BankLogDetail logDetail : detailList) {
							DynamicObject entry = entryList.addNew();

							entry.set("e_billorg", logDetail.getBillOrgId());
							entry.set("e_billtype", logDetail.getBillType());
							entry.set("e_billid", logDetail.getBillId());
							entry.set("e_billnumber", logDetail.getBillNumber());
							entry.set("e_acctbank", logDetail.getAcctBankId());
							entry.set("e_paybilltype", logDetail.getPayBillType());
							entry.set("e_paybillid", logDetail.getPayBillId());
							// A detail without its own log type inherits the header's type.
							if (logDetail.getLogType() != null) {
								entry.set("e_banklogtype", logDetail.getLogType());
							} else {
								entry.set("e_banklogtype", bankLog.getBankLogType());
							}
							entry.set("e_payamt", logDetail.getPayAmt());
							entry.set("e_bankpaystate", logDetail.getPayState());
						}
					} else {
						DynamicObject entry = entryList.addNew();
						entry.set("e_billorg", bankLog.getCompanyId());
						entry.set("e_billtype", bankLog.getSourceBillType());
						entry.set("e_billid", bankLog.getSourceId());
						entry.set("e_billnumber", bankLog.getSourceBillNo());
						
						// The bank account id is looked up by number, one query per detail-less
						// log; if nothing matches, e_acctbank is left unset.
						QFilter acctNumFilter = new QFilter("number", "=", bankLog.getAccountBankNo());
						DynamicObject idObj = TmcDataServiceHelper.loadSingle("bd_accountbanks", "id",
								new QFilter[]{acctNumFilter});
						if (idObj != null) {
							entry.set("e_acctbank", idObj.getPkValue());
						}
						
						entry.set("e_paybilltype", bankLog.getSourceBillType());
						entry.set("e_paybillid", bankLog.getSrcBizId());
						entry.set("e_banklogtype", bankLog.getBankLogType());
						entry.set("e_payamt", bankLog.getPayTotalAmt());
					}

					logList.add(bankLogObj);

				}

				// The business entity is saved first, then log-table inserts and updates. An
				// exception from any of them reaches the catch, which marks rollback and denies
				// the message.
				SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
				// These guards skip the log-table calls when a batch has no entries of that kind.
				if(logNewInsertList.size() > 0) {
					LogORM.create().insert(logNewInsertList);
				}
				if(logNewUpdateList.size() > 0) {
					LogORM.create().update(logNewUpdateList);
				}
			} catch (Exception e) {
				logger.error(e);
				// The rollback is marked before the deny, so a redelivered message meets no
				// partial writes from this attempt.
				tx.markRollback();
				acker.deny(messageId);
				return;
			}
		}
		// This line is reached only when the try block neither denied nor returned early.
		acker.ack(messageId);
	}

}
