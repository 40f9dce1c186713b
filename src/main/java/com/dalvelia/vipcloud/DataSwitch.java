package com.dalvelia.vipcloud;

import com.dalvelia.zookeeper.VipCloudOnlineDataMgr;
import com.dalvelia.zookeeper.base.ConfigMgr;
import com.dalvelia.zookeeper.base.ZKMgr;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.log4j.Logger;
import org.joda.time.DateTime;

/**
 * 切换在线数据标志、通知 solr 节点重启、HBase 本地化率平衡
 */
public class DataSwitch {
	static final Logger LOG = Logger.getLogger(DataSwitch.class);

	public void startDataSwitch(String from, String to, DateTime time) {
		ZkClient zk = ZKMgr.getInstance();
		String path = VipCloudOnlineDataMgr.onlineDataNode;
		if (!zk.exists(path))
			zk.createPersistent(path, true);
		zk.writeData(path, to.getBytes(StandardCharsets.UTF_8));
		LOG.info("online data switched from " + from + " to " + to + " at " + time);
	}

	//向 /<solr.zk.root>/nodes 下每个 solr 节点的 restart 写入重启时间
	public void restartAllNodes(DateTime time) {
		ZkClient zk = ZKMgr.getInstance();
		String nodesPath = "/" + ConfigMgr.getConfig().get("solr.zk.root") + "/nodes";
		if (!zk.exists(nodesPath)) {
			LOG.warn("no solr node registered under " + nodesPath);
			return;
		}
		byte[] data = time.toString().getBytes(StandardCharsets.UTF_8);
		for (String node : zk.getChildren(nodesPath)) {
			String restartPath = nodesPath + "/" + node + "/restart";
			if (!zk.exists(restartPath))
				zk.createPersistent(restartPath);
			zk.writeData(restartPath, data);
			LOG.info("solr node " + node + " restart at " + time);
		}
	}

	public void hbaseBalancer() throws IOException {
		Configuration conf = HBaseConfiguration.create();
		for (Map.Entry<String, String> entry : ConfigMgr.getConfig().entrySet())
			conf.set(entry.getKey(), entry.getValue());
		boolean isRun = new HBaseAdmin(conf).balancer();
		LOG.info("hbase balancer run: " + isRun);
	}
}
