/*
 * Stand-in for the vendor's HBase (no registry serves it): a file-backed table store under
 * ${hbase.rootdir}/<table>/<family>/, each store file a SequenceFile of ImmutableBytesWritable row ->
 * MapWritable (qualifier -> value). Only the members this project calls.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.util.Bytes;

public class HBaseAdmin {
	private static final String DISABLED_NAME = ".disabled";
	private final Configuration conf;

	/**
	 * Unlike HBase, connects to nothing, so it cannot fail on an unreachable cluster.
	 */
	public HBaseAdmin(Configuration conf) throws IOException {
		this.conf = conf;
	}

	private Path tableDir(byte[] tableName) {
		return HTableDescriptor.getTableDir(conf, Bytes.toString(tableName));
	}

	public boolean tableExists(byte[] tableName) throws IOException {
		Path dir = tableDir(tableName);
		return dir.getFileSystem(conf).exists(new Path(dir, HTableDescriptor.TABLEINFO_NAME));
	}

	public void disableTable(byte[] tableName) throws IOException {
		if (!tableExists(tableName))
			throw new IOException("table not found: " + Bytes.toString(tableName));
		Path dir = tableDir(tableName);
		dir.getFileSystem(conf).create(new Path(dir, DISABLED_NAME)).close();
	}

	public void deleteTable(byte[] tableName) throws IOException {
		Path dir = tableDir(tableName);
		FileSystem fs = dir.getFileSystem(conf);
		if (!fs.exists(new Path(dir, DISABLED_NAME)))
			throw new IOException("table not disabled: " + Bytes.toString(tableName));
		fs.delete(dir, true);
	}

	public void createTable(HTableDescriptor desc, byte[][] splitKeys) throws IOException {
		desc.createOn(conf, splitKeys.length + 1, false);
	}

	public void createTableWithAutoSplittableQualifier(HTableDescriptor desc, byte[][] splitKeys) throws IOException {
		desc.createOn(conf, splitKeys.length + 1, true);
	}

	/** The stand-in holds no connection: nothing to release. */
	public void close() throws IOException {
	}

	/** One local store holds every region: there is nothing to move. */
	public boolean balancer() {
		return true;
	}
}
