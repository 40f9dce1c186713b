package com.dalvelia.vipcloud;

import com.vipcloud.JobNode.JobNode;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TreeMap;

/**
 * 按名字保存的工作流
 */
public abstract class JobStream {
	protected TreeMap<String, LinkedHashSet<JobNode>> jobStreams = new TreeMap<String, LinkedHashSet<JobNode>>();
	protected String dataTag = "";

	//建立所有工作流
	protected abstract void initJobStreams();

	public void initJobStreamData(String dataTag) {
		this.dataTag = dataTag;
		jobStreams.clear();
		initJobStreams();
	}

	public String getDataTag() {
		return dataTag;
	}

	public Set<String> retAllJobStreamName() {
		return jobStreams.keySet();
	}

	public LinkedHashSet<JobNode> getJobStreamData(String name) {
		return jobStreams.get(name);
	}

	//类名作为节点名
	protected static JobNode newJobNode(Class<?> mrClass) {
		return new JobNode(mrClass.getSimpleName(), mrClass.getName());
	}

	protected void addJobStream(String name, JobNode... nodes) {
		LinkedHashSet<JobNode> jobNodes = new LinkedHashSet<JobNode>();
		for (JobNode node : nodes)
			jobNodes.add(node);
		jobStreams.put(name, jobNodes);
	}
}
