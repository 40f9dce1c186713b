/*
 * Stand-in for the vendor's HBase (no registry serves it): a file-backed table store under
 * ${hbase.rootdir}/<table>/<family>/, each store file a SequenceFile of ImmutableBytesWritable row ->
 * MapWritable (qualifier -> value). Only the members this project calls.
 */
package org.apache.hadoop.hbase.io;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.io.WritableComparator;

public class ImmutableBytesWritable implements WritableComparable<ImmutableBytesWritable> {
	private byte[] bytes = new byte[0];

	public ImmutableBytesWritable() {
	}

	public ImmutableBytesWritable(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] get() {
		return bytes;
	}

	public void write(DataOutput out) throws IOException {
		out.writeInt(bytes.length);
		out.write(bytes);
	}

	public void readFields(DataInput in) throws IOException {
		bytes = new byte[in.readInt()];
		in.readFully(bytes);
	}

	public int compareTo(ImmutableBytesWritable other) {
		return WritableComparator.compareBytes(bytes, 0, bytes.length, other.bytes, 0, other.bytes.length);
	}

	@Override
	public boolean equals(Object other) {
		// A raw byte[] never equals this here; HBase's equals also compares against byte[].
		return other instanceof ImmutableBytesWritable && Arrays.equals(bytes, ((ImmutableBytesWritable) other).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
