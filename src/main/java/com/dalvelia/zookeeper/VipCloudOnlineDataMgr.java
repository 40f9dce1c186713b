package com.dalvelia.zookeeper;

import com.dalvelia.zookeeper.base.ZKMgr;

import java.nio.charset.StandardCharsets;

import org.I0Itec.zkclient.IZkDataListener;
import org.apache.log4j.Logger;

/**
 * 在线数据标志(A 或 B),存放在 /vipcloud/onlinedata 节点,节点不存在时为 A
 */
public class VipCloudOnlineDataMgr {
	static final Logger LOG = Logger.getLogger(VipCloudOnlineDataMgr.class);
	public static final String onlineDataNode = "/vipcloud/onlinedata";
	private static final VipCloudOnlineDataMgr instance = new VipCloudOnlineDataMgr();
	private volatile String curOnlineDataTag = "A";

	public static VipCloudOnlineDataMgr getInstance() {
		return instance;
	}

	private void setTag(Object data) {
		curOnlineDataTag = data == null ? "A" : new String((byte[]) data, StandardCharsets.UTF_8);
		LOG.info("online data tag is " + curOnlineDataTag);
	}

	//订阅节点变化,保持标志为最新
	public void startWatch() {
		ZKMgr.getInstance().subscribeDataChanges(onlineDataNode, new IZkDataListener() {
			public void handleDataChange(String dataPath, Object data) {
				setTag(data);
			}

			public void handleDataDeleted(String dataPath) {
				setTag(null);
			}
		});
		setTag(ZKMgr.getInstance().readData(onlineDataNode, true));
	}

	public String getCurOnlineDataTag() {
		return curOnlineDataTag;
	}

	//A 与 B 中的另一个
	public String getSwitchDataTag() {
		return "A".equals(curOnlineDataTag) ? "B" : "A";
	}
}
