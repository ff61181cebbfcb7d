/*
 * Tracks a manual stop request for a schedule plan through the "fcs" application cache: the value
 * "stop" under a per-plan key signals stopping, removeStopFlag clears that key, and isStopExcute
 * checks it during a run, logging the stop and marking the run STOP.
 */
package kd.tmc.fcs.mservice.scheduletask.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.tmc.fcs.common.enums.ScheduleExecuteStatus;
import kd.tmc.fcs.mservice.scheduletask.dao.ScheduleSchemaExecLogDao;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleExceOperInfo;
import kd.tmc.fcs.mservice.scheduletask.model.ScheduleProposalExecInfo;

/**
 * 计划执行工具类
 */
public class ScheduleExecuteUtil {
	private static final String APP_ID = "fcs";
	/**
	 * 去除服务停止标识
	 * @param schemaId
	 */
	
	public static void removeStopFlag(long schemaId) {

		IAppCache cache = AppCache.get(APP_ID);
		cache.remove(getCacheKey(schemaId));
    }
	/**
	 * 判断是否停止执行
	 * @param schemeExecInfo
	 * @return
	 */
	public static boolean isStopExcute(ScheduleProposalExecInfo schemeExecInfo) {
		ScheduleExceOperInfo exceOperInfo = schemeExecInfo.getExceOperInfo();
		// 如果是去掉，禁用等操作则直接停止
		if (exceOperInfo.isStopRuning()) {
			return true;
		}
		// 看是否是人为停止
		boolean isManualStop = "stop".equals(getSchemaFlag(exceOperInfo.getSchemaId()));
		// The cached flag overwrites the stop state, so a missing or other value leaves it false
		// and the run continues.
		exceOperInfo.setStopRuning(isManualStop);
		if (exceOperInfo.isStopRuning()) {
			// Logging and the STOP status happen only when the flag is found here; an
			// already-stopped operation returns early above without repeating them.
			ScheduleSchemaExecLogDao.stopExecuteSchema(schemeExecInfo);
			schemeExecInfo.setExecuteStatus(ScheduleExecuteStatus.STOP);
		} 
		return exceOperInfo.isStopRuning();
	}
	
	/**
	 * 根据时刻获取秒
	 * @return
	 */
	public static Integer getSecondByTime() {
		Date d = new Date();
    	SimpleDateFormat sbf = new SimpleDateFormat("HH:mm:ss");
    	String format = sbf.format(d);
		String[] split = format.split(":");
    	// Seconds since local midnight, e.g. 01:02:03 gives 3600 + 120 + 3 = 3723.
    	return Integer.parseInt(split[0]) * 3600 + Integer.parseInt(split[1]) * 60 + Integer.parseInt(split[2]);
	}
	
	/**
	 * 获取某个计划的标识
	 * @return
	 */
	public static String getSchemaFlag(long schemaId) {

    	IAppCache cache = AppCache.get(APP_ID);
    	return cache.get(getCacheKey(schemaId), String.class);
	}
	

	/**
	 * 获取全局键
	 * @return
	 */
	public static String getCacheKey(long schemaId) {
		// Plan 42 gives "fcs-scheduleproposal-42stop-flag", with no separator before "stop".
		return "fcs-scheduleproposal-" + schemaId + "stop-flag";
	}
}
