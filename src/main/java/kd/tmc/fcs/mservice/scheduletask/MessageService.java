/*
 * Tells the run-as user of a schedule proposal, through the message centre, that one of its
 * scheduled jobs failed: the proposal, the task and the failure detail.
 */
package kd.tmc.fcs.mservice.scheduletask;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.MessageCenterServiceHelper;

/**
 * 调度方案消息服务
 */
public class MessageService {

    public static void sendScheduleTaskErrorMessage(DynamicObject sch, DynamicObject taskLogRow) {
        String title = String.format(ResManager.loadKDString("调度方案“%1$s”执行失败", "MessageService_0", "tmc-fcs-mservice"),
                sch.getString("name"));
        String content = String.format(ResManager.loadKDString("任务“%1$s”执行失败：%2$s", "MessageService_1", "tmc-fcs-mservice"),
                taskLogRow.getString("taskname"), taskLogRow.getString("executedetails"));
        MessageCenterServiceHelper.sendMessage(sch.getLong("executor.id"), title, content);
    }
}
