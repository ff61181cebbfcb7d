/*
 * Generates vouchers in batches as one schedule step. doExecute names the operation, builds the
 * data filters and hands them, together with the task and log ids, to
 * VoucherBatchBuildExecService. It passes itself to that service so invokeOperation can be called
 * for each batch of ids. invokeOperation sends "generatevoucher" to the buildvoucher operation on
 * ai_vchtemplate and runs any other operation directly on the configured business entity.
 */
package kd.tmc.fcs.mservice.scheduletask.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fcs.common.constant.ScheduleProposalConstant;
import kd.tmc.fcs.mservice.scheduletask.AbstractScheduleExecute;
import kd.tmc.fcs.mservice.scheduletask.ScheduleExecuteContext;
import kd.tmc.fcs.mservice.scheduletask.VoucherBatchBuildExecService;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleExceOperInfo;

public class VchBatchExecute extends AbstractScheduleExecute {

    public VchBatchExecute(ScheduleExecuteContext ctx) {
        super(ctx);
    }

    @Override
    public void doExecute() {

        ScheduleExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        exceOperInfo.setOperName(ScheduleProposalConstant.getGENVOUCHER());

        List<QFilter> dataFilter = getExceDataCollectionFilter();
        new VoucherBatchBuildExecService(ctx.getSchemeExecInfo(), dataFilter, ctx.getTaskId(), ctx.getType(), ctx.getSumLogId(), exceOperInfo.getOperLogId(),
                this).executeBatch();
    }

    @Override
    protected OperationResult invokeOperation(Object[] ids, OperateOption option) {

        ScheduleExceOperInfo exceOperInfo = ctx.getSchemeExecInfo().getExceOperInfo();
        OperationResult operationResult;
        // For voucher generation the ids are not passed as they are; each one is wrapped in a
        // template object first.
        if ("generatevoucher".equals(exceOperInfo.getOper())) {
            // 调智能凭证接口生成凭证
            operationResult = OperationServiceHelper.executeOperate("buildvoucher", "ai_vchtemplate",
                    getGenVoucherMetaObj(exceOperInfo.getBussiness(), ids, exceOperInfo.getSchemaId()), option);
        } else {
            operationResult = OperationServiceHelper.executeOperate(exceOperInfo.getOper(), exceOperInfo.getBussiness(), ids, option);
        }

        return operationResult;

    }

    /**
     * 调智能凭证的生成凭证接口传参
     * @param srcEntity 源单单据标识
     * @param bussinessObjs 单据数组
     * @param intelschemaId 凭证模板id
     */
    private DynamicObject[] getGenVoucherMetaObj(String srcEntity, Object[] bussinessObjs, Long intelschemaId) {
        // Builds one new ai_vchtemplate object per id; for example, three bill ids give three
        // objects with the same fsourcebill and fxml and different ids. A null intelschemaId would
        // throw at toString.
        List<DynamicObject> metaObjs = new ArrayList<>(bussinessObjs.length);
        for (Object bussinessObj : bussinessObjs) {
            DynamicObject metaObj = BusinessDataServiceHelper.newDynamicObject("ai_vchtemplate");
            metaObj.set("fsourcebill", srcEntity);
            metaObj.set("id", bussinessObj);
            metaObj.set("fxml", intelschemaId.toString());
            metaObjs.add(metaObj);
        }
        return metaObjs.toArray(new DynamicObject[0]);
    }
}
