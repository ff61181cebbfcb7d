/*
 * Stand-in for the platform's operation service, with the operations that the plug-in code runs:
 * "save" writes each object, and reports one that cannot be written in the result; "audit" turns
 * a submitted bill (status B) into an audited one (C); "buildvoucher" on voucher templates
 * (ai_vchtemplate: fsourcebill, id) builds a voucher for each source bill that exists and is
 * audited. Any other operation fails for every id.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName, Object[] data, OperateOption option) {
        OperationResult result = new OperationResult();
        if ("save".equals(operationKey)) {
            for (Object item : data) {
                DynamicObject obj = (DynamicObject) item;
                try {
                    SaveServiceHelper.save(new DynamicObject[]{obj});
                    result.getSuccessPkIds().add(obj.getPkValue());
                } catch (KDException e) {
                    result.getPkErrorMap().put(obj.getPkValue(), e.getMessage());
                }
            }
            return result;
        }
        for (Object item : data) {
            Object id = item instanceof DynamicObject ? ((DynamicObject) item).getPkValue() : item;
            if ("audit".equals(operationKey)) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, entityName);
                if (bill != null && "B".equals(bill.getString("billstatus"))) {
                    bill.set("billstatus", "C");
                    SaveServiceHelper.save(new DynamicObject[]{bill});
                    result.getSuccessPkIds().add(id);
                } else {
                    result.getPkErrorMap().put(id, "只有已提交的单据才能审核。");
                }
            } else if ("buildvoucher".equals(operationKey)) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, ((DynamicObject) item).getString("fsourcebill"));
                if (bill != null && "C".equals(bill.getString("billstatus"))) {
                    result.getSuccessPkIds().add(id);
                } else {
                    result.getPkErrorMap().put(id, "源单不存在或未审核，不能生成凭证。");
                }
            } else {
                result.getPkErrorMap().put(id, "不支持的操作：" + operationKey);
            }
        }
        return result;
    }
}
