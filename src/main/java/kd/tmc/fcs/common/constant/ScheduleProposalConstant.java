/*
 * Constants of schedule proposals: the two task types a proposal runs (a chain of scheduled jobs,
 * or batched voucher generation over business bills) and the display name of the voucher
 * operation.
 */
package kd.tmc.fcs.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 调度方案常量
 */
public class ScheduleProposalConstant {

    // 任务类型：定时任务
    public static final String TASKTYPE_SCHEDULE = "schedule";

    // 任务类型：生成凭证
    public static final String TASKTYPE_GENVOUCHER = "genvoucher";

    public static String getGENVOUCHER() {
        return ResManager.loadKDString("生成凭证", "ScheduleProposalConstant_0", "tmc-fcs-common");
    }
}
