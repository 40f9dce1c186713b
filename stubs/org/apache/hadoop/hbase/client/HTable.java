/*
 * Stand-in for the vendor's HBase (no registry serves it): a file-backed table store under
 * ${hbase.rootdir}/<table>/<family>/, each store file a SequenceFile of ImmutableBytesWritable row ->
 * MapWritable (qualifier -> value). Only the members this project calls.
 */
package org.apache.hadoop.hbase.client;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Bytes;

public class HTable {
	private final Configuration conf;
	private final String tableName;

	public HTable(Configuration conf, String tableName) throws IOException {
		this.conf = conf;
		this.tableName = tableName;
		// Plain IOException here; HBase throws TableNotFoundException.
		if (!new HBaseAdmin(conf).tableExists(Bytes.toBytes(tableName)))
			throw new IOException("table not found: " + tableName);
	}

	/** The stand-in holds no connection: nothing to release. */
	public void close() throws IOException {
	}

	public Configuration getConfiguration() {
		return conf;
	}

	public byte[] getTableName() {
		return Bytes.toBytes(tableName);
	}
}
