/*
 * Turns each subject record into relation rows in a job with no reduce phase. The mapper splits
 * seven semicolon-separated id lists out of the record's data map. It then calls CreateData once
 * per list and once per ordered pair of lists. Each call writes "a@b" keys, with an
 * Inner2RelObject value holding the subject key as mainid, to a named output of its own. Every
 * name map writes must be registered in SetMRInfo from relTables or simptbl. NullOutputFormat
 * leaves the named outputs as the job's only files.
 */
package com.dalvelia.vipcloud.tools.mapreduce.MR.Gen360Data.Subject;

import com.dalvelia.vipcloud.tools.mapreduce.DomainObject.DomainObjectDebugBase;
import com.dalvelia.vipcloud.tools.mapreduce.MR.GenBasicObject.Subject.GenSubjectObj;
import com.dalvelia.vipcloud.tools.mapreduce.MR.outputformat.MapSequenceFileOutputFormat;
import com.dalvelia.vipcloud.tools.mapreduce.base.InHdfsOutHdfsJobInfo;
import com.dalvelia.vipcloud.tools.mapreduce.util.VipcloudUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Map;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;

public class GenSubject360Step1 implements InHdfsOutHdfsJobInfo {

	public static final String inputTablePath = "/BasicObjectInnerData/360Data/SubjectObject"; //输入路径
	public static final String outputTablePath = "/Step8/360Subject"; //输出路径

	/**
	 * Mapreduce基本类
	 *
	 *
	 */
	public static class ProcessMap extends Mapper<Text, BytesWritable, Text, BytesWritable> {


		public String inputPath = "";
		public boolean allowInputPath = false;
		/**
		 * Reused across calls; every write sets sortcount first: 0 for a pair or an entry without a
		 * count.
		 */
		public Inner2RelObject tmpInner2RelObj = new Inner2RelObject();
		public BytesWritable tmpInner2RelObjData = new BytesWritable();			
		
		/**
		 * Created in setup and closed in cleanup. Closing flushes and closes the writer of each
		 * named output, so the files are complete only after cleanup runs.
		 */
		private MultipleOutputs<WritableComparable, Writable> mos = null;
		
		@Override
		public void setup(Context context) throws IOException, InterruptedException {

			//初始化输入输出源
			inputPath = VipcloudUtil.GetInputPath((FileSplit) context.getInputSplit());
			
			allowInputPath = VipcloudUtil.isAllowInputPath(inputPath,inputTablePath);
			
			mos = new MultipleOutputs(context); 		
		}

		@Override
		public void cleanup(Context context) throws IOException, InterruptedException {
			
			mos.close(); 
		}
		
		/**
		 * The mode depends on relObj. With two lists, each mainObj id (text before the first
		 * comma) is paired with each relObj id as "main@rel", for up to 35 main entries and 35
		 * written pairs each, so at most 1225 rows. With relObj null, each id is paired with the
		 * subject key as "key@id", up to 35 rows in all. blnself drops an entry whose id equals
		 * the other side: the rel id in pair mode, the subject key in single mode.
		 */
		public void CreateData(String[] mainObj , String[] relObj , String outTableName,Text key, boolean blnself)
				throws IOException, InterruptedException {
			
			byte[] inner2RelObjData = VipcloudUtil.SerializeObject(tmpInner2RelObj);			
			tmpInner2RelObjData.set(inner2RelObjData, 0, inner2RelObjData.length);
			int counter=0,counterj=0;
			
			// The non-short-circuit & tests both arrays. A null mainObj writes nothing in either
			// branch.
			if(relObj!=null & mainObj!=null){
				for (int i=0;i< mainObj.length;i++) {
					String[] strmain = mainObj[i].split(",");
					// counterj counts main entries visited, whether or not any pair was written,
					// so only the first 35 are used.
					if(counterj >= 35)
						return;
					counter = 0;
					for (int j=0;j < relObj.length;j++) {
						String[] strrel = relObj[j].split(",");
						// counter restarts for each main entry, and skipped self pairs do not
						// count toward the 35.
						if(counter >= 35)
							break;
						if (strmain[0].equals(strrel[0])&blnself) {
							// 自关联的相同不记录
						} else {
							
							tmpInner2RelObj.mainid = key.toString();
							tmpInner2RelObj.sortcount = 0;
							// Example: main entry "C1,3" with rel entry "F2" gives key "C1@F2".
							// sortcount stays 0 in pair mode whatever follows the comma.
							String outKey = strmain[0] + "@" + strrel[0] ;
							byte[] outData = VipcloudUtil.SerializeObject(tmpInner2RelObj);
							
							// The base path puts each named output's files in a subdirectory of
							// that name under the job output directory.
							mos.write(outTableName,new Text(outKey),new BytesWritable(outData),outTableName+"/part");
							counter++;
						}
					}
					counterj++;
				}
			}else if(mainObj!=null){ //无关联
				for (int i=0;i< mainObj.length;i++) {
					String[] str = mainObj[i].split(",");
					if (key.toString().equals(str[0]) & blnself) {
						// 自关联的相同不记录
					} else {
						// Only entries about to be written reach this check, so the call returns
						// once 35 rows exist, even if ids remain.
						if(counter >= 35)
							return;
						tmpInner2RelObj.mainid = key.toString();
						// "W9,12" yields id W9 with sortcount 12, and "W9" alone yields 0. A
						// non-numeric second field makes Long.valueOf throw NumberFormatException
						// and fails the task.
						if(str.length>1)
							tmpInner2RelObj.sortcount = Long.valueOf(str[1]);
						else
							tmpInner2RelObj.sortcount = 0;
						String outKey = key.toString() + "@" + str[0] ;
						byte[] outData = VipcloudUtil.SerializeObject(tmpInner2RelObj);
						mos.write(outTableName,new Text(outKey),new BytesWritable(outData),outTableName+"/part");
						counter++;
					}
				}
			}
		}

		/**
		 * Decodes the value into a SubjectObject whose data map supplies the lists. It makes seven
		 * single-list calls, then 49 pair calls covering every ordered pair of the seven lists,
		 * same-list pairs included.
		 */
		public void map(Text key, BytesWritable values, Context context) throws IOException, InterruptedException {
			GenSubjectObj.SubjectObject subjectObj = new GenSubjectObj.SubjectObject();
			VipcloudUtil.DeserializeObject(values.getBytes(), subjectObj);
			String[] medias = {};
			String[] subjects = {};
			String[] classes = {};
			String[] funds = {};
			String[] organs = {};
			String[] writers = {};
			String[] titles = {};
			Inner2RelObject tmpobj = new Inner2RelObject();
			
			// Any key absent from the map leaves its array empty, and CreateData then writes
			// nothing for that list, alone or in a pair: a null relObj means a single list.
			for (Map.Entry<String, String> updateItem : subjectObj.data.entrySet()) {

				if (updateItem.getKey().equals("mediaids")) {
					medias = updateItem.getValue().split(";");
				}
				if (updateItem.getKey().equals("writerids")) {
					writers = updateItem.getValue().split(";");
				}
				if (updateItem.getKey().equals("subjectids")) {
					subjects = updateItem.getValue().split(";");
				}
				if (updateItem.getKey().equals("classids")) {
					classes = updateItem.getValue().split(";");
				}
				if (updateItem.getKey().equals("organids")) {
					organs = updateItem.getValue().split(";");
				}
				if (updateItem.getKey().equals("funds")) {
					funds = updateItem.getValue().split(";");
				}
				if (updateItem.getKey().equals("hindexinfo")) {
					titles = updateItem.getValue().split(";");
				}
				
			}
			
			// Only Subject passes true among the singles, dropping an entry equal to the record's
			// own key.
			CreateData(classes,null,"Class",key,false);
			CreateData(funds,null,"Fund",key,false);
			CreateData(medias,null,"Media",key,false);
			CreateData(organs,null,"Organ",key,false);
			CreateData(subjects,null,"Subject",key,true);
			CreateData(writers,null,"Writer",key,false);
			CreateData(titles,null,"Title",key,false);
			
			// Same-list pairs pass true, so an id is never paired with itself. Pairs of two
			// different lists keep equal ids.
			CreateData(classes,classes,"ClassClassRef",key,true);
			CreateData(classes,funds,"ClassFund",key,false);
			CreateData(classes,medias,"ClassMedia",key,false);
			CreateData(classes,organs,"ClassOrgan",key,false);
			CreateData(classes,subjects,"ClassSubject",key,false);
			CreateData(classes,writers,"ClassWriter",key,false);
			CreateData(classes,titles,"ClassTitle",key,false);
			
			CreateData(funds,classes,"FundClass",key,false);
			CreateData(funds,funds,"FundFund",key,true);
			CreateData(funds,medias,"FundMedia",key,false);
			CreateData(funds,organs,"FundOrgan",key,false);
			CreateData(funds,subjects,"FundSubject",key,false);
			CreateData(funds,writers,"FundWriter",key,false);
			CreateData(funds,titles,"FundTitle",key,false);
			
			CreateData(medias,classes,"MediaClass",key,false);
			CreateData(medias,funds,"MediaFund",key,false);
			CreateData(medias,medias,"MediaMediaByCouple",key,true);
			CreateData(medias,organs,"MediaOrgan",key,false);
			CreateData(medias,subjects,"MediaSubject",key,false);
			CreateData(medias,writers,"MediaWriter",key,false);
			CreateData(medias,titles,"MediaTitle",key,false);
			
			CreateData(organs,classes,"OrganClass",key,false);
			CreateData(organs,funds,"OrganFund",key,false);
			CreateData(organs,medias,"OrganMedia",key,false);
			CreateData(organs,organs,"OrganOrgan",key,true);
			CreateData(organs,subjects,"OrganSubject",key,false);
			CreateData(organs,writers,"OrganWriter",key,false);
			CreateData(organs,titles,"OrganTitle",key,false);
			
			CreateData(subjects,classes,"SubjectClass",key,false);
			CreateData(subjects,funds,"SubjectFund",key,false);
			CreateData(subjects,medias,"SubjectMedia",key,false);
			CreateData(subjects,organs,"SubjectOrgan",key,false);
			CreateData(subjects,subjects,"SubjectSubject",key,true);
			CreateData(subjects,writers,"SubjectWriter",key,false);
			CreateData(subjects,titles,"SubjectTitle",key,false);

			
			CreateData(writers,classes,"WriterClass",key,false);
			CreateData(writers,funds,"WriterFund",key,false);
			CreateData(writers,medias,"WriterMedia",key,false);
			CreateData(writers,organs,"WriterOrgan",key,false);
			CreateData(writers,subjects,"WriterSubject",key,false);
			CreateData(writers,writers,"WriterWriterCo",key,true);	
			CreateData(writers,titles,"WriterTitle",key,false);
			
			CreateData(titles,classes,"TitleClass",key,false);
			CreateData(titles,funds,"TitleFund",key,false);
			CreateData(titles,medias,"TitleMedia",key,false);
			CreateData(titles,organs,"TitleOrgan",key,false);
			CreateData(titles,subjects,"TitleSubject",key,false);
			CreateData(titles,writers,"TitleWriter",key,false);
			CreateData(titles,titles,"TitleTitle",key,true);
			

		}
	}

	/**
	 * The 49 pair output names. Each must match a name map passes to CreateData, because
	 * MultipleOutputs rejects writes to an unregistered name.
	 */
	public static String[] relTables = {"ClassClassRef", "ClassFund", "ClassMedia", "ClassOrgan", "ClassSubject",
		"ClassWriter", "FundClass", "FundFund", "FundMedia", "FundOrgan", "FundSubject", "FundWriter", 
		"MediaClass","MediaFund", "MediaMediaByCouple", "MediaOrgan" , "MediaSubject", "MediaWriter", "OrganClass", "OrganFund" ,
		"OrganMedia", "OrganOrgan", "OrganSubject", "OrganWriter", "SubjectClass",
		"SubjectFund", "SubjectMedia", "SubjectOrgan", "SubjectSubject", "SubjectWriter", "WriterClass", "WriterFund",
		"WriterMedia", "WriterOrgan", "WriterSubject", "WriterWriterCo", 
		"ClassTitle", "FundTitle", "MediaTitle", "OrganTitle", "SubjectTitle", "WriterTitle",
		"TitleClass", "TitleFund", "TitleMedia", "TitleOrgan", "TitleSubject", "TitleWriter", "TitleTitle",};
	
	/**
	 * The seven single-list output names, registered the same way.
	 */
	public static String[] simptbl = {"Class",  "Fund",  "Media",  "Organ",  "Subject",  "Writer",  "Title",};

	/**
	 * 预处理job的配置信息
	 *
	 */
	public void pre(Job job) {
		job.setJobName("GenSubject360Step1");
		// With zero reducers the map output is final. SetMRInfo sets this again.
		job.setNumReduceTasks(0);
		job.getConfiguration().setLong("mapreduce.job.counters.limit", 340);
	}

	public void post(Job job) {

	}

	/**
	 * 返回输入的HDFS路径
	 *
	 */
	public String GetHdfsInputPath() {
		// Fixed input path. setup compares each split's path against it.
		return inputTablePath;
	}
	
	/**
	 * 返回输出的HDFS路径
	 *
	 */
	public String GetHdfsOutputPath() {
		return outputTablePath;
	}


	/**
	 * 设置MR中各类或者默认项
	 *
	 */
	public void SetMRInfo(Job job) {
		
		
		((JobConf)(job.getConfiguration())).setNumTasksToExecutePerJvm(-1);
		// Rows reach disk only through the named outputs registered below.
		job.setOutputFormatClass(NullOutputFormat.class);
		
		for (String name : relTables) { 	
			// Each named output uses MapSequenceFileOutputFormat with Text keys and BytesWritable
			// values, the types CreateData writes.
			MultipleOutputs.addNamedOutput(job, name,  MapSequenceFileOutputFormat.class, Text.class,BytesWritable.class);	
		}
		
		for (String name : simptbl) { 	
			MultipleOutputs.addNamedOutput(job, name,  MapSequenceFileOutputFormat.class, Text.class,BytesWritable.class);	
		}
		
		job.setMapperClass(ProcessMap.class);
		job.setNumReduceTasks(0);
	}

		
	/**
	 * Row value written by CreateData. write and readFields share the order mainid then sortcount,
	 * and writeUTF limits mainid to 65535 encoded bytes.
	 */
	public static class Inner2RelObject implements Writable,DomainObjectDebugBase {
		public String mainid = "";
		public long sortcount = 0;
		

		public void DebugLog(String id) {
			System.out.println("keyid:" + id);
			System.out.println("mainid:" + mainid);
			System.out.println("sortcount:" + sortcount);

		}

		public void write(DataOutput out) throws IOException {
			out.writeUTF(mainid);
			out.writeLong(sortcount);

		}

		public void readFields(DataInput in) throws IOException {
			mainid = in.readUTF();
			sortcount = in.readLong();

		}
	}
	
}
