/*
 * Stand-in for the vendor's HBase (no registry serves it): a file-backed table store under
 * ${hbase.rootdir}/<table>/<family>/, each store file a SequenceFile of ImmutableBytesWritable row ->
 * MapWritable (qualifier -> value). Only the members this project calls.
 */
package org.apache.hadoop.hbase.util;

import java.nio.charset.StandardCharsets;

public class Bytes {
	public static byte[] toBytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	public static String toString(byte[] b) {
		// Null throws here; HBase returns null.
		return new String(b, StandardCharsets.UTF_8);
	}
}
