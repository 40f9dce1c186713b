package com.dalvelia.vipcloud.tools.mapreduce.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * MR作业公用的工具方法
 */
public class VipcloudUtil {
	//分片文件的路径部分,如 /360RelData/Fund/part-r-00000
	public static String GetInputPath(FileSplit split) {
		return split.getPath().toUri().getPath();
	}

	//路径是否以逗号分隔的路径之一开头
	public static boolean isAllowInputPath(String path, String allowPaths) {
		if (path == null || allowPaths == null)
			return false;
		for (String item : allowPaths.split(",")) {
			if (!item.isEmpty() && path.startsWith(item))
				return true;
		}
		return false;
	}

	public static byte[] SerializeObject(Writable obj) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		obj.write(out);
		out.close();
		return bytes.toByteArray();
	}

	//只读对象自身的字段,数组后面多余的字节(BytesWritable.getBytes()的缓冲区)不读
	public static <T extends Writable> T DeserializeObject(byte[] data, T obj) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
		obj.readFields(in);
		in.close();
		return obj;
	}

	//取列值,没有时为""
	public static String GetValue(Result values, String family, String qualifier) {
		byte[] value = values.getValue(Bytes.toBytes(family), Bytes.toBytes(qualifier));
		if (value == null)
			return "";
		return Bytes.toString(value);
	}

	public static boolean isNumeric(String str) {
		if (str == null || str.isEmpty())
			return false;
		for (int i = 0; i < str.length(); i++) {
			if (!Character.isDigit(str.charAt(i)))
				return false;
		}
		return true;
	}

	//";"分隔的项,"[key]text"为(key,text),其他非空项为("-",项)
	public static void ParseTwoItemData(String str, ArrayList<TwoItemData> retItems) {
		for (String item : str.split(";")) {
			if (item.isEmpty())
				continue;
			int pos = item.indexOf(']');
			if (item.charAt(0) == '[' && pos != -1)
				retItems.add(new TwoItemData(item.substring(1, pos), item.substring(pos + 1)));
			else
				retItems.add(new TwoItemData("-", item));
		}
	}

	public static void printArrayListString(ArrayList<String> items) {
		for (String item : items)
			System.out.println(item);
	}

	public static void printTwoItemData(ArrayList<TwoItemData> items) {
		for (TwoItemData item : items)
			System.out.println(item.item1 + ":" + item.item2);
	}

	public static void printThreeItemData(ArrayList<ValueCalUtil.ThreeItemData> items) {
		for (ValueCalUtil.ThreeItemData item : items)
			System.out.println(item.item1 + ":" + item.item2 + ":" + item.item3.item1 + ":" + item.item3.item2);
	}

	public static void WriteArrayListString(DataOutput out, ArrayList<String> items) throws IOException {
		out.writeInt(items.size());
		for (String item : items)
			out.writeUTF(item);
	}

	public static void ReadArrayListString(DataInput in, ArrayList<String> items) throws IOException {
		items.clear();
		int size = in.readInt();
		for (int i = 0; i < size; i++)
			items.add(in.readUTF());
	}

	public static void WriteArrayListTwoItemData(DataOutput out, ArrayList<TwoItemData> items) throws IOException {
		out.writeInt(items.size());
		for (TwoItemData item : items)
			item.write(out);
	}

	public static void ReadArrayListTwoItemData(DataInput in, ArrayList<TwoItemData> items) throws IOException {
		items.clear();
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			TwoItemData item = new TwoItemData();
			item.readFields(in);
			items.add(item);
		}
	}

	public static void WriteArrayListThreeItemData(DataOutput out, ArrayList<ValueCalUtil.ThreeItemData> items)
			throws IOException {
		out.writeInt(items.size());
		for (ValueCalUtil.ThreeItemData item : items)
			item.write(out);
	}

	public static void ReadArrayListThreeItemData(DataInput in, ArrayList<ValueCalUtil.ThreeItemData> items)
			throws IOException {
		items.clear();
		int size = in.readInt();
		for (int i = 0; i < size; i++) {
			ValueCalUtil.ThreeItemData item = new ValueCalUtil.ThreeItemData();
			item.readFields(in);
			items.add(item);
		}
	}

	//n个region的n-1个分割键,在md5前8位十六进制的空间内均匀分布
	public static byte[][] GenMD5HashSpilteKeys(int n) {
		byte[][] keys = new byte[Math.max(n - 1, 0)][];
		long step = 0x100000000L / n;
		for (int i = 1; i < n; i++) {
			keys[i - 1] = Bytes.toBytes(String.format("%08x", step * i));
		}
		return keys;
	}
}
