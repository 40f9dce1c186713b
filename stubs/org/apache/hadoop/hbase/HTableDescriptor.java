/*
 * Stand-in for the vendor's HBase (no registry serves it): a file-backed table store under
 * ${hbase.rootdir}/<table>/<family>/, each store file a SequenceFile of ImmutableBytesWritable row ->
 * MapWritable (qualifier -> value). Only the members this project calls.
 */
package org.apache.hadoop.hbase;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.util.Bytes;

public class HTableDescriptor {
	public static final String TABLEINFO_NAME = ".tableinfo";
	private final String name;
	private final List<HColumnDescriptor> families = new ArrayList<HColumnDescriptor>();

	public HTableDescriptor(String name) {
		// No name check; HBase rejects illegal table names.
		this.name = name;
	}

	public void addFamily(HColumnDescriptor family) {
		families.add(family);
	}

	public static Path getTableDir(Path rootdir, byte[] tableName) {
		return new Path(rootdir, Bytes.toString(tableName));
	}

	/** The table folder under hbase.rootdir of conf. */
	public static Path getTableDir(Configuration conf, String tableName) {
		return getTableDir(new Path(conf.get("hbase.rootdir")), Bytes.toBytes(tableName));
	}

	/** Creates the family folders and the descriptor file (families, compression, regions). */
	public void createOn(Configuration conf, int regions, boolean autoSplit) throws IOException {
		Path tableDir = getTableDir(conf, name);
		FileSystem fs = tableDir.getFileSystem(conf);
		if (fs.exists(tableDir))
			throw new IOException("table exists: " + name);
		Properties info = new Properties();
		for (HColumnDescriptor family : families) {
			fs.mkdirs(new Path(tableDir, family.name));
			info.setProperty("family." + family.name, family.compression.name());
		}
		info.setProperty("regions", String.valueOf(regions));
		info.setProperty("autoSplit", String.valueOf(autoSplit));
		OutputStream out = fs.create(new Path(tableDir, TABLEINFO_NAME));
		info.store(out, name);
		out.close();
	}
}
