/*
 * Takes a JSON list of bill records and checks for an enabled fbd_subscribe entry whose data
 * source number equals the first record's entity name; if one exists, it saves one fbd_billpool
 * row per record inside a new transaction. Every row takes that first entity name as its data
 * source and starts in the SAVE status, copying bill number, bill id and operation key from its
 * own record. Any exception during building or saving, or a row that the save reports as failed,
 * rolls the transaction back and is only logged, so the caller never sees the failure.
 */
package kd.tmc.fcs.mservice.subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fcs.mservice.repeat.PayAccessRepeatCtrlServiceImpl;

/**
 * 单据订阅服务：数据源存在启用的订阅时，将单据写入单据池
 *
 */
public class TmcSubscribeService {

    private static Log logger = LogFactory.getLog(PayAccessRepeatCtrlServiceImpl.class);
    private static final String KEY_OPERATEKEY = "operatekey";
    private static final String KEY_BILLID = "billid";
    private static final String KEY_ENTITYNAME = "entityname";
    private static final String KEY_BILLNO = "billno";

    public void subscribe(String params) {

        logger.info("subscribe paramas:{}", params);
        if (EmptyUtil.isEmpty(params)) {
            return;
        }
        List<Map<String, Object>> paramList = SerializationUtils.fromJsonString(params, List.class);
        if (EmptyUtil.isEmpty(paramList)) {
            return;
        }
        String entityName = (String) paramList.get(0).get(KEY_ENTITYNAME);
        // The match is exact on the entity name, and enable must equal "1".
        QFilter filter = new QFilter("datasource.number", "=", entityName).and(new QFilter("enable","=","1"));
        if(!TmcDataServiceHelper.exists("fbd_subscribe", filter.toArray())){
            logger.info("no subscribe, entityName:{}", entityName);
            return;
        }
        // requiresNew gives the pool insert its own transaction, so its commit or rollback does
        // not depend on a caller's transaction.
        try( TXHandle tx = TX.requiresNew() ){
            try {
                List<DynamicObject> pools = new ArrayList<>(paramList.size());
                for (Map<String, Object> param : paramList) {
                    DynamicObject pool = TmcDataServiceHelper.newDynamicObject("fbd_billpool");
                    pool.set("datasource", entityName);
                    pool.set(KEY_BILLNO, param.get(KEY_BILLNO));
                    pool.set("billstatus", BillStatusEnum.SAVE.getValue());
                    pool.set(KEY_BILLID,param.get(KEY_BILLID));
                    pool.set(KEY_OPERATEKEY,param.get(KEY_OPERATEKEY));
                    pools.add(pool);
                }
                // All rows go through one save call, so a failure discards the whole batch rather
                // than part of it.
                OperationResult result = OperationServiceHelper.executeOperate("save", "fbd_billpool", pools.toArray(new DynamicObject[0]), OperateOption.create());
                if (!result.getPkErrorMap().isEmpty()) {
                    tx.markRollback();
                    logger.error("subscribe save fail, entityName:{}, errors:{}", entityName, result.getPkErrorMap());
                }
            } catch (Exception e) {
                tx.markRollback();
                logger.error(e);
            }
        }
    }
}
