package com.dalvelia.zookeeper;

import com.dalvelia.vipcloud.tools.mapreduce.util.VipcloudUtil;

import java.io.IOException;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.io.Writable;

/**
 * ZooKeeper 节点的常用操作
 */
public class ZKUtil {
	public static boolean checkExists(ZkClient zk, String path) {
		return zk.exists(path);
	}

	//创建缺少的父节点(持久)
	public static void ensureParentExists(ZkClient zk, String path) {
		int pos = path.lastIndexOf('/');
		if (pos > 0)
			zk.createPersistent(path.substring(0, pos), true);
	}

	//连同子节点一起删除
	public static void deleteZNode(ZkClient zk, String path) {
		zk.deleteRecursive(path);
	}

	public static void writeZNode(ZkClient zk, String path, byte[] data, int version) {
		zk.writeData(path, data, version);
	}

	public static byte[] SerializeObject(Writable obj) throws IOException {
		return VipcloudUtil.SerializeObject(obj);
	}

	public static void DeserializeObject(byte[] data, Writable obj) throws IOException {
		VipcloudUtil.DeserializeObject(data, obj);
	}
}
