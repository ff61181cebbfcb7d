/*
 * Base of the executors of one operation of a schedule proposal run. It holds the run's context,
 * gives the filters that choose the operation's business data, and leaves to each executor how it
 * runs and how it invokes the operation on a batch of ids.
 */
package kd.tmc.fcs.mservice.scheduletask;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;

/**
 * 调度方案业务操作执行器基类
 */
public abstract class AbstractScheduleExecute {

    protected ScheduleExecuteContext ctx;

    public AbstractScheduleExecute(ScheduleExecuteContext ctx) {
        this.ctx = ctx;
    }

    public abstract void doExecute();

    /**
     * The operation's data filter when one is set; with none, the operation takes every bill of
     * its business entity.
     */
    protected List<QFilter> getExceDataCollectionFilter() {
        List<QFilter> filters = new ArrayList<>(1);
        QFilter datafilter = ctx.getSchemeExecInfo().getExceOperInfo().getDatafilter();
        if (datafilter != null) {
            filters.add(datafilter);
        }
        return filters;
    }

    protected abstract OperationResult invokeOperation(Object[] ids, OperateOption option);
}
