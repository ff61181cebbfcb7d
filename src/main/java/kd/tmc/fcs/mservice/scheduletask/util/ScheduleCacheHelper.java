/*
 * Each call constructs a fresh ScheduleCache object instead of returning a shared instance.
 */
package kd.tmc.fcs.mservice.scheduletask.util;

import kd.tmc.fcs.mservice.scheduletask.model.ScheduleCache;

/**
 * 分布式缓存处理类
 */
public class ScheduleCacheHelper {
	/**
	 * 获取分布式缓存类
	 * @return
	 */
	public static ScheduleCache getDistributeCache() {
		return new ScheduleCache();
	}

}
