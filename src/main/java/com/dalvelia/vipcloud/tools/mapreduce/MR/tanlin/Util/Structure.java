package com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util;

import com.dalvelia.vipcloud.tools.mapreduce.DomainObject.DomainObjectDebugBase;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.io.Writable;

/**
 * 字段名到值的记录
 */
public class Structure {
	public static class NItemData implements Writable, DomainObjectDebugBase {
		public TreeMap<String, String> data = new TreeMap<String, String>();

		public void DebugLog(String id) {
			System.out.println("ID:" + id);
			for (Map.Entry<String, String> item : data.entrySet())
				System.out.println(item.getKey() + ":" + item.getValue());
		}

		public void write(DataOutput out) throws IOException {
			out.writeInt(data.size());
			for (Map.Entry<String, String> item : data.entrySet()) {
				out.writeUTF(item.getKey());
				out.writeUTF(item.getValue());
			}
		}

		public void readFields(DataInput in) throws IOException {
			data.clear();
			int size = in.readInt();
			for (int i = 0; i < size; i++) {
				String key = in.readUTF();
				data.put(key, in.readUTF());
			}
		}
	}

	//记录集合
	public static class NItemObject {
		public ArrayList<NItemData> datas = new ArrayList<NItemData>();
	}
}
