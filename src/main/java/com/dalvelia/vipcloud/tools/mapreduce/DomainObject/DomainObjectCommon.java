package com.dalvelia.vipcloud.tools.mapreduce.DomainObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Writable;

/**
 * 带来源名的通用数据:tableName 为来源(表名或输入路径),dataParam1 为原始数据
 */
public class DomainObjectCommon implements Writable {
	public String tableName = "";
	public BytesWritable dataParam1 = new BytesWritable();

	public void write(DataOutput out) throws IOException {
		out.writeUTF(tableName);
		dataParam1.write(out);
	}

	public void readFields(DataInput in) throws IOException {
		tableName = in.readUTF();
		dataParam1.readFields(in);
	}
}
