/*
 * Runs a map-only Hadoop job over the "main" column family of an HBase table, filtering rows by
 * their libid against a configured library id. For each kept row, it writes one record per usable
 * area id in the semicolon-separated areaidlevel column to the named output "mediacache". Each
 * record holds that row's media and _keyid as a serialized object. pre copies the input table and
 * output path from the job configuration into static fields that the getters return, and SetMRInfo
 * wires in the mapper and output.
 */
package com.dalvelia.vipcloud.tools.mapreduce.MR.GenBasicObject.Area;

import com.dalvelia.vipcloud.tools.mapreduce.MR.outputformat.MapSequenceFileOutputFormat;
import com.dalvelia.vipcloud.tools.mapreduce.base.InHbaseTableOutHdfsJobInfo;
import com.dalvelia.vipcloud.tools.mapreduce.util.VipcloudUtil;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;

public class GenAreaMedias implements InHbaseTableOutHdfsJobInfo {
	public static class ProcessMap extends TableMapper<WritableComparable, Writable> {
		private MultipleOutputs<WritableComparable, Writable> mos = null;

		@Override
		public void setup(
				Mapper<ImmutableBytesWritable, Result, WritableComparable, Writable>.Context context)
				throws IOException, InterruptedException {
			// The static fields are reloaded from the job configuration here so they are also set
			// in the task process, not only where pre ran.
			outputTablePath = context.getConfiguration().get("vipcloud.hdfs.outputTablePath");
			inputtablename = context.getConfiguration().get("vipcloud.hdfs.inputtablename");
			// Created here because map writes through it; cleanup must close it.
			mos = new MultipleOutputs<WritableComparable, Writable>(context);
		}

		@Override
		public void cleanup(
				Mapper<ImmutableBytesWritable, Result, WritableComparable, Writable>.Context context)
				throws IOException, InterruptedException {
			// Closing flushes and finishes the files written through the named outputs.
			mos.close();
		}

		public void write(String tableName, String key, byte[] value) throws IOException,
				InterruptedException {
			// The base path puts files in a folder named after the output, such as
			// mediacache/part-m-00000.
			mos.write(tableName, new Text(key), new BytesWritable(value), tableName + "/part");
		}

		public void writeDebug(String key, String value) throws IOException, InterruptedException {
		}

		@Override
		public void map(
				ImmutableBytesWritable key,
				Result values,
				Mapper<ImmutableBytesWritable, Result, WritableComparable, Writable>.Context context)
				throws IOException, InterruptedException {
			// This key must be set, since equals is called on its value.
			String mlibid = context.getConfiguration().get("vipcloud.hdfs.libid");

			String libid = VipcloudUtil.GetValue(values, family, "libid");

			String deleteid = VipcloudUtil.GetValue(values, family, "deleteid");
			boolean isvalid = false;
			// With mlibid "VIP", only rows whose libid is empty or "VIP" are kept. With mlibid
			// "A", rows with libid "A" are kept, and so are rows with an empty or "VIP" libid
			// whose deleteid is not "A".
			if (mlibid.equals("VIP")) {
				if (libid.equals("") || libid.equals("VIP"))
					isvalid = true;
			} else {
				if ((libid.equals("") || libid.equals("VIP")) && !deleteid.equals(mlibid))
					isvalid = true;
				if (libid.equals(mlibid))
					isvalid = true;
			}
			if (!isvalid) {
				return;
			}
			String strId = VipcloudUtil.GetValue(values, family, "_keyid");

			String areaidlevel = VipcloudUtil.GetValue(values, family, "areaidlevel");

			String media = VipcloudUtil.GetValue(values, family, "media");
			if (areaidlevel.isEmpty()) {
				return;
			}
			// For example, "0;12;;7" yields records keyed "12" and "7"; the empty and "0" entries
			// are skipped.
			String[] areaids = areaidlevel.split(";");
			// A single object is reused because its fields are the same on every pass and it is
			// serialized anew at each write.
			GenAreaWriters.Areaobject areas = new GenAreaWriters.Areaobject();
			for (String item : areaids) {
				if (item.isEmpty() || item.equals("0"))
					continue;
				areas.name = media;
				areas.objectid = strId;
				write("mediacache", item, VipcloudUtil.SerializeObject(areas));
			}
		}
	}

	public static String outputTablePath = "";
	public static String inputtablename = "";
	public static final String family = "main";

	@Override
	public void pre(Job job) {
		if (job.getJobName().equals("unkonw"))
			job.setJobName("GenAreaMedias");
		outputTablePath = job.getConfiguration().get("vipcloud.hdfs.outputTablePath");
		inputtablename = job.getConfiguration().get("vipcloud.hdfs.inputtablename");
	}

	@Override
	public void post(Job job) {

	}

	@Override
	public String GetHbaseInputTableName() {
		return inputtablename;
	}

	@Override
	public Scan GetHbaseInputScan() {
		Scan scan = new Scan();
		scan.addFamily(Bytes.toBytes(family));
		// Turning off block caching keeps a full scan from filling the region servers' cache, and
		// caching of 20000 fetches that many rows per round trip.
		scan.setCacheBlocks(false);
		scan.setCaching(20000);
		return scan;
	}

	@Override
	public String GetHdfsOutputPath() {
		return outputTablePath;
	}

	@Override
	public void SetMRInfo(Job job) {
		// With NullOutputFormat and zero reducers, all output goes through the "mediacache" named
		// output.
		job.setOutputFormatClass(NullOutputFormat.class);
		MultipleOutputs.addNamedOutput(job,"mediacache",MapSequenceFileOutputFormat.class,Text.class,BytesWritable.class);
		job.setMapperClass(GenAreaMedias.ProcessMap.class);
		job.setNumReduceTasks(0);
	}
}
