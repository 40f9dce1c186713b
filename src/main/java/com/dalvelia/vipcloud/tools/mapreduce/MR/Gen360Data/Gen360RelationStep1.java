package com.dalvelia.vipcloud.tools.mapreduce.MR.Gen360Data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class Gen360RelationStep1 {
	//关联关系的次数
	public static class RelationObj implements Writable {
		public long count = 0;

		public void write(DataOutput out) throws IOException {
			out.writeLong(count);
		}

		public void readFields(DataInput in) throws IOException {
			count = in.readLong();
		}
	}
}
