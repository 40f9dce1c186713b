/*
 * Stand-in for the vendor's HBase (no registry serves it): a file-backed table store under
 * ${hbase.rootdir}/<table>/<family>/, each store file a SequenceFile of ImmutableBytesWritable row ->
 * MapWritable (qualifier -> value). Only the members this project calls.
 */
package org.apache.hadoop.hbase.io.hfile;

public class Compression {
	/**
	 * Bare names: unlike HBase's, these carry no codec.
	 */
	public static enum Algorithm {
		NONE, GZ, LZO
	}
}
