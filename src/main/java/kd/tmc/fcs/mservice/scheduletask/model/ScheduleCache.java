/*
 * Thin wrapper that stores string content under string keys in one application cache held in a
 * static field, so every instance reads and writes the same store.
 */
package kd.tmc.fcs.mservice.scheduletask.model;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class ScheduleCache {

    private static IAppCache cache =  AppCache.get("");

    public void put(String key, String content) {
        cache.put(key, content);
    }


    public String get(String key) {

        return cache.get(key,String.class);
    }

    public void remove(String key) {
        cache.remove(key);
    }
}
