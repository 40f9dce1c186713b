/*
 * Exports step-one records into a single SQLite file on HDFS. The mapper deserializes each record
 * and keeps it only when "language" is "1" and "type" is "1". pre has to register the field files
 * under cachePath in the distributed cache before the job runs. The reducer's setup reads the
 * column names from the cached file whose path contains "zk" and creates a table of text columns.
 * reduce turns each record into a queued parameterized insert, insertSql writes queued rows inside
 * a transaction, and cleanup writes the rest, closes the connection and uploads the file.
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

public class step2_zk implements  InHdfsOutHdfsJobInfo
{
	public static class ProcessMapper extends Mapper<Object, BytesWritable, Text, BytesWritable> 
	{

		@Override
		public void map(Object key, BytesWritable value,
				Mapper<Object, BytesWritable, Text, BytesWritable>.Context context)
				throws IOException, InterruptedException 
		{
			// Each call deserializes into a new item, so nothing leaks between records.
			DocSimStructure.NItemData item =  new DocSimStructure.NItemData();
			VipcloudUtil.DeserializeObject(value.getBytes(), item);
			
			// Records pass only when language is "1" and type is "1"; the value bytes are
			// forwarded unchanged under a Text copy of the key.
			if(item.data.get("language").equals("1") && item.data.get("type").equals("1")){
				context.write(new Text(key.toString()), value);
			}
			
			
		}
	}

	//主要工作在于将处理结果写入到sqlite3
		public static class ProcessReducer extends Reducer<Text, BytesWritable, NullWritable, NullWritable> 
		{
			int nCount = 0;
			SQLiteConnection db = null;
			String tempDir = "";
			String dbName = "modify_title_info.db3";
			/**
			 * sqls and rows are index-aligned: statement i is bound with row i in insertSql, so
			 * they grow and clear together.
			 */
			private List<String> sqls = new ArrayList<String>();
			private List<String[]> rows = new ArrayList<String[]>();
			private Counter totalCount = null;
			private Counter successCount = null;
			
			/**
			 * Static, so it is shared by every reducer instance in the JVM; setup empties it before
			 * it reads the column names.
			 */
			static ArrayList<String> fields =  new ArrayList<String>();
			
			@Override
			protected void setup(Reducer<Text, BytesWritable, NullWritable, NullWritable>.Context context)
					throws IOException, InterruptedException {

				// Emptying the shared list first keeps a reused JVM from appending the names a
				// second time.
				fields.clear();
				Path[] files = DistributedCache.getLocalCacheFiles(context.getConfiguration());
				for (Path file : files) 
				{
					// Only cache files whose local path contains "zk" are read. Each non-empty
					// line is one column name, and file order sets the column order used by CREATE
					// and INSERT alike.
					if(file.toString().indexOf("zk")>0){
						BufferedReader br = new BufferedReader(new FileReader(file.toString()));
						String tempString = null;
						while ((tempString = br.readLine()) != null) {
							if(tempString.length()<1)
								continue;
							  
							fields.add(tempString);  
						}
						br.close();  
					}
				}
				
				// This sets where sqlite4java looks for its native library; it must be set before
				// the connection is created.
				System.setProperty("sqlite4java.library.path", "/usr/lib64/");
				
				String JobDir =  context.getConfiguration().get("job.local.dir");
				String taskId = context.getConfiguration().get("mapred.task.id");
				
				// The per-task directory, named by mapred.task.id, keeps each attempt's database
				// file separate.
				tempDir = JobDir + File.separator + taskId;
				File temp = new File(tempDir);
				if(!temp.exists()){
					temp.mkdirs();
				}
				//构建数据库
				
					String sSqlCreate = "CREATE TABLE modify_title_info (";
				
					// For names "title" and "author", the loop yields "(title text,author text,"
					// and the trim and ")" close it as "(title text,author text)".
					for (String key : fields) 
					{
						sSqlCreate += String.format("%s text,", key);
					}
					
					sSqlCreate = sSqlCreate.substring(0, sSqlCreate.length()-1);
					sSqlCreate += ")";
					
					System.out.println(sSqlCreate);
					try 
					{
						db = new SQLiteConnection(new File(tempDir + File.separator + dbName));
						// The file is created if absent. Any open or CREATE failure becomes an
						// IOException, so the task fails rather than continuing.
						db.open(true);
						db.exec(sSqlCreate);
					} catch (Exception e) {
						e.printStackTrace();
						throw new IOException(e);
					}
				
			
				totalCount = context.getCounter("ReducerCount", "TOTAL_COUNT");
				successCount = context.getCounter("ReducerCount", "SUCCESS_COUNT");
			}
			@Override
			public void reduce(Text key, Iterable<BytesWritable> values,
							Reducer<Text, BytesWritable, NullWritable, NullWritable>.Context context)
							throws IOException, InterruptedException {
				// Every value for a key is written as a separate row; the key is not stored.
				for(BytesWritable data : values)
				{
					DocSimStructure.NItemData item =  new DocSimStructure.NItemData();
					VipcloudUtil.DeserializeObject(data.getBytes(), item);
				
					String sSqlInsert = "insert into modify_title_info(";
					
					for (String field : fields) {
						sSqlInsert += String.format("%s,", field);
					}
					sSqlInsert = sSqlInsert.substring(0, sSqlInsert.length()-1);
					
					sSqlInsert += ") values(";
					
					String[] row = new String[fields.size()];
					int n = 0;
					for (String field : fields) {
						// Absent fields become empty strings, and " becomes ', so a "quoted" value
						// is stored as a 'quoted' value.
						String value = "";
						if(item.data.containsKey(field))
						{
							value = item.data.get(field).replaceAll("\"", "'");
						}
						// Placeholders keep values out of the SQL text; row[n] is bound to
						// parameter n+1.
						sSqlInsert += "?,";
						row[n++] = value;
					}
					
					sSqlInsert = sSqlInsert.substring(0, sSqlInsert.length() - 1);
					sSqlInsert += ")";
					
					totalCount.increment(1);
					sqls.add(sSqlInsert); 
					rows.add(row);
					
					// A batch is written once more than 5000 rows are queued, that is at 5001
					// rows; the remaining rows wait for cleanup.
					if(sqls.size() > 5000){
						insertSql();
					}
						
				}
				
			}
			
			@Override
			protected void cleanup(Reducer<Text, BytesWritable, NullWritable, NullWritable>.Context context) throws IOException, InterruptedException {
				// Queued rows must be written before dispose closes the connection, and the copy
				// comes last so it reads the finished file.
				insertSql();
				
				FileSystem hdfs= FileSystem.get(context.getConfiguration());
				Path srcPath   =  new Path(tempDir + File.separator + dbName);
				Path dstPath  = null ;
				
				// A set root directory is concatenated directly in front of outputTablePath. For
				// example, "/root" gives /root/TL/extractdata/step2_zk/modify_title_info.db3.
				String rootDirPath = context.getConfiguration().get("vipcloud.hdfs.proc.root.dir");
				
				if(rootDirPath == null){
					dstPath = new Path(outputTablePath+File.separator+dbName);
				}else{
					dstPath = new Path(rootDirPath+outputTablePath+File.separator+dbName);
				}
				
				if(db != null){
					db.dispose();
				}
				hdfs.copyFromLocalFile(srcPath, dstPath);
				
			}
			
			/**
			 * All queued statements run in one transaction, with row[j] bound to 1-based parameter
			 * j+1. Statements are disposed in finally. The lists are cleared only after COMMIT, so
			 * a failure leaves them intact and is rethrown as IOException. With no connection,
			 * nothing is written.
			 */
			public  void insertSql() throws IOException{
				//批量插入数据库
				try 
				{
					if(db != null){
						db.exec("BEGIN TRANSACTION;");	
						for (int i =0; i < sqls.size(); i++) {
							SQLiteStatement st = db.prepare(sqls.get(i));
							try {
								String[] row = rows.get(i);
								for (int j = 0; j < row.length; j++) {
									st.bind(j + 1, row[j]);
								}
								st.step();
							} finally {
								st.dispose();
							}
							successCount.increment(1);
						}
						db.exec("COMMIT TRANSACTION;");
						sqls.clear();						
						rows.clear();
					}

				} catch (Exception e) {
					e.printStackTrace();
					throw new IOException(e);
				}
			}
		}
		
	public static String inputTablePath = "/TL/extractdata/step1";
	public static String outputTablePath = "/TL/extractdata/step2_zk";
	public static String cachePath = "/TL/extractdata/setting/fields";
	
	@Override
	public void pre(Job job) 
	{
		job.setJobName("extract_step2_zk");
		
		//添加文件缓存
		try
		{
			// pre adds every file under cachePath on the default file system to the distributed
			// cache, and the reducer chooses among them by path. An IOException aborts setup as a
			// RuntimeException.
			URI uri = URI.create(job.getConfiguration().get("fs.default.name"));
			FileSystem hdfs = FileSystem.get(uri,job.getConfiguration());  
			
			Path path = new Path(cachePath);
			FileStatus[] files = hdfs.listStatus(path);
			for (FileStatus file : files) {
				DistributedCache.addCacheFile(file.getPath().toUri(), job.getConfiguration());
			}
				
		} catch (IOException e){
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		
	}

	@Override
	public void SetMRInfo(Job job) 
	{
		//设置执行的map和reduce
				job.setMapperClass(step2_zk.ProcessMapper.class);
				job.setReducerClass(step2_zk.ProcessReducer.class);
				// The map output key and value classes are declared because they are not the
				// reducer's NullWritable output types.
				job.setMapOutputKeyClass(Text.class);
				job.setMapOutputValueClass(BytesWritable.class);
				
				//输入的格式
				job.setInputFormatClass(SequenceFileInputFormat.class);

				//不需要输出
				job.setOutputFormatClass(NullOutputFormat.class);
				SequenceFileOutputFormat.setCompressOutput(job, false);
				
			    // One reducer, so every kept record ends up in the same database file.
			    job.setNumReduceTasks(1);
				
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
