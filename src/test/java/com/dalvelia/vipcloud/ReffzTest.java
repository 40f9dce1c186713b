/*
 * Tests reference matching end to end and the string helpers it uses. The first test writes source
 * records and reference records as SequenceFiles into the reffzstep1 and reffzstep2 folders, runs
 * main for the reffz_ref stream, and checks the ★-separated lines left in reffzstep4. The second
 * test expects a run of reffz_refhdfs to fail when the setting folder is empty. The last test
 * checks similarity and cleaning functions directly.
 */
package com.dalvelia.vipcloud;

import static com.dalvelia.vipcloud.TestEnv.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.EditDistance;
import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.EditDistance_std;
import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.FliterString;
import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.Structure;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class ReffzTest {
	@After
	public void clean() throws Exception {
		// The jobs write under the absolute /TL folder, so it is removed after each test to keep
		// one test's files out of the next.
		TestEnv.delete("/TL");
	}

	/**
	 * Source records carry flag "0" and a single gch5s code; reference records below carry flag
	 * "1" and two codes, one of them shared with the sources.
	 */
	private static Structure.NItemData source(String id, String title, String page, String num, String writers, String years) {
		return item("flag", "0", "gch5s", "G001", "_keyid", id, "title_c", title, "title_e", "", "beginpage", page, "num", num,
				"showwriter", writers, "years", years, "title_chs", title);
	}

	private static Structure.NItemData reference(String id, String title, String writer, String years, String num, String page) {
		return item("flag", "1", "gch5s", "G001 G404", "RefID", id, "strTitle", title, "strWriter1", writer, "YVM", years,
				"strNUMBER", num, "strBEGINPAGE", page, "strtitle_chs", "", "strtitle_en", "");
	}

	@Test
	public void referencesMatchedByRules() throws Throwable {
		TestEnv.start();
		TestEnv.writeText("/TL/reffz/setting/NameGch", "G001★中国科学", "G002★计算机学报");
		TestEnv.writeSeq("/TL/reffz/ref/reffzstep1/part-r-00000",
				"S1", source("S1", "数据挖掘方法研究", "12", "3", "张三李四", "2010"),
				"S2", source("S2", "深度学习图像识别综述", "45", "6", "王五", "2015"),
				"S3", source("S3", "量子计算", "7", "2", "赵六", "2018"));
		TestEnv.writeSeq("/TL/reffz/ref/reffzstep2/part-r-00000",
				// same title, year, author and issue
				"R1", reference("R1", "数据挖掘方法研究", "张三", "2010", "3", "12"),
				// similar title in the same year
				"R2", reference("R2", "深度学习图像识别研究综述", "王五", "2015", "6", "45"),
				// no title: year, author, issue and first page
				"R3", reference("R3", "", "赵六", "2018", "2", "7"),
				// title and issue, but another year
				"R4", reference("R4", "深度学习图像识别综述", "王五", "2016", "6", "45"),
				"R5", reference("R5", "完全无关的标题内容", "某人", "1999", "9", "99"));
		TestEnv.runMain("-jobStreamName", "reffz_ref", "-jarName", "vipcloud.jar", "-dataAnalysisName", "reffz");
		// The output is read as text from every part file; sorting makes the order independent of
		// how lines were split across part files.
		List<String> lines = TestEnv.readText("/TL/reffz/ref/reffzstep4");
		Collections.sort(lines);
		// Only R5, which shares no title, year or numbers with any source, gets no line, so four
		// lines are expected.
		assertEquals(4, lines.size());
		assertEquals("R1★S1★170.0★1", lines.get(0));
		// R2's score has a fractional part from title similarity, so it is checked by pattern
		// rather than by exact text.
		assertTrue(lines.get(1), lines.get(1).matches("R2★S2★155\\.90\\d*★2"));
		assertEquals("R3★S3★120.0★3", lines.get(2));
		assertEquals("R4★S2★155.0★4", lines.get(3));
	}

	@Test
	public void emptySettingFolderFailsTheMatching() throws Throwable {
		TestEnv.start();
		new File("/TL/reffz/setting").mkdirs();
		TestEnv.writeSeq("/TL/reffz/refhdfs/reffzstep1/part-r-00000", "R1", reference("R1", "量子计算", "赵六", "2018", "2", "7"));
		TestEnv.writeSeq("/TL/reffz/refhdfs/reffzstep2/part-r-00000", "S1", source("S1", "量子计算", "7", "2", "赵六", "2018"));
		// reffzstep2 done: the stream starts at reffzstep3, which has no gch file
		assertFalse(TestEnv.runStream("reffz_refhdfs", true));
	}

	@Test
	public void similarityAndCleaning() {
		assertEquals(1.0, EditDistance_std.similarity("量子", "量子"), 0);
		// kitten to sitting needs 3 edits and the longer string has 7 characters, so the
		// similarity is 1 - 3/7, about 0.571.
		assertEquals(1 - 3.0 / 7, EditDistance_std.similarity("kitten", "sitting"), 1e-9);
		// insert/delete only: one substitution costs two
		assertEquals(0.75, EditDistance.similarity("abcd", "abxd"), 1e-9);
		assertEquals(0.0, EditDistance.similarity("ab", "cd"), 0);
		assertEquals("ab张c1", FliterString.remove_1("a-b 张 c1！"));
		assertEquals("张三李四", FliterString.remove_3("张三[1]李四【注】"));
		assertEquals("学报", FliterString.remove_4("学报(自然版)（中文）"));
		assertEquals("张三", FliterString.remove_5("Li张三12；"));
		assertEquals("graphneural2", FliterString.remove_6("Graph-Neural 2张"));
	}
}
