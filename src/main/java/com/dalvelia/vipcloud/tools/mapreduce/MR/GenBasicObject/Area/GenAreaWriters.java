package com.dalvelia.vipcloud.tools.mapreduce.MR.GenBasicObject.Area;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

public class GenAreaWriters {
	//区域对象:名称与对象id
	public static class Areaobject implements Writable {
		public String name = "";
		public String objectid = "";

		public void write(DataOutput out) throws IOException {
			out.writeUTF(name);
			out.writeUTF(objectid);
		}

		public void readFields(DataInput in) throws IOException {
			name = in.readUTF();
			objectid = in.readUTF();
		}
	}
}
