/*
 * Copies HBase HFiles from one HDFS location to another with DistCp and bulk-loads them into a
 * freshly recreated HBase table, all inside the map side of a single-task MapReduce job. SetMRInfo
 * wires in DistcpMapper with an empty input format and a null output format, and pre and post do
 * nothing. In setup the mapper builds its HBase configuration from job settings, drops and
 * recreates the target table with pre-split regions, and deletes the destination path. map then
 * runs DistCp from src to dst and, only when it exits with 0, bulk-loads dst into the table and
 * removes the DistCp log directory.
 */
package com.dalvelia.vipcloud.tools.mapreduce.MR;

import com.dalvelia.vipcloud.tools.mapreduce.base.OnlyEmptyMapJobInfo;
import com.dalvelia.vipcloud.tools.mapreduce.util.EmptyInputFormat;
import com.dalvelia.vipcloud.tools.mapreduce.util.VipcloudUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.io.hfile.Compression;
import org.apache.hadoop.hbase.mapreduce.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.tools.DistCp;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.Logger;

public class ToHadfsDistCp extends OnlyEmptyMapJobInfo {
	public static class DistcpMapper extends Mapper<IntWritable, IntWritable, IntWritable, NullWritable>{
		private static Logger logger =
				Logger.getLogger(DistcpMapper.class);
		private String src = null;//hadoop.distcp.src
		private String dst = null;//hadoop.distcp.dst
		private String keyPrefix = "dst_";//prefix of job settings copied into the HBase configuration
		private HTable table = null;
		private String tableName = null;//vipcloud.hbase.tableName
		private Configuration conf ;
		private String logPathStr = null;
		private FileSystem dstFs = null;
		
		@Override
		protected void setup(Context context)
				throws IOException, InterruptedException {
		    conf = HBaseConfiguration.create();
			src = context.getConfiguration().get(
					"hadoop.distcp.src");
			dst = context.getConfiguration().get(
					"hadoop.distcp.dst");
			tableName = context.getConfiguration().get(
					"vipcloud.hbase.tableName");
			// The log directory sits inside dst, e.g. dst "/data/x" and table "t1" give
			// "/data/x/_distcp_logs_t1".
			logPathStr = dst + "/_distcp_logs_" + tableName;
			Map<String, String> tempMap = new HashMap<String, String>(); 
			// getValByRegex matches "dst_" anywhere in a key, so the startsWith check below keeps
			// only true prefixes.
			tempMap.putAll(context.getConfiguration().getValByRegex(keyPrefix));
			for(Map.Entry<String, String> et : tempMap.entrySet()){
				String key = et.getKey();
				if(key != null && key.startsWith(keyPrefix)){
					// replace strips every "dst_" in the key, not only the leading one, e.g.
					// "dst_hbase.zookeeper.quorum" becomes "hbase.zookeeper.quorum".
					key = key.replace(keyPrefix, "");
					conf.set(key, et.getValue());
				}
			}
			// createHBaseEmptyTable reads these two values from conf, not from the job
			// configuration, so they must be copied before it runs.
			conf.set("vipcloud.hbase.HRegionCount",context.getConfiguration().get("vipcloud.hbase.HRegionCount"));
			conf.set("vipcloud.hbase.families",context.getConfiguration().get("vipcloud.hbase.families"));
			createHBaseEmptyTable();
			// Uses the file system of the HBase configuration, which "dst_" keys can point at
			// another cluster; dst is wiped so the copy starts empty.
			dstFs = FileSystem.get(conf);
			Path dstpath = new Path(dst);
			if(dstFs.exists(dstpath)){
				logger.info("Del exists path "+dst);
				dstFs.delete(dstpath,true);
			}
			logger.info("dst distcp check over .... ");
		}
		
		@Override
		protected void map(IntWritable key, IntWritable value,Context context)
				throws IOException, InterruptedException {
			//distcp [OPTIONS] <srcurl>* <desturl>
			String mapMemA = "-Dmapred.job.map.memory.mb=2048";
			String reduceMemA = "-Dmapred.job.reduce.memory.mb=2048";
			String params = "-pbugp";
			String logsParams = "-log";
			// Generic -D options come first so ToolRunner parses them into DistCp's configuration;
			// "-log" takes the next argument, and the destination must be last.
			String[] args = new String[]{mapMemA,reduceMemA,params,logsParams,logPathStr,src,dst};
			StringBuffer logBuffer = new StringBuffer();
			logBuffer.append("USEAGE:distcp ");
			for(String v : args){
				logBuffer.append(v + " ");
			}
			logger.info(logBuffer.toString());
			JobConf job = new JobConf(DistCp.class);//执行distcp
			// Files written by the DistCp job get replication 5; "-pbugp" preserves block size,
			// user, group and permission.
			job.set("dfs.replication", "5");
			DistCp distCp = new DistCp(job);
			try{
				logger.info("start distcp.........");
				int res = ToolRunner.run(distCp, args);//执行返回结果
				logger.warn("DistcpMapper done with code=["+res+"]");
				// Bulk load runs only on a zero exit code; otherwise dst is left as copied and
				// only an error is logged.
				if(res == 0){
					LoadIncrementalHFiles loader = new LoadIncrementalHFiles(conf);
					table = new HTable(conf,tableName);//创建HTable  		  
					loader.doBulkLoad(new Path(dst), table);//导入数据
					table.close();
					logger.info(dst +" bulk load finished " );
				}else{
					logger.error("hdfs distcp exception, return non zreo flag");
				}
				Path logPath = new Path(logPathStr);
				if(dstFs.exists(logPath)){
					dstFs.delete(logPath,true);
					logger.info("distcp logs delete ..."+logPath.toString());
				}
			}catch(Exception e){
				logger.warn("DistcpMapper 发生异常",e);
				// Wrapping any failure in IOException makes the map task itself fail.
				throw new IOException(e);
			}
		}
		//建表
		public void createHBaseEmptyTable() throws IOException{
			// 21474836480 bytes is 20 × 1024³, i.e. 20 GiB per region before HBase splits it.
			conf.setLong("hbase.hregion.max.filesize", 21474836480L);//20g
			HBaseAdmin admin = new HBaseAdmin(conf);
			if(admin.tableExists(Bytes.toBytes(tableName))){
				// HBase requires a table to be disabled before it can be deleted.
				admin.disableTable(Bytes.toBytes(tableName));
				admin.deleteTable(Bytes.toBytes(tableName));
			}
			int regionCount = Integer.valueOf(conf.get("vipcloud.hbase.HRegionCount"));
			// A value like "cf1,cf2" yields two LZO-compressed families.
			String[] families = (conf.get("vipcloud.hbase.families")).split("," );
			HTableDescriptor thd = new HTableDescriptor(tableName);
			for(String family : families){
				HColumnDescriptor cd = new HColumnDescriptor(Bytes.toBytes(family));
				cd.setCompressionType(Compression.Algorithm.LZO);
				thd.addFamily(cd);
			}
			byte[][] regionKeys = VipcloudUtil.GenMD5HashSpilteKeys(regionCount);
			// conf holds HBase defaults plus copied keys, so this flag reaches here as
			// "dst_vipcloud.hbase.auto.split" and defaults to false.
			if( conf.getBoolean("vipcloud.hbase.auto.split", false) ){
				admin.createTableWithAutoSplittableQualifier(thd,regionKeys);
				logger.info("USE auto split with column create hbase table");
			}else{
				admin.createTable(thd,regionKeys);
				logger.info("USE common method create hbase table.");
			}
			admin.close();
			logger.info("table create finished ");
		}

	}
	@Override
	public void SetMRInfo(Job job) {
		job.setMapperClass(DistcpMapper.class);
		job.setMapOutputKeyClass(IntWritable.class);
		job.setMapOutputValueClass(NullWritable.class);
		job.setInputFormatClass(EmptyInputFormat.class);
		job.setOutputFormatClass(NullOutputFormat.class);
		((JobConf) job.getConfiguration()).setNumMapTasks(1);
	}

	/**
	 * pre and post hooks are intentionally empty for this job.
	 */
	@Override
	public void pre(Job job) {
	
	}
	@Override
	public void post(Job job){
		
	}
	
}
