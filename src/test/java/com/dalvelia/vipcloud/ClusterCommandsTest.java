/*
 * Drives the command-line entry through TestEnv.runMain and checks how -dataSwitch, -solrRestart
 * and -fixSolrVersion change ZooKeeper nodes. One static ZkClient is shared by every test and
 * helper; it is assigned in start after TestEnv.start, so the environment must be up before any
 * test runs. After all tests, clean removes the /IDX_DATA folder and the whole /solr tree.
 */
package com.dalvelia.vipcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.dalvelia.zookeeper.VipCloudOnlineDataMgr;
import com.dalvelia.zookeeper.ZKUtil;
import com.dalvelia.zookeeper.ProtocolObject.SolrCoreData;
import com.dalvelia.zookeeper.base.ZKMgr;

import java.io.DataOutputStream;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.fs.Path;
import org.apache.zookeeper.data.Stat;
import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClusterCommandsTest {
	/**
	 * Shared client, set once in start and read by all tests and helpers; it is null until start
	 * has run.
	 */
	static ZkClient zk;

	@BeforeClass
	public static void start() throws Exception {
		TestEnv.start();
		zk = ZKMgr.getInstance();
	}

	@AfterClass
	public static void clean() throws Exception {
		TestEnv.delete("/IDX_DATA");
		zk.deleteRecursive("/solr");
	}

	private static String onlineData() {
		// The true flag makes ZkClient return null for a missing node instead of throwing, so null
		// here means "no online tag written".
		byte[] data = zk.readData(VipCloudOnlineDataMgr.onlineDataNode, true);
		return data == null ? null : new String(data);
	}

	private static void waitForOnlineTag(String tag) throws InterruptedException {
		// Polls at most 100 times with a 50 ms sleep, about five seconds, for the manager's cached
		// tag to follow the znode; the assertion after the loop reports the last seen value if it
		// never does.
		for (int i = 0; i < 100 && !tag.equals(VipCloudOnlineDataMgr.getInstance().getCurOnlineDataTag()); i++)
			Thread.sleep(50);
		assertEquals(tag, VipCloudOnlineDataMgr.getInstance().getCurOnlineDataTag());
	}

	@Test
	public void dataSwitch() throws Throwable {
		zk.deleteRecursive(VipCloudOnlineDataMgr.onlineDataNode);
		// A is online while the node does not exist: switching to A changes nothing
		TestEnv.runMain("-dataSwitch", "A");
		assertEquals(null, onlineData());
		try {
			TestEnv.runMain("-dataSwitch", "C");
			fail("only the switch tag B is accepted");
		} catch (AssertionError e) {
			// After the rejected tag C, the online node must still be absent.
			assertEquals(null, onlineData());
		}
		TestEnv.runMain("-dataSwitch", "B", "-hbaseBalancer");
		assertEquals("B", onlineData());
		waitForOnlineTag("B");
		// Once B is online, the switch tag is the other one, A.
		assertEquals("A", VipCloudOnlineDataMgr.getInstance().getSwitchDataTag());
		TestEnv.runMain("-dataSwitch", "A");
		assertEquals("A", onlineData());
		waitForOnlineTag("A");
	}

	@Test
	public void solrRestart() throws Throwable {
		zk.createPersistent("/solr/nodes/n1", true);
		zk.createPersistent("/solr/nodes/n2", true);
		zk.createPersistent("/solr/other/n3", true);
		// Only children of /solr/nodes get a restart child; its value must parse as a Joda
		// DateTime, and /solr/other is left alone.
		TestEnv.runMain("-solrRestart");
		for (String node : new String[] { "n1", "n2" })
			assertNotNull(DateTime.parse(new String((byte[]) zk.readData("/solr/nodes/" + node + "/restart"))));
		assertFalse(zk.exists("/solr/other/n3/restart"));
	}

	private static void writeVersion(String file, String version) throws Exception {
		// writeUTF stores a two-byte length followed by modified UTF-8, so each version file holds
		// exactly one such string.
		DataOutputStream out = TestEnv.fs.create(new Path(file));
		out.writeUTF(version);
		out.close();
	}

	@Test
	public void fixSolrVersion() throws Throwable {
		writeVersion("/IDX_DATA/A_news/shard1/version.txt", "v2");
		writeVersion("/IDX_DATA/A_news/shard2/version.txt", "v7");
		writeVersion("/IDX_DATA/B_news/shard1/version.txt", "v5");
		// The stored lastVerA v1 differs from A_news shard1's v2, while lastVerB v5 equals B_news
		// shard1's v5, so only A needs a write.
		SolrCoreData core = new SolrCoreData();
		core.lastVerA = "v1";
		core.lastVerB = "v5";
		zk.createPersistent("/solr/cores/news_shard1", true);
		zk.writeData("/solr/cores/news_shard1", ZKUtil.SerializeObject(core));
		TestEnv.runMain("-fixSolrVersion", "x", "-jarName", "vipcloud.jar");
		// Stat receives the znode version: createPersistent leaves it at 0 and writeData above
		// makes it 1, so 2 means exactly one write by the command.
		Stat stat = new Stat();
		ZKUtil.DeserializeObject((byte[]) zk.readData("/solr/cores/news_shard1", stat), core);
		assertEquals("v2/v5", core.lastVerA + "/" + core.lastVerB);
		// one write for A; B matched and was left alone
		assertEquals(2, stat.getVersion());
		// a shard with no znode is skipped
		assertFalse(zk.exists("/solr/cores/news_shard2"));
	}
}
