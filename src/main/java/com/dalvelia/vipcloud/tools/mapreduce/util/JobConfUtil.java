package com.dalvelia.vipcloud.tools.mapreduce.util;

import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;

/**
 * 作业配置的常用设置
 */
public class JobConfUtil {
	//一个 reduce 任务使用的内存(MB)
	public static void setTaskPerReduceMemory(Job job, int mb) {
		job.getConfiguration().setLong("mapred.job.reduce.memory.mb", mb);
		job.getConfiguration().set("mapred.reduce.child.java.opts", "-Xmx" + mb + "m");
	}

	//一个 JVM 连续执行的任务数,-1 为不限
	public static void setTaskShareMapJVM(Job job, int n) {
		((JobConf) job.getConfiguration()).setNumTasksToExecutePerJvm(n);
	}
}
