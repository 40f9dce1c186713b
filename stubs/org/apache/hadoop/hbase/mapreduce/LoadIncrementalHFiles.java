/*
 * Stand-in for the vendor's HBase (no registry serves it): a file-backed table store under
 * ${hbase.rootdir}/<table>/<family>/, each store file a SequenceFile of ImmutableBytesWritable row ->
 * MapWritable (qualifier -> value). Only the members this project calls.
 */
package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;
import java.util.UUID;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.util.Bytes;

public class LoadIncrementalHFiles {
	private final Configuration conf;

	public LoadIncrementalHFiles(Configuration conf) {
		this.conf = conf;
	}

	/** Moves each dir/<family>/ store file into the table; folders starting with "_" are skipped. */
	public void doBulkLoad(Path dir, HTable table) throws IOException {
		Path tableDir = HTableDescriptor.getTableDir(table.getConfiguration(), Bytes.toString(table.getTableName()));
		FileSystem fs = dir.getFileSystem(conf);
		FileSystem tableFs = tableDir.getFileSystem(table.getConfiguration());
		for (FileStatus family : fs.listStatus(dir)) {
			String name = family.getPath().getName();
			if (!family.isDir() || name.startsWith("_"))
				continue;
			Path familyDir = new Path(tableDir, name);
			if (!tableFs.exists(familyDir))
				throw new IOException("unknown family " + name + " in " + family.getPath());
			for (FileStatus file : fs.listStatus(family.getPath())) {
				if (file.isDir())
					continue;
				Path target = new Path(familyDir, UUID.randomUUID().toString().replace("-", ""));
				// Moves files unread; HBase checks each is an HFile and splits it at region
				// bounds.
				if (!fs.rename(file.getPath(), target))
					throw new IOException("cannot move " + file.getPath() + " to " + target);
			}
		}
	}
}
