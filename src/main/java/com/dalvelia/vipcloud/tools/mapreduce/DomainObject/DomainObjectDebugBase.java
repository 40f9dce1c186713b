package com.dalvelia.vipcloud.tools.mapreduce.DomainObject;

/**
 * 数据对象打印调试信息
 */
public interface DomainObjectDebugBase {
	public void DebugLog(String id);
}
