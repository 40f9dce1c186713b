/*
 * Stand-in for the vendor's HBase (no registry serves it): a file-backed table store under
 * ${hbase.rootdir}/<table>/<family>/, each store file a SequenceFile of ImmutableBytesWritable row ->
 * MapWritable (qualifier -> value). Only the members this project calls.
 */
package org.apache.hadoop.hbase.client;

import java.util.ArrayList;
import java.util.List;

public class Scan {
	private final List<byte[]> families = new ArrayList<byte[]>();
	/**
	 * Stored only; the stub's scanner reads neither setting.
	 */
	private boolean cacheBlocks = true;
	private int caching = 1;

	public Scan addFamily(byte[] family) {
		families.add(family);
		return this;
	}

	public void setCacheBlocks(boolean cacheBlocks) {
		this.cacheBlocks = cacheBlocks;
	}

	public void setCaching(int caching) {
		this.caching = caching;
	}

	public byte[][] getFamilies() {
		return families.toArray(new byte[families.size()][]);
	}
}
