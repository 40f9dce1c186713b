package com.dalvelia.vipcloud.tools.mapreduce.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * 两项数据,如 id 与名称
 */
public class TwoItemData implements Writable {
	public String item1 = "";
	public String item2 = "";

	public TwoItemData() {
	}

	public TwoItemData(String item1, String item2) {
		this.item1 = item1;
		this.item2 = item2;
	}

	public void write(DataOutput out) throws IOException {
		out.writeUTF(item1);
		out.writeUTF(item2);
	}

	public void readFields(DataInput in) throws IOException {
		item1 = in.readUTF();
		item2 = in.readUTF();
	}
}
