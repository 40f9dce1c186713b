package com.vipcloud.JobNode;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.UUID;

/**
 * 工作流的节点:一个MR作业类,子节点在它成功后执行
 */
public class JobNode {
	public String JogName;
	public String MRClassPath;
	//由 JogName+MRClassPath 生成,下次执行时保存的状态仍能对应
	public UUID nodeUUID;
	public LinkedHashSet<JobNode> childJobNode = new LinkedHashSet<JobNode>();

	public JobNode(String jogName, String mrClassPath) {
		JogName = jogName;
		MRClassPath = mrClassPath;
		nodeUUID = UUID.nameUUIDFromBytes((jogName + mrClassPath).getBytes(StandardCharsets.UTF_8));
	}
}
