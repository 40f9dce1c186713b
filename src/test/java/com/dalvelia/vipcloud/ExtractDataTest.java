/*
 * Runs the extractData job stream over one sequence file of items, then reads back the SQLite
 * database it writes for each of four names, using sqlite4java. The field files under
 * /TL/extractdata/setting/fields give the columns of each table. The first test expects each
 * record to land in the database chosen by its language and type: 2/3 in why, 1/2 in zbs, 1/3 in
 * zhy, 1/1 in zk. The second test expects any bad field file to fail the whole stream. Tests are
 * skipped when the native library is absent, and /TL is deleted after each one.
 */
package com.dalvelia.vipcloud;

import static com.dalvelia.vipcloud.TestEnv.item;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assume;
import org.junit.Test;

public class ExtractDataTest {
	@After
	public void clean() throws Exception {
		TestEnv.delete("/TL");
	}

	/**
	 * Opens a name's step2 database with create disabled, so a missing file fails instead of being
	 * created. It renders each row as column=value pairs joined by commas, orders rows by title,
	 * and returns the list's toString form, such as "[title=K4,media=M, title=K5,media=]".
	 */
	private static String rows(String name) throws Exception {
		SQLiteConnection db = new SQLiteConnection(new File("/TL/extractdata/step2_" + name + "/modify_title_info.db3"));
		db.open(false);
		SQLiteStatement st = db.prepare("select * from modify_title_info order by title");
		List<String> rows = new ArrayList<String>();
		while (st.step()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < st.columnCount(); i++)
				row.append(st.getColumnName(i)).append("=").append(st.columnString(i)).append(i + 1 < st.columnCount() ? "," : "");
			rows.add(row.toString());
		}
		// The statement is disposed before the connection that owns it.
		st.dispose();
		db.dispose();
		return rows.toString();
	}

	@Test
	public void sqliteExtractsByLanguageAndType() throws Throwable {
		TestEnv.start();
		// Assume skips the test rather than failing it when the x86_64 native library is not
		// installed.
		Assume.assumeTrue("sqlite4java's native library exists for x86_64 only; install.sh puts it in /usr/lib64/",
				new File("/usr/lib64/libsqlite4java-linux-amd64.so").exists());
		TestEnv.writeText("/TL/extractdata/setting/fields/why_fields", "title", "writer");
		TestEnv.writeText("/TL/extractdata/setting/fields/zbs_fields", "title");
		TestEnv.writeText("/TL/extractdata/setting/fields/zhy_fields", "title", "years");
		TestEnv.writeText("/TL/extractdata/setting/fields/zk_fields", "title", "media");
		TestEnv.writeSeq("/TL/extractdata/step1/part-m-00000",
				"K1", item("language", "2", "type", "3", "title", "W1", "writer", "A"),
				"K2", item("language", "1", "type", "2", "title", "B1", "writer", "B"),
				"K3", item("language", "1", "type", "3", "title", "H1", "years", "2001"),
				"K4", item("language", "1", "type", "1", "title", "K4", "media", "M"),
				"K5", item("language", "1", "type", "1", "title", "K5"));
		// sqlite4java reads this property to find its native library, so it must be set before the
		// stream runs.
		System.setProperty("sqlite4java.library.path", "/usr/lib64/");
		TestEnv.runMain("-jobStreamName", "extractData", "-jarName", "vipcloud.jar", "-dataAnalysisName", "extract");
		assertEquals("[title=W1,writer=A]", rows("why"));
		assertEquals("[title=B1]", rows("zbs"));
		assertEquals("[title=H1,years=2001]", rows("zhy"));
		// K5 has no media, yet its cell reads as an empty string; a SQL NULL would have printed as
		// "null" through columnString and append.
		assertEquals("[title=K4,media=M, title=K5,media=]", rows("zk"));
	}

	@Test
	public void tableOrInsertFailureFailsTheJob() throws Throwable {
		TestEnv.start();
		Assume.assumeTrue(new File("/usr/lib64/libsqlite4java-linux-amd64.so").exists());
		TestEnv.writeSeq("/TL/extractdata/step1/part-m-00000",
				"K1", item("language", "2", "type", "3", "title", "W1"),
				"K2", item("language", "1", "type", "2", "title", "B1"),
				"K3", item("language", "1", "type", "3", "title", "H1"),
				"K4", item("language", "1", "type", "1", "title", "K4"));
		System.setProperty("sqlite4java.library.path", "/usr/lib64/");
		// no field: no table; "a b" is column a of type "b text", which no insert can name
		String[][] fieldFiles = { { "", "title\na b", "", "title\na b" }, { "title\na b", "", "title\na b", "" } };
		String[] names = { "why", "zbs", "zhy", "zk" };
		for (String[] fields : fieldFiles) {
			for (int i = 0; i < names.length; i++)
				TestEnv.writeText("/TL/extractdata/setting/fields/" + names[i] + "_fields", fields[i]);
			// Each pass must report failure, and no name may keep a database, not even one whose
			// own field file was valid.
			assertFalse(TestEnv.runStream("extractData", false));
			for (String name : names)
				assertFalse(name, new File("/TL/extractdata/step2_" + name + "/modify_title_info.db3").exists());
		}
	}
}
