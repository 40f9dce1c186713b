package com.dalvelia.vipcloud.tools.mapreduce.base;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.mapreduce.Job;

/**
 * 输入为HBase表、输出在HDFS上的MR作业
 */
public interface InHbaseTableOutHdfsJobInfo {
	public void pre(Job job);

	public void post(Job job);

	public String GetHbaseInputTableName();

	public Scan GetHbaseInputScan();

	public String GetHdfsOutputPath();

	public void SetMRInfo(Job job);
}
