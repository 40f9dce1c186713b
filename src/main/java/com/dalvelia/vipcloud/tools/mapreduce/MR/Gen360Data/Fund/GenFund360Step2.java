/*
 * Joins two kinds of input on a shared key. The mapper tags each value with the path of the split
 * it came from, and the reducer uses that path to tell relation-count records (under /360RelData/)
 * from fund pair records. For each key, the reducer keeps the count from the relation record and
 * collects the distinct mainid and sortcount pairs from the other records in sorted order. It
 * writes one RelationObj per pair, carrying the shared count, only when the count is positive and
 * at least one pair was seen. The paths come from the job configuration and are stored in static
 * fields by pre and by the mapper's setup.
 */
package com.dalvelia.vipcloud.tools.mapreduce.MR.Gen360Data.Fund;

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

/**
 * 360基金与关联关系合并到一起
 *
 */
public class GenFund360Step2 implements InHdfsOutHdfsJobInfo {
	/**
	 * Set by pre on the client side and again in ProcessMap.setup inside each task;
	 * GetHdfsInputPath returns whatever pre stored.
	 */
	public  static String inputHdfsPath = "";
	public  static String outputHdfsPath = "";
	
	public void pre(Job job) {
			inputHdfsPath = job.getConfiguration().get("vipcloud.GenFund360Step2.inputHdfsPath");
			outputHdfsPath = job.getConfiguration().get("vipcloud.GenFund360Step2.outputHdfsPath");
			// The job name takes the last path segment, so an input path /a/b/FundPairs names the
			// job GenFund360Step2_FundPairs; if the configuration key is absent, inputHdfsPath is
			// null and this line throws.
			String jobname =inputHdfsPath.substring(inputHdfsPath.lastIndexOf("/")+1);
			job.setJobName("GenFund360Step2_"+jobname);
	}

	public void post(Job job) {
        
	}

	public String GetHdfsInputPath() {
		System.out.println("inputHdfsPath="+inputHdfsPath);
		return inputHdfsPath;
	}

	public String GetHdfsOutputPath() {
		System.out.println("outputHdfsPath="+outputHdfsPath);

		return outputHdfsPath;
	}

	public void SetMRInfo(Job job) {

		
		//一个 reduce 使用的内存 
        JobConfUtil.setTaskPerReduceMemory(job, 6144);  
		
		job.setMapperClass(ProcessMap.class);
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(BytesWritable.class);
		
		job.setReducerClass(ProcessReducer.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(BytesWritable.class);
		
	
		
	}
	
	/*
	 * 数据处理MAP
	 */
	public static class ProcessMap extends Mapper<Text, BytesWritable, Text, BytesWritable> {
		public String inputPath = "";
		public boolean allowInputPath = false;
		public HTable table = null;
		public void setup(Context context) throws IOException, InterruptedException {
			inputHdfsPath = context.getConfiguration().get("vipcloud.GenFund360Step2.inputHdfsPath");
			outputHdfsPath = context.getConfiguration().get("vipcloud.GenFund360Step2.outputHdfsPath");
			System.out.println("inputHdfsPath");
			System.out.println(inputHdfsPath);
			System.out.println("outputHdfsPath");
			System.out.println(outputHdfsPath);
			// The file path of this split is worked out once per task and stamped onto every
			// record in map.
			inputPath = VipcloudUtil.GetInputPath((FileSplit)context.getInputSplit());
			allowInputPath = VipcloudUtil.isAllowInputPath(inputPath, inputHdfsPath);
			System.out.println("inputPath");
			System.out.println(inputPath);
		}
		
		public void cleanup(Context context) throws IOException, InterruptedException {
		}
		
		public void map(Text key, BytesWritable values, Context context) throws IOException, InterruptedException {
			DomainObjectCommon doCommon = new DomainObjectCommon();
			// The source path travels with every record so the reducer can tell which input a
			// value came from; the original bytes are nested unchanged in dataParam1.
			doCommon.tableName = inputPath;
			doCommon.dataParam1 = values;
			byte[] outData = VipcloudUtil.SerializeObject(doCommon);
			context.write(key, new BytesWritable(outData));
		}
	}
	
	
	/*
	 * 数据处理Reduce
	 */
	public static class ProcessReducer extends Reducer<Text, BytesWritable, Text, BytesWritable> {
		
		public void setup(Context context) throws IOException, InterruptedException {
		}
		
		public void reduce(Text key, Iterable<BytesWritable> values, Context context) throws IOException, InterruptedException {
			Innerobjct obj = new Innerobjct();
			// Keyed by the whole key@mainid@sortcount string, the TreeMap drops duplicate pairs
			// and hands them back in string order of that composite text.
			TreeMap<String,String> mids = new TreeMap<String,String>();
			for (BytesWritable value : values) {
				DomainObjectCommon doCommon = new DomainObjectCommon();
				//反序列化
				VipcloudUtil.DeserializeObject(value.getBytes(), doCommon);
				// Only the first 12 characters of the source path are compared, so any input under
				// /360RelData/ is a relation record and every other path a fund pair record; a
				// path shorter than 12 characters throws StringIndexOutOfBoundsException.
				String newstr=doCommon.tableName.substring(0,12);
				if(newstr.equals("/360RelData/"))
				{
					Gen360RelationStep1.RelationObj reobj = new Gen360RelationStep1.RelationObj();
					VipcloudUtil.DeserializeObject(doCommon.dataParam1.getBytes(), reobj);
					// With several relation records for one key, the last one read wins; with
					// none, count stays 0 and nothing is written for the key.
					obj.count = reobj.count;
				}
				else
				{
					GenFund360Step1.Inner2RelObject reobj = new GenFund360Step1.Inner2RelObject();
					VipcloudUtil.DeserializeObject(doCommon.dataParam1.getBytes(), reobj);
					String findkey =key.toString()+"@"+reobj.mainid+"@"+reobj.sortcount;
					String ids=mids.get(findkey);
					if(ids==null)
					{
						mids.put(findkey, findkey);
					}
					// Counts fund pair records read, duplicates included.
					context.getCounter("input", "count").increment(1);
				}
			}
			obj.mainids.addAll(mids.values());
			if(obj.count >0 && obj.mainids.isEmpty()==false)
			{
				for(int i=0;i<obj.mainids.size();i++){
					// Indexes 2 and 3 are mainid and sortcount only when the key itself holds
					// exactly one '@', as pair keys do: key c1@f9 with mainid m5 and sortcount 3
					// gives c1@f9@m5@3, so arr[2] is m5 and arr[3] is 3.
					String arr[]=obj.mainids.get(i).split("@");
					RelationObj myobj= new RelationObj();
					myobj.mainid = arr[2];
					myobj.count = obj.count;
					myobj.sortcount = Long.valueOf(arr[3]);
					byte[] outData = VipcloudUtil.SerializeObject(myobj);
					context.write(key, new BytesWritable(outData));
					context.getCounter("records", "count").increment(1);
				}
			}
	
		}
	}
	/*
	 * mainid、count 和 sortcount
	 */
	public static class RelationObj implements Writable, DomainObjectDebugBase {
		/**
		 * The output value, written as mainid, count, sortcount; readFields must read the fields
		 * in that same order.
		 */
		String mainid = ";";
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
	/*
	 * count 和 mainids
	 */
	public static class Innerobjct implements Writable, DomainObjectDebugBase {
		/**
		 * Serialized as the string list followed by the count; reduce only builds it in memory.
		 */
		public ArrayList<String> mainids =  new ArrayList<String>();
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
		
			VipcloudUtil.ReadArrayListString(in, mainids);
			count = in.readLong();
		}
	}

}
