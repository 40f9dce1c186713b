package com.dalvelia.vipcloud.tools.mapreduce.base;

import org.apache.hadoop.mapreduce.Job;

/**
 * 没有输入输出路径的MR作业,工作全部在map里完成
 */
public abstract class OnlyEmptyMapJobInfo {
	public abstract void pre(Job job);

	public abstract void post(Job job);

	public abstract void SetMRInfo(Job job);
}
