/*
 * Selects records from the step1 sequence files whose language is "1" and whose type is "2", and
 * stores configured fields of each in a local SQLite table that is copied to HDFS afterwards. pre
 * ships the files under cachePath through the distributed cache. setup reads column names from a
 * cached file whose path contains "zbs", then creates the table in a per-task database. The mapper
 * forwards matching records unchanged. reduce queues parameterized inserts and commits them in
 * batches, and cleanup commits the rest, disposes the connection and uploads the file.
 */
package com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.extractData;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteStatement;
import com.dalvelia.vipcloud.tools.mapreduce.MR.DocSimilar.Util.DocSimStructure;
import com.dalvelia.vipcloud.tools.mapreduce.base.InHdfsOutHdfsJobInfo;
import com.dalvelia.vipcloud.tools.mapreduce.util.VipcloudUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;

/**
 * step2，按 language/type 过滤记录，把配置的字段写入 sqlite 库并上传到 hdfs
 */
public class step2_zbs  implements InHdfsOutHdfsJobInfo{
	/**
	 * Forwards the record bytes unchanged under a Text copy of the input key; the reducer
	 * deserializes them once more.
	 */
	public static class ProcessMapper extends Mapper<Object, BytesWritable, Text, BytesWritable> {
		@Override
		public void map(Object key, BytesWritable value, Context context) throws IOException, InterruptedException {
			DocSimStructure.NItemData data = new DocSimStructure.NItemData();
			VipcloudUtil.<DocSimStructure.NItemData>DeserializeObject(value.getBytes(), data);
			// language ==1 && type == 2
			if(data.data.get("language").equals("1") && data.data.get("type").equals("2")){
					context.write(new Text(key.toString()), value);
			}
		}	
	}
	public static class ProcessReducer extends Reducer<Text,BytesWritable,NullWritable,NullWritable>{
		int nCount = 0;
		SQLiteConnection db = null;
		String tempDir = "";
		String dbName = "modify_title_info.db3";
		/**
		 * Parallel buffers: rows entry i holds the bound values for the statement at sqls entry i,
		 * so both must grow and be cleared in step.
		 */
		private List<String> sqls = new ArrayList<String>();
		private List<String[]> rows = new ArrayList<String[]>();
		private Counter totalCount = null;
		private Counter successCount = null;
		
		/**
		 * This list is static and shared across reducer instances in a JVM; setup empties it
		 * before it reads the column names.
		 */
		static ArrayList<String> fields = new ArrayList<String>();
		
		protected void setup(Context context) throws IOException, InterruptedException {
			fields.clear();
			// 取得dist cach信息
			Path[] distPaths = DistributedCache.getLocalCacheFiles(context.getConfiguration());
			for(Path dpath : distPaths)	// 找到所有dist cache文件
			{
				// Only paths containing "zbs" after their first character match. Each matching
				// file contributes its non-empty lines as column names in order, and a repeated
				// name makes the CREATE TABLE fail.
				if(dpath.toString().indexOf("zbs") > 0)
				{
					BufferedReader br = new BufferedReader(new FileReader(dpath.toString()));
					String line = null;
					while ((line= br.readLine()) != null)
					{
						if(line.length() < 1) continue;
						fields.add(line);
					}
					br.close();
				}
			}

			// Tells sqlite4java where its native library lives; it is set before the connection
			// below is created.
			System.setProperty("sqlite4java.library.path", "/usr/lib64/");

			String JobDir = context.getConfiguration().get("job.local.dir");
			String taskId = context.getConfiguration().get("mapred.task.id");
			// Each task attempt gets its own directory, for example "/data/job/t2" for
			// job.local.dir "/data/job" and task id "t2".
			tempDir = JobDir + File.separator + taskId;
	
			File f = new File(tempDir);
			if(!f.exists())
				f.mkdirs();
			
			// 创建sqliteTable
			String sSqlCreate = "CREATE TABLE modify_title_info (";
			// For fields x and y this gives "CREATE TABLE modify_title_info (x text,y text)" after
			// the trim below. Names are concatenated into the SQL unquoted.
			for(String s : fields){
				sSqlCreate += String.format("%s text,",s);
			}
			// This strips the trailing comma. With no fields, it strips the opening parenthesis
			// instead, and the CREATE fails inside the try block, which fails the task.
			sSqlCreate = sSqlCreate.substring(0,sSqlCreate.length() - 1);
			sSqlCreate += ")";
			System.out.println(sSqlCreate);
		  	try{
				// The database lives in the per-task directory. A failure to open it or to create
				// the table is rethrown as IOException, which fails the task.
				db = new SQLiteConnection(new File(tempDir + File.separator + dbName));
				db.open(true);
				db.exec(sSqlCreate); 
			}catch(Exception ex){
				ex.printStackTrace();
				throw new IOException(ex);
			}
			totalCount = context.getCounter("ReducerCount", "TOTAL_COUNT");
			successCount = context.getCounter("ReducerCount", "SUCCESS_COUNT");
		}
			
		/**
		 * Grouping by key does not merge anything: each value under a key is inserted as a
		 * separate row.
		 */
		public void reduce(Text _key,Iterable<BytesWritable> inputs, Context context) throws IOException, InterruptedException{
			for(BytesWritable input : inputs){
				DocSimStructure.NItemData data = new DocSimStructure.NItemData();
				VipcloudUtil.<DocSimStructure.NItemData>DeserializeObject(input.getBytes(), data);
				
				// For fields x and y the result is "insert into modify_title_info(x,y)
				// values(?,?)", rebuilt for each record.
				String sSqlInsert = "insert into modify_title_info(";
				for(String s : fields)
					sSqlInsert += String.format("%s,",s);
				sSqlInsert = sSqlInsert.substring(0,sSqlInsert.length() - 1);
				sSqlInsert +=  ") values(";					
				String[] values = new String[fields.size()];
				int idx = 0;
				for(String s : fields)
				{
					// Missing fields become empty strings, and double quotes are replaced by
					// single quotes before binding.
					String fieldv ="";
					if(data.data.containsKey(s))
					fieldv = data.data.get(s);
					fieldv =fieldv.replaceAll("\"", "'");
					values[idx++] = fieldv;
					sSqlInsert += "?,";
				}
				sSqlInsert = sSqlInsert.substring(0,sSqlInsert.length() - 1);
				sSqlInsert += ")";
				totalCount.increment(1);
				sqls.add(sSqlInsert);
				rows.add(values);
				// A flush happens once 5001 statements are queued, so each intermediate
				// transaction commits 5001 rows.
				if(sqls.size() > 5000){
					insertSql();
				}
			}
		}
		
		protected void cleanup(Context context) throws IOException, InterruptedException {
			// Commits the final partial batch, which may be empty, before the file is closed and
			// copied.
			insertSql();
			
			//copy file
			FileSystem hdfs=FileSystem.get(context.getConfiguration());
			Path srcPath = new Path(tempDir + File.separator + dbName);
			
			// 这个路径是可以外部配置的
			String rootDir = context.getConfiguration().get("vipcloud.hdfs.proc.root.dir");
			Path dstPath;
			// Without vipcloud.hdfs.proc.root.dir the file goes to
			// /TL/extractdata/step2_zbs/modify_title_info.db3. Otherwise the root is prepended by
			// plain string concatenation.
			if(rootDir == null)
				dstPath = new Path(outputTablePath + File.separator + dbName);
			else
				dstPath = new Path(rootDir + outputTablePath + File.separator + dbName);

			// Closes the connection first, so the copy reads a database file that is no longer
			// open.
			if(db != null)
				db.dispose();
			hdfs.copyFromLocalFile(srcPath, dstPath);
		}
		
		/**
		 * The buffers are cleared only after COMMIT. An exception is thrown on and fails the task.
		 * SUCCESS_COUNT may then exceed the rows actually stored.
		 */
		public void insertSql() throws IOException{
			try{
				if(db != null){
					db.exec("BEGIN TRANSACTION;");
					for(int i = 0; i < sqls.size();++i){
						// Each statement is prepared and disposed on its own. Values bind to
						// 1-based parameters in field order.
						SQLiteStatement st = db.prepare(sqls.get(i));
						try{
							String[] values = rows.get(i);
							for(int j = 0; j < values.length; ++j){
								st.bind(j + 1, values[j]);
							}
							st.step();
						}finally{
							st.dispose();
						}
						successCount.increment(1);
					}
					db.exec("COMMIT TRANSACTION;");
					sqls.clear();
					rows.clear();
				}
			}catch(Exception e){
				e.printStackTrace();
				throw new IOException(e);
			}
		}
	}
	
	public static String inputTablePath = "/TL/extractdata/step1";
	public static String outputTablePath = "/TL/extractdata/step2_zbs";
	public static String cachePath = "/TL/extractdata/setting/fields";
		
	/**
	 * Every entry under cachePath on the default filesystem is registered as a cache file. An
	 * IOException becomes a RuntimeException and stops job setup.
	 */
	public void pre(Job job) {
		job.setJobName("extract_step2_zbs");
		//分布缓存从hdfs中读取配置文件
		FileStatus[] cacheStatus;
		try {
			URI uri = URI.create(job.getConfiguration().get("fs.default.name"));
			FileSystem fs = FileSystem.get(uri,job.getConfiguration());
			Path cachefilePath = new Path(cachePath);
			cacheStatus = fs.listStatus(cachefilePath);
			for (FileStatus cachefile : cacheStatus) {
				DistributedCache.addCacheFile(cachefile.getPath().toUri(), job.getConfiguration());
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}
	public void SetMRInfo(Job job) {
		job.setMapperClass(ProcessMapper.class);
		job.setReducerClass(ProcessReducer.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(BytesWritable.class);

		job.setInputFormatClass(SequenceFileInputFormat.class);
		// The reducer emits nothing through the context; the database file copied in cleanup is
		// the job's only output.
		job.setOutputFormatClass(NullOutputFormat.class);
		
		// 设置不要压缩
		SequenceFileOutputFormat.setCompressOutput(job, false);
		// A single reducer collects all matching records into one database file.
		job.setNumReduceTasks(1);
	}
	
	public void post(Job job){
		
	}
	public String GetHdfsInputPath() {
		return inputTablePath;
	}

	@Override
	public String GetHdfsOutputPath() {
		return outputTablePath;
	}
	
}
