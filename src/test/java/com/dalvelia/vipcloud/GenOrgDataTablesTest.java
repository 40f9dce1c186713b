/*
 * Writes a Gch2MediaID cache file and four title records, runs GenOrgDataTables, and checks the
 * TitleInfo and TitleRefFst records it produces. The checks cover how a title's media id is
 * resolved, its first organ and writer, and how references are numbered. Records are read back
 * through TestEnv.readSeq and decoded with VipcloudUtil; the cache, input and output folders are
 * deleted after each test.
 */
package com.dalvelia.vipcloud;

import static com.dalvelia.vipcloud.TestEnv.item;
import static org.junit.Assert.assertEquals;

import com.dalvelia.vipcloud.tools.mapreduce.MR.GenCacheData.CreateDistributedCacheData.Gch2MediaID;
import com.dalvelia.vipcloud.tools.mapreduce.MR.GenOrgDataTablesMR.TitleInfo;
import com.dalvelia.vipcloud.tools.mapreduce.MR.GenOrgDataTablesMR.TitleRefFst;
import com.dalvelia.vipcloud.tools.mapreduce.util.VipcloudUtil;

import java.util.TreeMap;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;
import org.junit.After;
import org.junit.Test;

public class GenOrgDataTablesTest {
	@After
	public void clean() throws Exception {
		TestEnv.delete("/CacheData", "/BasicInfo", "/Step0");
	}

	/**
	 * Appends one cache entry that maps a lookup key to a media id.
	 */
	private static void writeGch(SequenceFile.Writer writer, String key, long mediaid) throws Exception {
		Gch2MediaID value = new Gch2MediaID();
		value.mediaid = mediaid;
		writer.append(new Text(key), value);
	}

	@Test
	public void titleTablesWithGchCache() throws Throwable {
		TestEnv.start();
		SequenceFile.Writer writer = SequenceFile.createWriter(TestEnv.fs, TestEnv.fs.getConf(),
				new Path("/CacheData/Gch2MediaID/part-r-00000"), Text.class, Gch2MediaID.class);
		// The two kinds of lookup key: a gch code, and a journal name joined with its year.
		writeGch(writer, "GCH01", 501);
		writeGch(writer, "学报A2010", 503);
		writer.close();
		// T1 resolves its gch to 501; T2's own mediaid 777 is expected over its gch; T3's unknown
		// gch gives no media; T4 has no gch and resolves media_c plus years, "学报A2010", to 503.
		TestEnv.writeSeq("/BasicInfo/TitleBasicInfo/part-m-00000",
				"T1", item("language", "1", "type", "1", "gch", "GCH01", "media_c", "学报A", "years", "2010",
						"showorgan", "[12]Org;Other", "showwriter", "Li[5];Wang[6]", "referids", "12;0;;34"),
				"T2", item("language", "1", "type", "1", "gch", "GCH01", "mediaid", "777", "media_c", "学报B"),
				"T3", item("language", "1", "type", "1", "gch", "NOPE", "media_c", "学报C"),
				"T4", item("language", "1", "type", "3", "media_c", "学报A", "years", "2010"));
		TestEnv.runMain("-jobStreamName", "GenOrgDataTables", "-jarName", "vipcloud.jar", "-dataAnalysisName", "titles");

		TreeMap<String, TitleInfo> titles = new TreeMap<String, TitleInfo>();
		for (Object[] record : TestEnv.readSeq("/Step0/titleinfo/TitleInfo"))
			titles.put((String) record[0], VipcloudUtil.DeserializeObject((byte[]) record[1], new TitleInfo()));
		assertEquals("[T1, T2, T3, T4]", titles.keySet().toString());
		TitleInfo t1 = titles.get("T1");
		assertEquals("501:学报A", t1.medias.get(0).item1 + ":" + t1.medias.get(0).item2);
		// The first organ is taken from "[12]Org;Other" without its bracketed code, and the first
		// writer from "Li[5];Wang[6]" without its code.
		assertEquals("Org/Li", t1.firstorgan + "/" + t1.firstwriter);
		assertEquals("777", titles.get("T2").medias.get(0).item1);
		assertEquals(0, titles.get("T3").medias.size());
		assertEquals("503", titles.get("T4").medias.get(0).item1);

		StringBuilder refs = new StringBuilder();
		for (Object[] record : TestEnv.readSeq("/Step0/titleinfo/TitleRefFst")) {
			TitleRefFst ref = VipcloudUtil.DeserializeObject((byte[]) record[1], new TitleRefFst());
			refs.append(record[0]).append(":").append(ref.RefID).append("#").append(ref.SortNO).append(" ");
		}
		// Of referids "12;0;;34", the 0 and the empty entry are dropped, and SortNO counts only
		// kept references, so 34 gets 2, not 4.
		assertEquals("T1:12#1 T1:34#2 ", refs.toString());
	}
}
