/*
 * Writes HBase-style rows to a sequence file, then runs ToHadfsDistCp and checks the table folder
 * it builds under hbase.rootdir. It then runs GenAreaMedias on the same tag and checks the
 * area-to-media records. The table field carries the table name from the test to clean, which
 * deletes that folder along with the input and output folders.
 */
package com.dalvelia.vipcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalvelia.vipcloud.tools.mapreduce.MR.GenBasicObject.Area.GenAreaWriters.Areaobject;
import com.dalvelia.vipcloud.tools.mapreduce.util.VipcloudUtil;
import com.dalvelia.zookeeper.VipCloudOnlineDataMgr;
import com.dalvelia.zookeeper.base.ConfigMgr;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.SequenceFile;
import org.junit.After;
import org.junit.Test;

public class HBaseStreamsTest {
	/**
	 * Set by the test before the first stream runs, so that clean can delete the table's folder.
	 */
	String table;

	@After
	public void clean() throws Exception {
		TestEnv.delete("/HBaseData", "/HBaseLoad", "/BasicObject", ConfigMgr.getConfig().get("hbase.rootdir") + "/" + table);
	}

	/**
	 * qualifierValues alternates qualifier and value; an odd count throws at the i + 1 index.
	 */
	private static void row(SequenceFile.Writer writer, String row, String... qualifierValues) throws Exception {
		MapWritable cells = new MapWritable();
		for (int i = 0; i < qualifierValues.length; i += 2)
			cells.put(new ImmutableBytesWritable(Bytes.toBytes(qualifierValues[i])),
					new ImmutableBytesWritable(Bytes.toBytes(qualifierValues[i + 1])));
		writer.append(new ImmutableBytesWritable(Bytes.toBytes(row)), cells);
	}

	@Test
	public void loadTableThenReadAreas() throws Throwable {
		TestEnv.start();
		SequenceFile.Writer writer = SequenceFile.createWriter(TestEnv.fs, TestEnv.fs.getConf(),
				new Path("/HBaseData/media/main/part-00000"), ImmutableBytesWritable.class, MapWritable.class);
		// Area list "12;1203;0" is expected to yield areas 12 and 1203 but not 0; libid is empty.
		row(writer, "r1", "_keyid", "K1", "media", "期刊甲", "areaidlevel", "12;1203;0", "libid", "");
		// LIB2 belongs to another library, so this row must not appear in the areas.
		row(writer, "r2", "_keyid", "K2", "media", "期刊乙", "areaidlevel", "31", "libid", "LIB2");
		// Library VIP but an empty area list, so this row gives no area.
		row(writer, "r3", "_keyid", "K3", "media", "期刊丙", "areaidlevel", "", "libid", "VIP");
		writer.close();
		// without -dataTag the jobs see the switch tag
		String tag = VipCloudOnlineDataMgr.getInstance().getSwitchDataTag();
		table = "media_" + tag;
		TestEnv.runMain("-jobStreamName", "ToHadfsDistCp", "-jarName", "vipcloud.jar", "-dataAnalysisName", "distcp");

		File tableDir = new File(ConfigMgr.getConfig().get("hbase.rootdir"), table);
		Properties info = new Properties();
		// .tableinfo is read as a Java properties file; try-with-resources closes the stream.
		try (FileInputStream in = new FileInputStream(new File(tableDir, ".tableinfo"))) {
			info.load(in);
		}
		assertEquals("LZO/4", info.getProperty("family.main") + "/" + info.getProperty("regions"));
		// Names starting with a dot, such as checksum files, are ignored; exactly one store file
		// is expected in the main family.
		assertEquals(1, tableDir.toPath().resolve("main").toFile().list((dir, name) -> !name.startsWith(".")).length);
		// The distcp log folder must be gone after the load.
		assertFalse(TestEnv.fs.exists(new Path("/HBaseLoad/media/_distcp_logs_" + table)));

		TestEnv.runMain("-jobStreamName", "GenAreaMedias", "-jarName", "vipcloud.jar", "-dataAnalysisName", "areas",
				"-dataTag", tag);
		TreeMap<String, String> areas = new TreeMap<String, String>();
		for (Object[] record : TestEnv.readSeq("/BasicObject/AreaMedias/mediacache")) {
			Areaobject area = VipcloudUtil.DeserializeObject((byte[]) record[1], new Areaobject());
			areas.put((String) record[0], area.name + "/" + area.objectid);
		}
		// the row of another library is left out
		assertEquals("{12=期刊甲/K1, 1203=期刊甲/K1}", areas.toString());
	}
}
