package com.dalvelia.zookeeper.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 进程内共用的配置(main 把 mapreduce.properties 拷贝进来)
 */
public class ConfigMgr {
	private static final Map<String, String> config = new ConcurrentHashMap<String, String>();

	public static Map<String, String> getConfig() {
		return config;
	}
}
