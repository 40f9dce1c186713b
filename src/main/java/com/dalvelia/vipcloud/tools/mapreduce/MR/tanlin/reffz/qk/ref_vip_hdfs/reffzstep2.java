/*
 * Runs one MapReduce step that cleans serialized Structure.NItemData records and tags each one
 * with codes looked up from its media_c value. pre must run before the tasks start: it adds every
 * file under cachePath to the distributed cache. ProcessMapper.setup then reads those files into
 * static lookup tables, choosing the table by a substring of each file name. setup also fills the
 * shared static field list, which map walks to clean each field in place; map then builds gch5s
 * and drops any record that ends up with no code. ProcessReducer writes each map output unchanged
 * under its _keyid.
 */
package com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.reffz.qk.ref_vip_hdfs;

import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.FliterString;
import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.Structure;
import com.dalvelia.vipcloud.tools.mapreduce.base.InHdfsOutHdfsJobInfo;
import com.dalvelia.vipcloud.tools.mapreduce.util.VipcloudUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.log4j.Logger;

public class reffzstep2 implements InHdfsOutHdfsJobInfo {
	private static Logger logger = Logger.getLogger(reffzstep2.class);

	public static String inputTablePath = "/TL/reffz/refhdfs/reffzstep0";
	public static String outputTablePath = "/TL/reffz/refhdfs/reffzstep2";
	/**
	 * HDFS directory whose files pre ships to the tasks; setup picks each file's table by a name
	 * token such as NameGch or DelChar4Title.
	 */
	public static String cachePath="/TL/reffz/setting";
	/**
	 * The tables are static and so live once per JVM; setup clears and reloads them, and map and
	 * name2gchs only read them.
	 */
	public static class ProcessMapper extends Mapper<Object, BytesWritable, Text, BytesWritable> {
		static ArrayList<String> hmDelChar4Title = new ArrayList<String>();
		static ArrayList<String> hmDelChar4Writer = new ArrayList<String>();
		static ArrayList<String> hmDelSurfix4Title = new ArrayList<String>();
		static ArrayList<String> hmDelSurfix4Writer = new ArrayList<String>();
		static HashMap<String, String> hmReplace4Writer = new HashMap<String, String>();
		/**
		 * Maps a raw media name to its codes, read from NameGch lines of the form code★name; a
		 * name that appears on several lines collects every code.
		 */
		static HashMap<String, ArrayList<String>> hmNameGch = new HashMap<String, ArrayList<String>>();
		static ArrayList<String> hmDelChar4Name = new ArrayList<String>(); 
		static HashMap<String, String> hmReplace4Name = new HashMap<String, String>();
		/**
		 * hmNameGch re-keyed by the normalized name (Replace4Name pairs applied first, then
		 * DelChar4Name deletions); names that normalize to the same key share one merged code
		 * list.
		 */
		static HashMap<String, ArrayList<String>> hmNameGchStd = new HashMap<String, ArrayList<String>>();
		

		
		
		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			try {
				// The local job runner runs every map task in one JVM: start each task from empty
				// collections so they hold only what the settings files give.
				list.clear();
				hmDelChar4Title.clear();
				hmDelChar4Writer.clear();
				hmDelSurfix4Title.clear();
				hmDelSurfix4Writer.clear();
				hmReplace4Writer.clear();
				hmNameGch.clear();
				hmDelChar4Name.clear();
				hmReplace4Name.clear();
				hmNameGchStd.clear();
				// These are the fields map rewrites, and map expects a value for every one of them
				// in each record's data.
				list.add("_keyid");
				list.add("title_c");
				list.add("title_e");
				list.add("beginpage");
				list.add("num");
				list.add("showwriter");
				list.add("years");				
				list.add("gch5");
				list.add("media_c");
				list.add("firstwriter");
				
				Path[] cachefiles = DistributedCache.getLocalCacheFiles(context.getConfiguration());
				for (Path file : cachefiles) {
					// indexOf > 0 matches the token anywhere after the first character of the
					// local cache path, which in effect means anywhere in the file name.
					if (file.toString().indexOf("NameGch") > 0) {
						BufferedReader br = new BufferedReader(new FileReader(file.toString()));
						String line;
						while ((line = br.readLine()) != null) {
							if (line.length() < 1)
								continue;
							// A line with fewer than two columns throws on linelist[1] inside the
							// try, so it is only logged and skipped.
							String[] linelist = line.split("★");
							try {
								String gch = linelist[0];
								String name = linelist[1];
								ArrayList<String> gchlist = new ArrayList<String>();

								if (hmNameGch.containsKey(name)) {
									gchlist = hmNameGch.get(name);
								}
								gchlist.add(gch);
								hmNameGch.put(name, gchlist);
							} catch (Exception e) {
								logger.info("namegch:" + line);
							}
						}
						br.close();
					}

					if (file.toString().indexOf("Replace4Name") > 0) {
						BufferedReader br = new BufferedReader(new FileReader(file.toString()));
						String line;
						while ((line = br.readLine()) != null) {
							if (line.length() < 1)
								continue;
							String[] linelist = line.split("★");
							try {
								// A later line with the same find text overwrites the earlier
								// replacement.
								hmReplace4Name.put(linelist[0], linelist[1]);
							} catch (Exception e) {
								logger.info("Replace4Name:" + line);
							}
						}
						br.close();
					}
					if (file.toString().indexOf("Replace4Writer") > 0) {
						BufferedReader br = new BufferedReader(new FileReader(file.toString()));
						String line;
						while ((line = br.readLine()) != null) {
							if (line.length() < 1)
								continue;
							String[] linelist = line.split("★");
							try {
								hmReplace4Writer.put(linelist[0], linelist[1]);
							} catch (Exception e) {
								logger.info("Replace4Writer:" + line);
							}
						}
						br.close();
					}
					if (file.toString().indexOf("DelChar4Name") > 0) {
						BufferedReader br = new BufferedReader(new FileReader(file.toString()));
						String line;
						while ((line = br.readLine()) != null) {
							if (line.length() < 1)
								continue;
							// Each non-empty line is a literal substring, deleted wherever it
							// occurs in a name.
							hmDelChar4Name.add(line);
						}
						br.close();
					}
					if (file.toString().indexOf("DelChar4Title") > 0) {
						BufferedReader br = new BufferedReader(new FileReader(file.toString()));
						String line;
						while ((line = br.readLine()) != null) {
							if (line.length() < 1)
								continue;
							hmDelChar4Title.add(line);
						}
						br.close();
					}

					if (file.toString().indexOf("DelChar4Writer") > 0) {
						BufferedReader br = new BufferedReader(new FileReader(file.toString()));
						String line;
						while ((line = br.readLine()) != null) {
							if (line.length() < 1)
								continue;
							hmDelChar4Writer.add(line);
						}
						br.close();
					}
					if (file.toString().indexOf("DelSurfix4Title") > 0) {
						BufferedReader br = new BufferedReader(new FileReader(file.toString()));
						String line;
						while ((line = br.readLine()) != null) {
							if (line.length() < 1)
								continue;
							hmDelSurfix4Title.add(line);
						}
						br.close();
					}
					if (file.toString().indexOf("DelSurfix4Writer") > 0) {
						BufferedReader br = new BufferedReader(new FileReader(file.toString()));
						String line;
						while ((line = br.readLine()) != null) {
							if (line.length() < 1)
								continue;
							hmDelSurfix4Writer.add(line);
						}
						br.close();
					}
				}
				
				// normalize media names so they can be matched against normalized input
				Iterator entryng = hmNameGch.entrySet().iterator();
				while (entryng.hasNext()){
					Map.Entry<String,  ArrayList<String>> gchname =(Map.Entry<String,  ArrayList<String>>) entryng.next();  
					String key = gchname.getKey();  
					
					Iterator entry = hmReplace4Name.entrySet().iterator();
					while (entry.hasNext()){
						Map.Entry<String,String> rwname =(Map.Entry<String, String>) entry.next();  
						key=key.replace(rwname.getKey(), rwname.getValue());
					}
					 Iterator<String> itDelChar4Name = hmDelChar4Name.iterator();
			            while(itDelChar4Name.hasNext()){
			            	String DelChar4Name=itDelChar4Name.next();
			            	key=key.replace(DelChar4Name, "") ;
			            }							
					ArrayList<String> value =  gchname.getValue();
					// value is the list object held in hmNameGch, so merging with an earlier key
					// adds that key's codes to this list as well.
					if (hmNameGchStd.containsKey(key)){
						 ArrayList<String> tv= hmNameGchStd.get(key);
						 value.addAll(tv);
					}
					hmNameGchStd.put(key, value);
				}
			} catch (Exception ioe) {
				ioe.printStackTrace();
				// Any load failure fails the task instead of letting it run with partial tables.
				throw new IOException(ioe);
			}
		}

		@Override
		public void map(Object key, BytesWritable value, Context context) throws IOException, InterruptedException {
			Structure.NItemData refObj = new Structure.NItemData();
			VipcloudUtil.DeserializeObject(value.getBytes(), refObj);
			// Only records whose type is "0" or "1" go on; all others produce no output.
			if (!(refObj.data.get("type").equals("1")||
					refObj.data.get("type").equals("0")
					))
				return;
			for (String field : list) {
				 String sValue =refObj.data.get(field);
				 if(field.equals("title_c")){
	    			   Iterator<String> it = hmDelSurfix4Title.iterator();
		                while(it.hasNext()){
		                	String DelSurfix4Title=it.next();
		    				 int nLen = DelSurfix4Title.length() ;      
		    				 // Suffixes are stripped repeatedly but never down to the suffix
		    				 // itself. With suffix "研究" (nLen 2), "ABC研究研究" becomes "ABC研究" and
		    				 // then "ABC". "研究研究" becomes "研究", reaches length 2 <= nLen, and
		    				 // stops there.
		    				 if(sValue.length() > nLen && nLen!=0){
		    					 try {
									while (sValue.substring(sValue.length() - nLen).equals(DelSurfix4Title)) {
										 sValue = sValue.substring(0,sValue.length() - nLen);
										 if (sValue.length() <= nLen) {
												break;
											}
									}
								} catch (Exception e) {
									logger.info(DelSurfix4Title+";"+sValue);
								}     					
		    					 
		    				 }
		                }
		                // remove_1 runs after suffix stripping, so the suffixes are matched
		                // against the text before remove_1 changes it.
		                sValue = FliterString.remove_1(sValue);
		                Iterator<String> itDelChar4Title = hmDelChar4Title.iterator();
			            while(itDelChar4Title.hasNext()){
			            	String DelChar4Title=itDelChar4Title.next();
			            	sValue=sValue.replace(DelChar4Title, "") ;
			            }		
		    			}
				
				if(field.equals("media_c")){
					// These are the same Replace4Name and DelChar4Name steps used to build the
					// hmNameGchStd keys, so the cleaned media_c can be looked up in that table
					// directly.
					Iterator entry = hmReplace4Name.entrySet().iterator();
					while (entry.hasNext()){
						Map.Entry<String,String> rwname =(Map.Entry<String, String>) entry.next();  
						sValue=sValue.replace(rwname.getKey(), rwname.getValue());
					}
					 Iterator<String> itDelChar4Name = hmDelChar4Name.iterator();
			            while(itDelChar4Name.hasNext()){
			            	String DelChar4Name=itDelChar4Name.next();
			            	sValue=sValue.replace(DelChar4Name, "") ;
			            }
				}
				if(field.equals("beginpage")){
					sValue=FliterString.remove_1(sValue);
				}
				if(field.equals("showwriter")){
					sValue=FliterString.remove_3(sValue);
					sValue=FliterString.remove_5(sValue);
				}
				if(field.equals("firstwriter")){
					sValue=FliterString.remove_3(sValue);					
				}
				if(field.equals("title_e")){
					sValue=FliterString.remove_6(sValue);
				}
				// Every field is treated the same way here: ★ (the settings-file separator) is
				// removed, full-width spaces become ASCII spaces, and the result is trimmed.
				sValue=sValue.replace("★", "");
				sValue=sValue.replace("　", " ");
				sValue = sValue.trim();
				refObj.data.put(field, sValue);				
			}
			
			// title_chs is derived from the title_c value that was already cleaned in the loop
			// above.
			refObj.data.put("title_chs", FliterString.remove_5(refObj.data.get("title_c")));
			String gch5s="";
			String name_1 = refObj.data.get("media_c");
			// The cleaned media name is looked up in three forms: as is, after remove_1, and after
			// remove_4. Codes from each match are appended in that order, followed by the record's
			// own gch5.
			gch5s=name2gchs(name_1,gch5s);
			String name_2 = FliterString.remove_1(name_1);
			gch5s=name2gchs(name_2,gch5s);
			String name_3 = FliterString.remove_4(name_1);
			gch5s=name2gchs(name_3,gch5s);
			if(!refObj.data.get("gch5").isEmpty())
			{
				gch5s=gch5s+" "+refObj.data.get("gch5");
			}
			gch5s=gch5s.trim();
			refObj.data.put("gch5s", gch5s);
			// A record with no matched code and an empty gch5 is dropped here.
			if(refObj.data.get("gch5s").isEmpty()){
				return;
			}
			// This runs after the cleaning loop, so an empty showwriter takes the already cleaned
			// firstwriter.
			if(refObj.data.get("showwriter").isEmpty())
				refObj.data.put("showwriter", refObj.data.get("firstwriter"));
			refObj.data.put("flag", "0");
			byte[] outData = VipcloudUtil.SerializeObject(refObj);
			// Keying by _keyid sends all records with the same id to one reduce call.
			context.write(new Text(refObj.data.get("_keyid")), new BytesWritable(outData));
		}
		
		/**
		 * Returns gch5s unchanged when input is empty or not in hmNameGchStd. Otherwise it appends
		 * the matched codes, space-separated, with any inner spaces removed. For example, gch5s ""
		 * with codes ["A 1","B2"] builds "A1 B2 ", which gives " A1 B2" and is trimmed to "A1 B2".
		 */
		private String name2gchs(String input,String gch5s){
			String name=input;
			String output="";
		
			if(input.isEmpty())
				return gch5s;
			if (hmNameGchStd.containsKey(name)){
				ArrayList<String> gchlist = new ArrayList<String>();
				gchlist=  hmNameGchStd.get(name);
				StringBuilder sb = new StringBuilder();
				for(String gch:gchlist) {
					sb.append(gch.replace(" ", "")+" ");
				}			
				output=gch5s+" "+sb.toString().trim();
			}else
			{
				output=gch5s;
			}			
			return output.trim();
		}
	}

	/**
	 * Filled by ProcessMapper.setup; being static, it is shared by every mapper in the same JVM.
	 */
	public static ArrayList<String> list = new ArrayList<String>();

	public static class ProcessReducer extends Reducer<Text, BytesWritable, Text, BytesWritable> {
		@Override
		public void reduce(Text key, Iterable<BytesWritable> values, Context context)
				throws IOException, InterruptedException {
			// The bytes written are the incoming value itself; the deserialized refObj is not what
			// gets written.
			for (BytesWritable value : values) {	
				Structure.NItemData refObj = new Structure.NItemData();
				VipcloudUtil.DeserializeObject(value.getBytes(), refObj);
				context.write(key, value);
			}
		}
	}

	@Override
	public void pre(Job job) {
		job.setJobName("reffzstep2");
		Configuration conf = job.getConfiguration();
		try {
			// Resolves the default filesystem from fs.default.name, then lists cachePath
			// non-recursively and adds every entry it finds.
			URI href = URI.create(conf.get("fs.default.name"));
			FileSystem hdfs = FileSystem.get(href, conf);
			Path listf = new Path(cachePath);
			FileStatus stats[] = hdfs.listStatus(listf);
			for (FileStatus file : stats) {
				DistributedCache.addCacheFile(file.getPath().toUri(), conf);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// An unreadable cache directory stops job setup rather than letting the mappers run
			// without their tables.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void SetMRInfo(Job job) {
		// 设置map和reduce处理类
		job.setMapperClass(ProcessMapper.class);
		job.setReducerClass(ProcessReducer.class);
		// Map Reduce输出的Key/Value类型
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(BytesWritable.class);
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(BytesWritable.class);
		// 输入/输出数据的格式Class
		job.setInputFormatClass(SequenceFileInputFormat.class);
		job.setOutputFormatClass(SequenceFileOutputFormat.class);
		SequenceFileOutputFormat.setCompressOutput(job, true);// 设置选项决定输出文件是否被压缩
		// 40 reducers split the records by _keyid hash across 40 compressed output files.
		job.setNumReduceTasks(40);
		// Reducers are not scheduled until 90% of map tasks have finished.
		job.getConfiguration().setFloat("mapred.reduce.slowstart.completed.maps", 0.9f);
	}

	@Override
	public void post(Job job) {

	}

	@Override
	public String GetHdfsInputPath() {
		// The input is a sequence file of serialized records, as set in SetMRInfo.
		return inputTablePath;
	}

	@Override
	public String GetHdfsOutputPath() {
		// The output is records in the same serialized form, with the cleaned fields plus
		// title_chs, gch5s and flag.
		return outputTablePath;
	}
}
