/*
 * Exercises JobStreamRun's command line and the JobStreamRunForBehavior runner. The tests cover
 * usage and listing output, the job graph, the ZooKeeper lock held per dataAnalysisName, how the
 * jar is chosen without -jarName, and resuming a failed stream from its status file. start writes
 * the two reffz settings files shared by all tests, and clean deletes /TL after the class.
 */
package com.dalvelia.vipcloud;

import static com.dalvelia.vipcloud.TestEnv.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvelia.vipcloud.JobStreamRunForBehavior.JobStreamMgrImpl;
import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.Structure;
import com.dalvelia.vipcloud.tools.mapreduce.util.VipcloudUtil;
import com.dalvelia.zookeeper.base.ConfigMgr;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.I0Itec.zkclient.ZkClient;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProgramTest {
	@BeforeClass
	public static void start() throws Exception {
		TestEnv.start();
		// Each line holds a gch code and a journal name, separated by ★.
		TestEnv.writeText("/TL/reffz/setting/NameGch", "G001★中国科学", "G002★计算机学报");
		// Title suffixes that cleaning may cut.
		TestEnv.writeText("/TL/reffz/setting/DelSurfix4Title", "研究", "。");
	}

	@AfterClass
	public static void clean() throws Exception {
		TestEnv.delete("/TL");
	}

	@Test
	public void commandLine() throws Throwable {
		// runMain returns the captured output; with no arguments it is the usage text.
		assertTrue(TestEnv.runMain().contains("usage: JobStreamRun"));
		assertTrue(TestEnv.runMain("-h").contains("-listJobStream"));
		// A stray positional argument is rejected with the usage text.
		assertTrue(TestEnv.runMain("-listJobStream", "stray").contains("usage: JobStreamRun"));
		// Stream names are listed in String order, so upper-case names come before lower-case
		// ones.
		assertEquals("Gen360Data\nGenAreaMedias\nGenOrgDataTables\nToHadfsDistCp\nextractData\nreffz_cnki\nreffz_ref\nreffz_refhdfs\n",
				TestEnv.runMain("-listJobStream"));
		String graph = TestEnv.runMain("-graphJobStream", "-jobStreamName", "reffz_refhdfs,nope");
		// An unknown name prints its header and a fixed message. Each job prints as
		// name:UUID(class), with two dashes added per level below the stream's first job.
		assertTrue(graph, graph.matches("nope:\n无工作\nreffz_refhdfs:\nreffzstep2:[-0-9a-f]{36}\\(\\S+ref_vip_hdfs.reffzstep2\\)\n"
				+ "--reffzstep3:[-0-9a-f]{36}\\(\\S+ref_vip_hdfs.reffzstep3\\)\n"
				+ "----reffzstep4:[-0-9a-f]{36}\\(\\S+ref_vip_hdfs.reffzstep4\\)\n"));
		// With 8 stream headers, the first one has no newline before it, so 7 separators split the
		// output into 8 parts.
		assertEquals(8, TestEnv.runMain("-graphJobStream").split("\n[A-Za-z_0-9]+:\n").length);
		// without mapreduce.properties in the working folder nothing happens
		String userDir = System.getProperty("user.dir");
		// user.dir points at a new empty folder, and finally restores it so later tests see the
		// real one.
		System.setProperty("user.dir", Files.createTempDirectory("empty").toString());
		try {
			assertEquals("", TestEnv.runMain("-listJobStream"));
		} finally {
			System.setProperty("user.dir", userDir);
		}
	}

	@Test
	public void streamSucceedsAndLeavesNoStatus() throws Throwable {
		// One source title S1 in step1 and one reference R1 in step2 share gch, title, writer,
		// year, issue and page, so they should match.
		TestEnv.writeSeq("/TL/reffz/cnki/reffzstep1/part-r-00000", "S1",
				item("flag", "0", "gch5s", "G001", "lngid", "S1", "title_c", "数据挖掘方法研究", "title_e", "", "beginpage", "12",
						"num", "3", "showwriter", "张三李四", "years", "2010", "title_chs", "数据挖掘方法研究"));
		TestEnv.writeSeq("/TL/reffz/cnki/reffzstep2/part-r-00000", "R1",
				item("flag", "1", "gch5s", "G001", "RefID", "R1", "strTitle", "数据挖掘方法研究", "strWriter1", "张三", "YVM", "2010",
						"strNUMBER", "3", "strBEGINPAGE", "12", "strtitle_chs", "", "strtitle_en", ""));
		TestEnv.runMain("-jobStreamName", "reffz_cnki", "-jarName", "vipcloud.jar", "-dataAnalysisName", "cnki-test");
		List<Object[]> out = TestEnv.readSeq("/TL/reffz/cnki/reffzstep3");
		assertEquals(1, out.size());
		assertEquals("R1", out.get(0)[0]);
		Map<String, String> match = VipcloudUtil.DeserializeObject((byte[]) out.get(0)[1], new Structure.NItemData()).data;
		// The match links R1 to S1 with xlvalue 170 and regular 1.
		assertEquals("S1/170/1", match.get("fzlngid") + "/" + match.get("xlvalue") + "/" + match.get("regular"));
		// A successful run leaves no status file behind.
		assertFalse(new File(TestEnv.userDir, "status/Default/reffz_cnki").exists());
		// the lock of this dataAnalysisName is held while the process lives
		assertFalse(JobStreamRunForBehavior.checkOnlyRun("cnki-test"));
		// another process holds its own lock
		ZkClient other = new ZkClient(ConfigMgr.getConfig().get("zk.servers"));
		try {
			// An ephemeral node under another name stands for a lock held by a different process.
			other.createEphemeral("/vipcloud/running/other-test");
			// the shutdown hook's removeZkNode releases this process's lock only
			JobStreamRunForBehavior.removeZkNode();
			assertTrue(other.exists("/vipcloud/running/other-test"));
			assertFalse(JobStreamRunForBehavior.checkOnlyRun("other-test"));
			assertTrue(JobStreamRunForBehavior.checkOnlyRun("cnki-test"));
			JobStreamRunForBehavior.removeZkNode();
		} finally {
			other.close();
		}
		// without -jarName the jar is the class path's first entry, an absolute path here
		File jar = new File(Test.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		String classPath = System.getProperty("java.class.path");
		System.setProperty("java.class.path", jar.getPath() + File.pathSeparator + "lib/other.jar");
		StringWriter jobClientLog = new StringWriter();
		WriterAppender appender = new WriterAppender(new SimpleLayout(), jobClientLog);
		// JobClient's log is captured to prove that a jar was set for the job.
		Logger.getLogger(JobClient.class).addAppender(appender);
		try {
			TestEnv.runMain("-jobStreamName", "reffz_cnki");
		} finally {
			// The class path and the appender are restored even if the run throws.
			System.setProperty("java.class.path", classPath);
			Logger.getLogger(JobClient.class).removeAppender(appender);
		}
		assertFalse(jobClientLog.toString(), jobClientLog.toString().contains("No job jar file set"));
		// and its name is the lock's
		assertFalse(JobStreamRunForBehavior.checkOnlyRun(jar.getName()));
		JobStreamRunForBehavior.removeZkNode();
	}

	@Test
	public void failedStreamResumesAfterFinishedNodes() throws Throwable {
		// two input files: two map tasks in one JVM
		for (String id : new String[] { "S1", "S2" })
			TestEnv.writeSeq("/TL/reffz/refhdfs/reffzstep0/part-r-0000" + id.charAt(1), id,
					item("_keyid", id, "type", "1", "title_c", id.equals("S1") ? "数据挖掘方法研究。" : "系统研究。", "title_e", "",
							"beginpage", "12", "num", "3", "showwriter", "张三;李四", "years", "2010", "gch5", "", "media_c",
							"中国科学", "firstwriter", "张三"));
		// The stream is built with data tag B and run directly, without the command line.
		JobStream jobStream = new JobStreamUserBahavior();
		jobStream.initJobStreamData("B");
		JobConf conf = new JobConf();
		// Every configuration entry is copied into the JobConf the manager uses.
		for (Map.Entry<String, String> entry : ConfigMgr.getConfig().entrySet())
			conf.set(entry.getKey(), entry.getValue());
		File status = new File(TestEnv.userDir, "status/resume/reffz_refhdfs");
		status.getParentFile().mkdirs();
		JobStreamMgrImpl mgr = new JobStreamMgrImpl();
		mgr.initConfig(conf);
		// After a failure, the status file lists the finished nodes' UUIDs, one per line.
		mgr.setSaveStatusFilePath(status.getPath());
		// reffzstep3's reference input is missing: reffzstep2 finishes, reffzstep3 fails
		assertFalse(JobStreamRunForBehavior.RunJobStream(jobStream, mgr, jobStream.getJobStreamData("reffz_refhdfs"), "none.jar"));
		// reffzstep2 is the stream's first node, as the graph above shows.
		String step2 = jobStream.getJobStreamData("reffz_refhdfs").iterator().next().nodeUUID.toString();
		assertEquals(step2 + "\n", new String(Files.readAllBytes(status.toPath()), "UTF-8"));
		// each task cleans with the settings alone: one suffix cut, the journal's gch once per name variant
		Map<String, String> cleaned = new TreeMap<String, String>();
		for (Object[] record : TestEnv.readSeq("/TL/reffz/refhdfs/reffzstep2")) {
			Map<String, String> data = VipcloudUtil.DeserializeObject((byte[]) record[1], new Structure.NItemData()).data;
			cleaned.put((String) record[0], data.get("title_c") + "|" + data.get("gch5s"));
		}
		// Only the final "。" is cut, so "研究" stays in both titles.
		assertEquals("{S1=数据挖掘方法研究|G001 G001 G001, S2=系统研究|G001 G001 G001}", cleaned.toString());

		TestEnv.writeSeq("/TL/reffz/refhdfs/reffzstep1/part-r-00000", "R1",
				item("flag", "1", "gch5s", "G001", "RefID", "R1", "strTitle", "数据挖掘方法研究", "strWriter1", "张三", "YVM", "2010",
						"strNUMBER", "3", "strBEGINPAGE", "12", "strtitle_chs", "", "strtitle_en", ""));
		// reffzstep2 would fail without its input, so the rerun passes only if it skips the finished node
		TestEnv.delete("/TL/reffz/refhdfs/reffzstep0");
		assertTrue(JobStreamRunForBehavior.RunJobStream(jobStream, mgr, jobStream.getJobStreamData("reffz_refhdfs"), "none.jar"));
		// Each reffzstep4 line joins the reference id, the source id, the score as a double and
		// the regular flag with ★.
		assertEquals("[R1★S1★170.0★1]", TestEnv.readText("/TL/reffz/refhdfs/reffzstep4").toString());
		// The status file is deleted once the stream succeeds.
		assertFalse(status.exists());
		// a saved status leaves no file open
		mgr.writeStatus(step2.getBytes("UTF-8"));
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse(fd.getCanonicalPath().equals(status.getCanonicalPath()));
		mgr.writeStatus(null);
	}
}
