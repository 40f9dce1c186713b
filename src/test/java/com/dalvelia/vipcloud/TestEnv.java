/*
 * Sets up a shared environment for the job tests and gives them file helpers. start() brings up
 * one in-process ZooKeeper on a free local port, copies mapreduce.properties from the working
 * directory into a fresh temporary folder with zk.servers pointing at that server, makes that
 * folder user.dir, loads every property into ConfigMgr, and opens the local Hadoop FileSystem. The
 * file helpers use that FileSystem, so start() must run before them; fs is null until then.
 * runMain calls the program's main with its output captured, while runStream builds the stream
 * manager itself so a failure comes back as false.
 */
package com.dalvelia.vipcloud;

import com.dalvelia.vipcloud.JobStreamRunForBehavior.JobStreamMgrImpl;
import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.Structure;
import com.dalvelia.vipcloud.tools.mapreduce.util.VipcloudUtil;
import com.dalvelia.zookeeper.base.ConfigMgr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.zookeeper.server.NIOServerCnxnFactory;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;

/**
 * One in-process ZooKeeper for the test JVM, a user.dir holding the repository's mapreduce.properties
 * pointed at it, and file helpers for the jobs' absolute folders.
 */
public class TestEnv {
	/**
	 * Null until start() has run; a non-null value is what makes later start() calls return at
	 * once.
	 */
	public static File userDir;
	public static FileSystem fs;

	public static synchronized void start() throws Exception {
		// Every later call returns here, so one ZooKeeper serves every test in the JVM.
		if (userDir != null)
			return;
		File zkDir = Files.createTempDirectory("vipcloud-zk").toFile();
		int port;
		// Binding port 0 asks the OS for a free port; the socket is closed so ZooKeeper can bind
		// the same port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		ServerCnxnFactory factory = NIOServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 100);
		// The same temporary folder holds both snapshots and logs; the tick time is 2000 ms.
		factory.startup(new ZooKeeperServer(zkDir, zkDir, 2000));
		Properties prop = new Properties();
		// The relative path resolves against the process working directory, so the run must start
		// where mapreduce.properties lives, or this throws.
		prop.load(new InputStreamReader(new FileInputStream("mapreduce.properties"), StandardCharsets.UTF_8));
		prop.setProperty("zk.servers", "127.0.0.1:" + port);
		userDir = Files.createTempDirectory("vipcloud-run").toFile();
		try (FileOutputStream out = new FileOutputStream(new File(userDir, "mapreduce.properties"))) {
			prop.store(out, null);
		}
		System.setProperty("user.dir", userDir.getAbsolutePath());
		for (String key : prop.stringPropertyNames())
			ConfigMgr.getConfig().put(key, prop.getProperty(key));
		// The local FileSystem means paths such as /TL are ordinary folders on the local disk.
		fs = FileSystem.getLocal(new Configuration());
	}

	/** Runs the program's main and returns what it printed. */
	public static String runMain(String... args) throws Throwable {
		PrintStream old = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true, "UTF-8"));
		try {
			JobStreamRunForBehavior.main(args);
		} finally {
			// System.out is restored even when main throws, so later output is not swallowed.
			System.setOut(old);
		}
		return bytes.toString("UTF-8");
	}

	/**
	 * Runs a stream as main does, through RunJobStream, but returns false where main would exit; with
	 * firstNodeDone its status file already holds the stream's first node.
	 */
	public static boolean runStream(String name, boolean firstNodeDone) throws Throwable {
		JobStream jobStream = new JobStreamUserBahavior();
		jobStream.initJobStreamData("B");
		JobConf conf = new JobConf();
		// Copies every ConfigMgr entry, so the manager sees the same settings start() loaded.
		for (Map.Entry<String, String> entry : ConfigMgr.getConfig().entrySet())
			conf.set(entry.getKey(), entry.getValue());
		JobStreamMgrImpl mgr = new JobStreamMgrImpl();
		mgr.initConfig(conf);
		// One status file per stream name under userDir/status/test.
		File status = new File(userDir, "status/test/" + name);
		status.getParentFile().mkdirs();
		mgr.setSaveStatusFilePath(status.getPath());
		// With firstNodeDone, writes the UUID of the first node of the stream's data as UTF-8
		// bytes; otherwise writes null.
		mgr.writeStatus(firstNodeDone ? jobStream.getJobStreamData(name).iterator().next().nodeUUID.toString().getBytes("UTF-8") : null);
		return JobStreamRunForBehavior.RunJobStream(jobStream, mgr, jobStream.getJobStreamData(name), "none.jar");
	}

	/** A field map record from "field", "value" pairs. */
	public static Structure.NItemData item(String... fieldValues) {
		Structure.NItemData item = new Structure.NItemData();
		// An odd number of arguments throws ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < fieldValues.length; i += 2)
			item.data.put(fieldValues[i], fieldValues[i + 1]);
		return item;
	}

	public static void delete(String... paths) throws Exception {
		for (String path : paths)
			fs.delete(new Path(path), true);
	}

	/** A SequenceFile of Text -> BytesWritable holding the serialized records, keys and records alternating. */
	public static void writeSeq(String file, Object... keyRecords) throws Exception {
		SequenceFile.Writer writer = SequenceFile.createWriter(fs, fs.getConf(), new Path(file), Text.class,
				BytesWritable.class);
		// Keys must be Strings and records Writables, or the casts throw ClassCastException.
		for (int i = 0; i < keyRecords.length; i += 2)
			writer.append(new Text((String) keyRecords[i]),
					new BytesWritable(VipcloudUtil.SerializeObject((Writable) keyRecords[i + 1])));
		writer.close();
	}

	/** Every (key, value bytes) of the part files in a folder. */
	public static List<Object[]> readSeq(String dir) throws Exception {
		List<Object[]> records = new ArrayList<Object[]>();
		for (FileStatus file : fs.listStatus(new Path(dir))) {
			// Only files named part* are read, so marker files such as _SUCCESS are skipped.
			if (!file.getPath().getName().startsWith("part"))
				continue;
			SequenceFile.Reader reader = new SequenceFile.Reader(fs, file.getPath(), fs.getConf());
			Text key = new Text();
			BytesWritable value = new BytesWritable();
			while (reader.next(key, value))
				records.add(new Object[] { key.toString(), Arrays.copyOf(value.getBytes(), value.getLength()) });
			reader.close();
		}
		return records;
	}

	public static void writeText(String file, String... lines) throws Exception {
		try (java.io.OutputStream out = fs.create(new Path(file))) {
			// Lines are joined with \n and end with one more; with no lines the file holds a
			// single newline.
			out.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The lines of every part file in a folder. */
	public static List<String> readText(String dir) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (FileStatus file : fs.listStatus(new Path(dir)))
			if (file.getPath().getName().startsWith("part"))
				lines.addAll(Files.readAllLines(new File(file.getPath().toUri().getPath()).toPath()));
		return lines;
	}
}
