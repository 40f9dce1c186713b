package com.vipcloud.JobNode;

import com.dalvelia.vipcloud.JobStream;
import com.dalvelia.vipcloud.tools.mapreduce.base.InHbaseTableOutHdfsJobInfo;
import com.dalvelia.vipcloud.tools.mapreduce.base.InHdfsOutHdfsJobInfo;
import com.dalvelia.vipcloud.tools.mapreduce.base.OnlyEmptyMapJobInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.Callable;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.log4j.Logger;

/**
 * 执行工作流:同时最多执行 maxRunJobs 个节点,节点成功后再执行它的子节点。
 * 每个节点成功后保存已完成节点的状态(子类的 writeStatus),下次执行时跳过已完成的节点。
 */
public abstract class JobStreamBaseMgr {
	static final Logger LOG = Logger.getLogger(JobStreamBaseMgr.class);
	public static final int STATUS_RUNNING = 1;
	public static final int STATUS_FAILED = 3;
	public static final int STATUS_SUCCEEDED = 4;

	protected Thread thread = null;
	protected LinkedList<JobNode> waitToRunNodes = new LinkedList<JobNode>();
	protected Set<JobNode> currentRunNodes = ConcurrentHashMap.newKeySet();
	public AtomicInteger jobStreamStatus = new AtomicInteger(0);

	private JobConf baseConf = new JobConf();
	private final Map<JobNode, Job> runningJobs = new ConcurrentHashMap<JobNode, Job>();
	private volatile boolean isStop = false;

	//返回保存的状态,没有时为 null
	public abstract byte[] readStatus();

	//保存状态,null 表示清除
	public abstract void writeStatus(byte[] datas);

	public void initConfig(JobConf jobConf) {
		baseConf = jobConf;
	}

	public void stopJobStream() throws InterruptedException {
		isStop = true;
		for (Job job : runningJobs.values()) {
			try {
				job.killJob();
			} catch (IOException e) {
				LOG.warn("kill job " + job.getJobName() + " failed", e);
			}
		}
		if (thread != null)
			thread.join();
	}

	public boolean startRunJobStream(final String jarPath, final int maxRunJobs, final JobStream jobStream,
			Set<JobNode> nodes) {
		final Set<String> finishedNodes = new HashSet<String>();
		byte[] status = readStatus();
		if (status != null) {
			for (String uuid : new String(status, StandardCharsets.UTF_8).split("\n")) {
				if (!uuid.isEmpty())
					finishedNodes.add(uuid);
			}
		}
		isStop = false;
		waitToRunNodes.clear();
		waitToRunNodes.addAll(nodes);
		currentRunNodes.clear();
		jobStreamStatus.set(STATUS_RUNNING);
		thread = new Thread("JobStream") {
			@Override
			public void run() {
				runNodes(jarPath, maxRunJobs, jobStream.getDataTag(), finishedNodes);
			}
		};
		thread.start();
		return true;
	}

	private void runNodes(final String jarPath, int maxRunJobs, final String dataTag, Set<String> finishedNodes) {
		ExecutorService pool = Executors.newFixedThreadPool(maxRunJobs);
		ExecutorCompletionService<Boolean> completion = new ExecutorCompletionService<Boolean>(pool);
		Map<Future<Boolean>, JobNode> futures = new HashMap<Future<Boolean>, JobNode>();
		boolean isFailed = false;
		try {
			while (true) {
				while (!isFailed && !isStop && currentRunNodes.size() < maxRunJobs && !waitToRunNodes.isEmpty()) {
					final JobNode node = waitToRunNodes.poll();
					if (finishedNodes.contains(node.nodeUUID.toString())) {
						LOG.info("skip finished node " + node.JogName);
						waitToRunNodes.addAll(node.childJobNode);
						continue;
					}
					currentRunNodes.add(node);
					futures.put(completion.submit(new Callable<Boolean>() {
						public Boolean call() throws Exception {
							return runJobNode(node, jarPath, dataTag);
						}
					}), node);
				}
				if (currentRunNodes.isEmpty())
					break;
				Future<Boolean> future = completion.take();
				JobNode node = futures.remove(future);
				currentRunNodes.remove(node);
				boolean isSucc = false;
				try {
					isSucc = future.get();
				} catch (Exception e) {
					LOG.error("job node " + node.JogName + " error", e);
				}
				if (isSucc) {
					LOG.info("job node " + node.JogName + " succeeded");
					finishedNodes.add(node.nodeUUID.toString());
					StringBuilder sb = new StringBuilder();
					for (String uuid : finishedNodes)
						sb.append(uuid).append("\n");
					writeStatus(sb.toString().getBytes(StandardCharsets.UTF_8));
					waitToRunNodes.addAll(node.childJobNode);
				} else {
					LOG.error("job node " + node.JogName + " failed");
					isFailed = true;
				}
			}
		} catch (InterruptedException e) {
			isFailed = true;
		} finally {
			pool.shutdown();
		}
		if (isFailed || isStop) {
			//失败后不再执行的节点
			waitToRunNodes.clear();
			jobStreamStatus.set(STATUS_FAILED);
		} else {
			writeStatus(null);
			jobStreamStatus.set(STATUS_SUCCEEDED);
		}
	}

	private boolean runJobNode(JobNode node, String jarPath, String dataTag) throws Exception {
		Job job = new Job(new JobConf(baseConf));
		job.setJobName("unkonw");
		job.getConfiguration().set("vipcloud.dataTag", dataTag);
		//本地模式下每个节点用自己的本地目录:作业启动时会清空本地目录下共用的 localRunner 目录,同时执行的其他作业的文件会被删掉
		if ("local".equals(job.getConfiguration().get("mapred.job.tracker")))
			job.getConfiguration().set("mapred.local.dir",
					new Path(baseConf.get("mapred.local.dir"), node.nodeUUID.toString()).toString());
		if (new File(jarPath).exists())
			((JobConf) job.getConfiguration()).setJar(jarPath);
		Object jobInfo = Class.forName(node.MRClassPath).newInstance();
		LOG.info("run job node " + node.JogName + "(" + node.MRClassPath + ")");
		if (jobInfo instanceof InHdfsOutHdfsJobInfo) {
			InHdfsOutHdfsJobInfo info = (InHdfsOutHdfsJobInfo) jobInfo;
			job.setInputFormatClass(SequenceFileInputFormat.class);
			job.setOutputFormatClass(SequenceFileOutputFormat.class);
			info.pre(job);
			info.SetMRInfo(job);
			for (String input : info.GetHdfsInputPath().split(","))
				FileInputFormat.addInputPath(job, new Path(input));
			setOutputPath(job, info.GetHdfsOutputPath());
		} else if (jobInfo instanceof InHbaseTableOutHdfsJobInfo) {
			InHbaseTableOutHdfsJobInfo info = (InHbaseTableOutHdfsJobInfo) jobInfo;
			info.pre(job);
			TableMapReduceUtil.initTableMapperJob(info.GetHbaseInputTableName(), info.GetHbaseInputScan(),
					TableMapper.class, null, null, job);
			info.SetMRInfo(job);
			setOutputPath(job, info.GetHdfsOutputPath());
		} else if (jobInfo instanceof OnlyEmptyMapJobInfo) {
			OnlyEmptyMapJobInfo info = (OnlyEmptyMapJobInfo) jobInfo;
			info.pre(job);
			info.SetMRInfo(job);
		} else {
			LOG.error("unknown job type " + node.MRClassPath);
			return false;
		}
		if (!waitForCompletion(node, job))
			return false;
		if (jobInfo instanceof InHdfsOutHdfsJobInfo)
			((InHdfsOutHdfsJobInfo) jobInfo).post(job);
		else if (jobInfo instanceof InHbaseTableOutHdfsJobInfo)
			((InHbaseTableOutHdfsJobInfo) jobInfo).post(job);
		else
			((OnlyEmptyMapJobInfo) jobInfo).post(job);
		return true;
	}

	//输出目录先删除
	private void setOutputPath(Job job, String output) throws IOException {
		Path outputPath = new Path(output);
		FileSystem fs = outputPath.getFileSystem(job.getConfiguration());
		if (fs.exists(outputPath))
			fs.delete(outputPath, true);
		FileOutputFormat.setOutputPath(job, outputPath);
	}

	private boolean waitForCompletion(JobNode node, Job job) throws Exception {
		runningJobs.put(node, job);
		try {
			return !isStop && job.waitForCompletion(true);
		} finally {
			runningJobs.remove(node);
		}
	}
}
