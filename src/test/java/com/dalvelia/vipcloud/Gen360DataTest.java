/*
 * Seeds media and subject records of the 360 inner data plus fund and organ relation counts, runs
 * the Gen360Data stream, and checks what it writes. Under /Step8 it checks the pair keys and sort
 * counts; under /Step9 it checks the fund and organ records that join a link with a positive
 * count. Helpers read the output through TestEnv.readSeq and decode values with
 * VipcloudUtil.DeserializeObject. The four top folders are deleted after each test.
 */
package com.dalvelia.vipcloud;

import static com.dalvelia.vipcloud.TestEnv.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalvelia.vipcloud.tools.mapreduce.MR.Gen360Data.Gen360RelationStep1.RelationObj;
import com.dalvelia.vipcloud.tools.mapreduce.MR.Gen360Data.Media.GenMedia360Step1.Inner2RelObject;
import com.dalvelia.vipcloud.tools.mapreduce.util.VipcloudUtil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.apache.hadoop.fs.Path;
import org.junit.After;
import org.junit.Test;

public class Gen360DataTest {
	@After
	public void clean() throws Exception {
		TestEnv.delete("/BasicObjectInnerData", "/360RelData", "/Step8", "/Step9");
	}

	/**
	 * Builds a relation value with only its count set, stored under keys such as F1@M1.
	 */
	private static RelationObj count(long count) {
		RelationObj relation = new RelationObj();
		relation.count = count;
		return relation;
	}

	/**
	 * Returns record keys in file order, so the comparisons also check output order.
	 */
	private static List<String> keys(String dir) throws Exception {
		List<String> keys = new ArrayList<String>();
		for (Object[] record : TestEnv.readSeq(dir))
			keys.add((String) record[0]);
		return keys;
	}

	/** key=sortcount of every record in a folder. */
	private static String sortcounts(String dir) throws Exception {
		// A TreeMap sorts the keys, so the string does not depend on record order.
		TreeMap<String, Long> counts = new TreeMap<String, Long>();
		for (Object[] record : TestEnv.readSeq(dir))
			counts.put((String) record[0], VipcloudUtil.DeserializeObject((byte[]) record[1], new Inner2RelObject()).sortcount);
		return counts.toString();
	}

	@Test
	public void relationDataWithCounts() throws Throwable {
		TestEnv.start();
		StringBuilder writers = new StringBuilder();
		// Writers W0 to W39, each with count 1: forty entries, five more than the cap of 35
		// asserted below.
		for (int i = 0; i < 40; i++)
			writers.append("W").append(i).append(",1;");
		TestEnv.writeSeq("/BasicObjectInnerData/360Data/MediaObject/part-m-00000",
				"M1", item("mediaids", "M1,3;M2,4", "funds", "F1,7", "organids", "O2,3", "writerids", writers.toString()));
		TestEnv.writeSeq("/BasicObjectInnerData/360Data/SubjectObject/part-m-00000",
				"S1", item("subjectids", "S1,1;S2,2", "mediaids", "M1,5", "writerids", "W1,2;W2"));
		// F1@M1 has count 9 and M1 lists F1; F1@M2 has count 0; F9@M1 has a count, but M1 lists no
		// F9.
		TestEnv.writeSeq("/360RelData/Fund/part-r-00000", "F1@M1", count(9), "F1@M2", count(0), "F9@M1", count(5));
		// O1@M1 has a count, but M1 lists only O2, so no organ record can match.
		TestEnv.writeSeq("/360RelData/Organ/part-r-00000", "O1@M1", count(4));
		TestEnv.runMain("-jobStreamName", "Gen360Data", "-jarName", "vipcloud.jar", "-dataAnalysisName", "360");

		// the record's own media is not paired with itself
		assertEquals("[M1@M2]", keys("/Step8/360Media/MediaByCouple").toString());
		// at most 35 entries of a list
		assertEquals(35, keys("/Step8/360Media/Writer").size());
		List<Object[]> fundMedia = TestEnv.readSeq("/Step8/360Media/FundMedia");
		assertEquals(2, fundMedia.size());
		// The first link's sortcount is reused below to check the joined Step9 value.
		Inner2RelObject link = VipcloudUtil.DeserializeObject((byte[]) fundMedia.get(0)[1], new Inner2RelObject());
		assertEquals("M1", link.mainid);
		assertEquals("[S1@S2]", keys("/Step8/360Subject/Subject").toString());
		assertEquals("[S1@M1, S2@M1]", keys("/Step8/360Subject/SubjectMedia").toString());
		// an entry without a count has 0, and so has every pair
		assertEquals("{S1@W1=2, S1@W2=0}", sortcounts("/Step8/360Subject/Writer"));
		assertEquals("{S1@M1=0, S2@M1=0}", sortcounts("/Step8/360Subject/SubjectMedia"));
		// no classes in the records: nothing is paired with them
		assertFalse(TestEnv.fs.exists(new Path("/Step8/360Media/MediaClass")));
		assertFalse(TestEnv.fs.exists(new Path("/Step8/360Subject/SubjectClass")));

		// only F1@M1 has both a positive count and a link
		List<Object[]> funds = TestEnv.readSeq("/Step9/360Fund");
		assertEquals(1, funds.size());
		assertEquals("F1@M1", funds.get(0)[0]);
		// The Step9 value is read as one UTF string and two longs: the main id, the relation count
		// 9, and the link's sortcount.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream((byte[]) funds.get(0)[1]));
		assertEquals("M1/9/" + link.sortcount, in.readUTF() + "/" + in.readLong() + "/" + in.readLong());
		// no organ link meets a count
		assertEquals(0, TestEnv.readSeq("/Step9/360Organ").size());
	}
}
