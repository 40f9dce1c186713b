/*
 * Joins, for each key, a relation count with the entries filed under that key. The mapper tags
 * each value with the path of the file it came from. The reducer uses that path to tell count
 * records (path beginning "/360RelData/") from entry records. It gathers the distinct
 * key@mainid@sortcount strings in sorted order and writes one RelationObj per string with the
 * key's count, only when that count is positive. pre and the mapper's setup both copy the
 * configured input and output paths into the static fields.
 */
package com.dalvelia.vipcloud.tools.mapreduce.MR.Gen360Data.Organ;

import com.dalvelia.vipcloud.tools.mapreduce.DomainObject.DomainObjectCommon;
import com.dalvelia.vipcloud.tools.mapreduce.DomainObject.DomainObjectDebugBase;
import com.dalvelia.vipcloud.tools.mapreduce.MR.Gen360Data.Gen360RelationStep1;
import com.dalvelia.vipcloud.tools.mapreduce.base.InHdfsOutHdfsJobInfo;
import com.dalvelia.vipcloud.tools.mapreduce.util.JobConfUtil;
import com.dalvelia.vipcloud.tools.mapreduce.util.VipcloudUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.TreeMap;

import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class GenOrgan360Step2 implements InHdfsOutHdfsJobInfo{
	/**
	 * Mapreduce基本类
	 *    
	 *
	 */
	public static class ProcessMap extends Mapper<Text, BytesWritable, Text, BytesWritable> {
		
		public String inputPath = "";
		public boolean allowInputPath = false;
		public HTable table = null;
		/**
		 * Copies the configured paths into the outer static fields, then records this split's file
		 * path, which map stamps on every value.
		 */
		@Override
		public void setup(Context context) throws IOException, InterruptedException {

			//初始化输入输出源
			inputHdfsPath = 
					context.getConfiguration().get(
							"vipcloud.GenOrgan360Step2.inputHdfsPath");
			outputHdfsPath = context.getConfiguration().get(
					"vipcloud.GenOrgan360Step2.outputHdfsPath");

			System.out.println("inputHdfsPath");
			System.out.println(inputHdfsPath);
			System.out.println("outputHdfsPath");
			System.out.println(outputHdfsPath);

			// The cast requires a FileSplit, and any other split type fails here.
			inputPath = VipcloudUtil.GetInputPath((FileSplit) context.getInputSplit());
			
			allowInputPath = VipcloudUtil.isAllowInputPath(inputPath,inputHdfsPath);
			
			System.out.println("inputPath");
			System.out.println(inputPath);
			
			
		}
		@Override
		public void cleanup(Context context) throws IOException, InterruptedException {
		}
		/**
		 * Passes the key and raw value through unchanged, wrapped with the source path, so both
		 * inputs meet in one reduce call per key.
		 */
		public void map(Text key, BytesWritable values,Context context) throws IOException, InterruptedException {
			DomainObjectCommon doCommon = new DomainObjectCommon();
			doCommon.tableName = inputPath;
			doCommon.dataParam1 = values;
			byte[] outData = VipcloudUtil.SerializeObject(doCommon);
            context.write(key,new BytesWritable(outData));
			
		}
	}
	
	/**
	 * Mapreduce合并类
	 *   
	 *
	 */
	public static class ProcessReducer extends Reducer<Text, BytesWritable, Text, BytesWritable> {
		
		@Override
		public void setup(Context context) throws IOException,
				InterruptedException {

		}
		/**
		 * If several count records share a key, the last one read sets the count. A key with no
		 * count record, or a count of zero or less, writes nothing.
		 */
		public void reduce(Text key, Iterable<BytesWritable> values, Context context) throws IOException, InterruptedException {
			Innerobjct obj = new Innerobjct();
			TreeMap<String,String> mids = new TreeMap<String,String>();
			for (BytesWritable value : values) {
				DomainObjectCommon doCommon = new DomainObjectCommon();
				VipcloudUtil.DeserializeObject(value.getBytes(), doCommon );
				// The path must have at least 12 characters, or substring throws.
				String newstr = doCommon.tableName.substring(0, 12);
				if(newstr.equals("/360RelData/")){
					Gen360RelationStep1.RelationObj reobj = new Gen360RelationStep1.RelationObj();
					VipcloudUtil.DeserializeObject(doCommon.dataParam1.getBytes(),reobj);
					obj.count = reobj.count;
				}else{
					GenOrgan360Step1.Inner2RelObject reobj = new GenOrgan360Step1.Inner2RelObject();
					VipcloudUtil.DeserializeObject(doCommon.dataParam1.getBytes(),reobj);
					// Example: key "A@B", mainid "M" and sortcount 7 give "A@B@M@7", and a
					// repeated identical record is stored once.
					String findkey = key.toString()+"@"+reobj.mainid + "@" + reobj.sortcount;
					String ids = mids.get(findkey);
					if(ids == null) {
						mids.put(findkey, findkey);
					}
					// Counts every entry record read, duplicates included.
					context.getCounter("input", "count").increment(1);
				}
				
			}
			// The TreeMap yields values in ascending string order, so a key's output follows that
			// order.
			obj.mainids.addAll(  mids.values()  );
			if(obj.count > 0 && obj.mainids.isEmpty() == false){
				for (int i = 0 ; i < obj.mainids.size() ;i++){
					// Indexes 2 and 3 hold mainid and sortcount only when the key has exactly one
					// "@" and mainid has none. For "A@B@M@7" they are "M" and 7.
					String[] arr = obj.mainids.get(i).split("@");
					RelationObj myobj = new RelationObj();
					myobj.mainid = arr[2];
					myobj.count = obj.count;
					myobj.sortcount = Long.valueOf( arr[3] );
					byte[] outData = VipcloudUtil.SerializeObject(myobj);
		            context.write(key,new BytesWritable(outData));
		            context.getCounter("records", "count").increment(1);
				}
			}
		}
	}

    
    /**
     * Written by pre and by the mapper's setup. It stays empty until one of them runs.
     */
    public static String inputHdfsPath = "";
    public static String outputHdfsPath = "";
	
	/*
	 * 预处理job的配置信息
	 */
	public void pre(Job job) {
		inputHdfsPath = 
				job.getConfiguration().get(
						"vipcloud.GenOrgan360Step2.inputHdfsPath");
		outputHdfsPath = job.getConfiguration().get(
				"vipcloud.GenOrgan360Step2.outputHdfsPath");
		// Uses the last path segment, so "/a/b/OrganMedia" names the job
		// "GenOrgan360Step2_OrganMedia". The property must be set, because a null path fails here.
		String jobname = inputHdfsPath.substring(inputHdfsPath.lastIndexOf("/")+1);
		job.setJobName("GenOrgan360Step2_" + jobname);
	}

	public void post(Job job) {

	}

	/**
	 *    返回输入的HDFS路径
	 *    
	 */
	public String GetHdfsInputPath() {
		// Returns whatever pre stored, or the empty string before pre has run.
		System.out.println("inputHdfsPath="+ inputHdfsPath);
		return inputHdfsPath;
	}

	/**
	 * 返回输出的HDFS路径
	 *    
	 */
	public String GetHdfsOutputPath() {
		System.out.println("outputHdfsPath=" + outputHdfsPath);
		return outputHdfsPath;
	}


	/**
	 * 设置MR中各类或者默认项
	 *  
	 */
	public void SetMRInfo(Job job) {
		// Passes 6144 to JobConfUtil's per-reduce memory setting. Each reduce call holds all
		// distinct entries of its key in a TreeMap and a list.
		JobConfUtil.setTaskPerReduceMemory(job,6144);
		
		job.setMapperClass(ProcessMap.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(BytesWritable.class);
		job.setReducerClass(ProcessReducer.class);
		// 设置输出格式
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(BytesWritable.class);
		
	}
	
	
	/**
	 * Reducer output value. write and readFields share the order mainid, count, sortcount, which
	 * readers of this output must keep.
	 */
	public static class RelationObj implements Writable,DomainObjectDebugBase {            //类的内部类
		
		String mainid = "";
		long count = 0;
		long sortcount = 0;
		
		public void DebugLog(String id) {
			System.out.println("ID:" + id);
			System.out.println("mainid:" + mainid);
			System.out.println("count:" + count);
			System.out.println("sortcount:" + sortcount);
		}

		public void write(DataOutput out) throws IOException {
			out.writeUTF(mainid);
			out.writeLong(count);
			out.writeLong(sortcount);
		}

		public void readFields(DataInput in) throws IOException {
			mainid = in.readUTF();
			count = in.readLong();
			sortcount = in.readLong();
		}

		

	}
	
	/**
	 * Per-key accumulator built in reduce. Its Writable form stores the list first, then the
	 * count.
	 */
	public static class Innerobjct implements Writable,DomainObjectDebugBase {
		
		public ArrayList<String> mainids = new ArrayList<String>();
		long count = 0;
		
		public void DebugLog(String id) {
			System.out.println("ID:" + id);
			System.out.println("mainid:");
			VipcloudUtil.printArrayListString(mainids);
			System.out.println("count:" + count);
		}

		public void write(DataOutput out) throws IOException {
			VipcloudUtil.WriteArrayListString(out, mainids);
			out.writeLong(count);
		}

		public void readFields(DataInput in) throws IOException {
			VipcloudUtil.ReadArrayListString(in,mainids);
			count = in.readLong();
		}
	}


}
