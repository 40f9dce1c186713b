package com.dalvelia.vipcloud.tools.mapreduce.base;

import org.apache.hadoop.mapreduce.Job;

/**
 * 输入输出都在HDFS上的MR作业
 */
public interface InHdfsOutHdfsJobInfo {
	public void pre(Job job);

	public void post(Job job);

	//多个输入路径用","分隔
	public String GetHdfsInputPath();

	public String GetHdfsOutputPath();

	public void SetMRInfo(Job job);
}
