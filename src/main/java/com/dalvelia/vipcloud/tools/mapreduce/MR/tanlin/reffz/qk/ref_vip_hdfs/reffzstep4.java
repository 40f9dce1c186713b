/*
 * Picks one best source match per reference from step 3's output. The mapper re-emits each record
 * under the string form of its input key, so every candidate for one RefID meets in a single
 * reduce call. The reducer keeps the highest xlvalue and writes one ★-joined text line of RefID,
 * source id, score and rule number.
 */
package com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.reffz.qk.ref_vip_hdfs;

import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.Structure.NItemData;
import com.dalvelia.vipcloud.tools.mapreduce.base.InHdfsOutHdfsJobInfo;
import com.dalvelia.vipcloud.tools.mapreduce.util.VipcloudUtil;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.log4j.Logger;

public class reffzstep4 implements InHdfsOutHdfsJobInfo {

	private static Logger logger = Logger.getLogger(reffzstep4.class);

	public static class ProcessMapper extends Mapper<Object, BytesWritable, Text, BytesWritable> {

		@Override
		public void map(Object key, BytesWritable value, Context context) throws IOException,
			InterruptedException {

			// The input key is the RefID written by step 3, and only its string form is needed.
			context.write(new Text(key.toString()), value);
		}
	}

	public static class ProcessReducer extends Reducer<Text, BytesWritable, Text, Text> {

		@Override
		public void reduce(Text key, Iterable<BytesWritable> values, Context context)
			throws IOException, InterruptedException {

			double max_xl = 0D;
			String max_fzlngid = "";
			String max_regular = "";
			for (BytesWritable value : values) {
				NItemData vObj = new NItemData();
				VipcloudUtil.DeserializeObject(value.getBytes(), vObj);
				String xlvalue = vObj.data.get("xlvalue");
				// Strictly greater, so on equal scores the first record seen wins; scores arrive
				// as strings such as 155 or 145.0 and are parsed with Double.valueOf.
				if (Double.valueOf(xlvalue) > max_xl) {
					max_fzlngid = vObj.data.get("fzlngid");
					max_regular = vObj.data.get("regular");
					max_xl = Double.valueOf(xlvalue);
				}
			}
			String sKey = String.format("%s★%s★%s★%s", key.toString(), max_fzlngid, max_xl + "",
				max_regular);
			// With a null value TextOutputFormat writes the key alone, giving one line per RefID.
			context.write(new Text(sKey), null);
		}

	}

	public static String inputTablePath = "/TL/reffz/refhdfs/reffzstep3";
	public static String outputTablePath = "/TL/reffz/refhdfs/reffzstep4";

	@Override
	public void pre(Job job) {

		job.setJobName("reffzstep4");
	}

	@Override
	public void SetMRInfo(Job job) {

		job.setMapperClass(ProcessMapper.class);
		job.setReducerClass(ProcessReducer.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(BytesWritable.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(NullWritable.class);

		job.setInputFormatClass(SequenceFileInputFormat.class);
		job.setOutputFormatClass(TextOutputFormat.class);
		// The compress flag set through SequenceFileOutputFormat is also read by TextOutputFormat,
		// so the text output stays uncompressed.
		SequenceFileOutputFormat.setCompressOutput(job, false);
		// Twenty reducers divide the RefIDs by the default hash partitioning.
		job.setNumReduceTasks(20);
	}

	@Override
	public void post(Job job) {

	}

	@Override
	public String GetHdfsInputPath() {

		return inputTablePath;
	}

	@Override
	public String GetHdfsOutputPath() {

		return outputTablePath;
	}

}
