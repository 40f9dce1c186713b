package com.dalvelia.vipcloud.tools.mapreduce.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class ValueCalUtil {
	/**
	 * 三项数据:序号、数值与两项数据
	 */
	public static class ThreeItemData implements Writable {
		public int item1 = 0;
		public long item2 = 0;
		public TwoItemData item3 = new TwoItemData();

		public ThreeItemData() {
		}

		public ThreeItemData(Integer item1, Long item2, TwoItemData item3) {
			this.item1 = item1;
			this.item2 = item2;
			this.item3 = item3;
		}

		public void write(DataOutput out) throws IOException {
			out.writeInt(item1);
			out.writeLong(item2);
			item3.write(out);
		}

		public void readFields(DataInput in) throws IOException {
			item1 = in.readInt();
			item2 = in.readLong();
			item3.readFields(in);
		}
	}
}
