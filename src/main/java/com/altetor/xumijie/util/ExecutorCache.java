/*
 * Keeps named ExecutorService objects in a static map, reached through a lazily created instance,
 * and hands them out by index. register stores a service under a tag and replaces any earlier
 * service with the same tag. getService takes the entry at a position in the ConcurrentHashMap's
 * iteration order, which does not follow insertion order.
 */
package com.altetor.xumijie.util;

import com.altetor.gglibrary.system.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class ExecutorCache {
    private volatile static ConcurrentHashMap<String, ExecutorService> services;
    private static ExecutorCache instance;

    public ExecutorCache(){
        // The map is static, so each construction replaces it and drops every service registered
        // before.
        services = new ConcurrentHashMap<>();
    }

    public static ExecutorCache getInstance(){
        if(instance==null)
            instance = new ExecutorCache();
        return instance;
    }

    public synchronized void register(String tag,ExecutorService service){
        services.put(tag,service);
        LogUtils.log("ccc","tianjiale"+services.size());
    }

    public synchronized void clear(){
        if(services!=null)
            services.clear();
    }

    public synchronized ExecutorService getService(int position){
        if(services==null)
            return null;
        // A position outside 0 to size()-1 throws ArrayIndexOutOfBoundsException from this array
        // copy.
        Object entry = services.entrySet().toArray()[position];
        if(entry instanceof Map.Entry) {
            return ((Map.Entry<String, ExecutorService>) entry).getValue();
        }
        return null;
    }

    public int size(){
        if(services==null)
            return -1;
        return services.size();
    }
}
