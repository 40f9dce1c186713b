/*
 * Stand-in for the vendor's HBase (no registry serves it): a file-backed table store under
 * ${hbase.rootdir}/<table>/<family>/, each store file a SequenceFile of ImmutableBytesWritable row ->
 * MapWritable (qualifier -> value). Only the members this project calls.
 */
package org.apache.hadoop.hbase.client;

import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;

public class Result {
	private final byte[] row;
	//"family:qualifier" -> value
	private final Map<String, byte[]> cells;

	public Result(byte[] row, Map<String, byte[]> cells) {
		this.row = row;
		this.cells = cells;
	}

	public byte[] getRow() {
		return row;
	}

	public byte[] getValue(byte[] family, byte[] qualifier) {
		return cells.get(Bytes.toString(family) + ":" + Bytes.toString(qualifier));
	}
}
