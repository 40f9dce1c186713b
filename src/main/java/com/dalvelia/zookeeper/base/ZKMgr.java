package com.dalvelia.zookeeper.base;

import org.I0Itec.zkclient.ZkClient;
import org.I0Itec.zkclient.serialize.BytesPushThroughSerializer;

/**
 * 每个进程一个 ZkClient,按 ConfigMgr 的 zk.servers 连接,数据按原始字节读写
 */
public class ZKMgr {
	private static ZkClient zkClient = null;

	public static synchronized ZkClient getInstance() {
		if (zkClient == null) {
			String servers = ConfigMgr.getConfig().get("zk.servers");
			String timeout = ConfigMgr.getConfig().get("zk.session.timeout");
			int sessionTimeout = timeout == null ? 30000 : Integer.parseInt(timeout);
			zkClient = new ZkClient(servers, sessionTimeout, sessionTimeout, new BytesPushThroughSerializer());
		}
		return zkClient;
	}
}
