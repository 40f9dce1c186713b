/*
 * Stand-in for the vendor's HBase (no registry serves it): a file-backed table store under
 * ${hbase.rootdir}/<table>/<family>/, each store file a SequenceFile of ImmutableBytesWritable row ->
 * MapWritable (qualifier -> value). Only the members this project calls.
 */
package org.apache.hadoop.hbase;

import org.apache.hadoop.hbase.io.hfile.Compression;
import org.apache.hadoop.hbase.util.Bytes;

public class HColumnDescriptor {
	final String name;
	Compression.Algorithm compression = Compression.Algorithm.NONE;

	public HColumnDescriptor(byte[] familyName) {
		// No name check; HBase rejects illegal family names.
		name = Bytes.toString(familyName);
	}

	public void setCompressionType(Compression.Algorithm type) {
		compression = type;
	}
}
