/*
 * Runs a map-only job that turns each media record into relation rows across seven id lists:
 * classes, funds, media, organs, subjects, writers and titles. For every record, map takes the
 * seven lists from the record's data map and calls CreateData 56 times: once per list alone and
 * once per ordered pair of lists. Each call writes Text keys of the form id@id, each with a
 * serialized Inner2RelObject, to the named output given by its name argument, and caps the rows at
 * 35. Those names must be registered in SetMRInfo before map writes to them. The job's default
 * output goes to NullOutputFormat, so only the named outputs hold data.
 */
package com.dalvelia.vipcloud.tools.mapreduce.MR.Gen360Data.Media;

import com.dalvelia.vipcloud.tools.mapreduce.DomainObject.DomainObjectDebugBase;
import com.dalvelia.vipcloud.tools.mapreduce.MR.GenBasicObject.Media.GenMediaObjectInnerStep2;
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

/**
 * 生成360数据
 * 
 * 说明：每组关联最多截取35个
 * 
 */
public class GenMedia360Step1 implements InHdfsOutHdfsJobInfo {

	/*
	 * 输入与输出路径
	 */
	public static final String inputTablePath = "/BasicObjectInnerData/360Data/MediaObject";
	public static final String outputTablePath = "/Step8/360Media";

	/*
	 * 数据处理MAP
	 */
	public static class ProcessMap extends Mapper<Text, BytesWritable, Text, BytesWritable> {
		public String inputPath = "";
		public boolean allowInputPath = false;

		/**
		 * Shared by every CreateData call in this task; each branch sets both fields before
		 * serializing, because the object keeps whatever the previous row left.
		 */
		public Inner2RelObject tmpInner2RelObj = new Inner2RelObject();
		public BytesWritable tmpInner2RelObjData = new BytesWritable(); 

		/**
		 * Created in setup and closed in cleanup; closing it is what flushes and closes the
		 * writers opened by mos.write.
		 */
		private MultipleOutputs<WritableComparable, Writable> mos = null;

		public void setup(Context context) throws IOException,
				InterruptedException {
			inputPath = VipcloudUtil.GetInputPath((FileSplit) context
					.getInputSplit());
			allowInputPath = VipcloudUtil.isAllowInputPath(inputPath,
					inputTablePath);
			mos = new MultipleOutputs(context);
		}

		public void cleanup(Context context) throws IOException,
				InterruptedException {
			mos.close();
		}
		
		/**
		 * With relObj null, writes key@id rows for up to 35 entries of mainObj; with both lists
		 * given, writes main@rel rows for up to 35 main entries with up to 35 rel entries each.
		 * Entries are comma-separated with the id first. When blnself is true, an entry equal to
		 * the record key in single mode, or a pair of equal ids in pair mode, is skipped and does
		 * not count toward the cap.
		 */
		public void CreateData(String[] mainObj, String[] relObj,
				String outTableName,Text key ,boolean blnself) throws IOException, InterruptedException
		{
			
			byte[] inner2RelObjData = VipcloudUtil.SerializeObject(tmpInner2RelObj);
			tmpInner2RelObjData.set(inner2RelObjData, 0, inner2RelObjData.length);
			int counter =0;
			int counterj =0;
			// Both arrays non-null selects pair mode; map always passes a non-null mainObj, so a
			// null relObj is what selects single-list mode.
			if ((relObj != null & mainObj != null) & relObj != null) {
				for (int i = 0; i < mainObj.length; i++) {
					String[] strmain = mainObj[i].split(",");
					// counterj counts main entries visited, including ones whose pairs were all
					// skipped, and after 35 of them the whole call ends; for example, 40 funds
					// paired with 40 subjects yield at most 35 × 35 = 1225 rows.
					if(counterj>=35)
					{
						return;
					}
					counter=0;
					for (int j = 0; j < relObj.length; j++)
					{
						String[] strrel = relObj[j].split(",");
						// counter counts only rows written for the current main entry and is reset
						// for each one, so skipped self pairs do not use up the cap.
						if(counter>=35)
						{
							break;
						}
						if(strmain[0].equals(strrel[0]) & blnself)
						{
							//如果于自身没处理
						}
						else
						{
							String outKey = null;
							// A pair has no count of its own: sortcount is 0, not whatever an
							// earlier call left on the shared tmpInner2RelObj.
							tmpInner2RelObj.mainid = key.toString();
							tmpInner2RelObj.sortcount = 0;
							// Pair rows are keyed main id @ related id while mainid carries the
							// record key, so the same pair key can repeat across records with
							// different mainid values.
							outKey = strmain[0] + "@" + strrel[0];
							byte[] outData = VipcloudUtil.SerializeObject(tmpInner2RelObj);
							mos.write(outTableName, new Text(outKey), new BytesWritable(outData), outTableName + "/part");
							counter++;
						}
					}
					counterj++;
				}
			} else {
				if (mainObj != null) {
					for (int i = 0; i < mainObj.length; i++) {
						String[] str = mainObj[i].split(",");
						if(key.toString().equals(str[0]) & blnself)
						{
							//如果是自身不处理
						}
						else
						{
							// The cap is checked only for entries that would be written, so
							// skipped self entries never end the call; at most 35 rows are
							// written.
							if(counter>=35)
							{
								return;
							}
							String outKey = null;
							tmpInner2RelObj.mainid = key.toString();
							if(str.length>1)
							{
								// The sortcount is taken from the second comma field; an entry
								// without one gets 0. A value that is not numeric throws a
								// NumberFormatException.
								tmpInner2RelObj.sortcount= Long.valueOf(str[1]);
							}
							else
							{
								tmpInner2RelObj.sortcount= 0;
							}
							// Single-list rows are keyed record key @ entry id: record m1 with
							// entry "f7,12" gives key m1@f7 and sortcount 12.
							outKey = key.toString() + "@" + str[0];
							byte[] outData = VipcloudUtil.SerializeObject(tmpInner2RelObj);
							// The last argument sets the base file path, so rows land in files
							// under outTableName/part inside the job output directory.
							mos.write(outTableName, new Text(outKey), new BytesWritable(outData), outTableName + "/part");
							counter++;
						}
					}
				}
			}
		}

		public void map(Text key, BytesWritable values, Context context)
				throws IOException, InterruptedException {
			GenMediaObjectInnerStep2.MediaObject mediaObj = new GenMediaObjectInnerStep2.MediaObject();
			VipcloudUtil.DeserializeObject(values.getBytes(), mediaObj);
			// Each value present is split on ';' into entries here; CreateData later splits each
			// entry on ','.
			String[] medias = {};
			String[] subjects = {};
			String[] classes = {};
			String[] funds = {};
			String[] organs = {};
			String[] writers = {};
			String[] titles = {};
			// Only these seven keys are read. A list whose key is absent stays empty, and
			// CreateData then writes nothing for it, alone or in a pair: a null relObj means a
			// single list.
			for (Map.Entry<String, String> updateItem : mediaObj.data.entrySet()) {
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
			
			// Single-list rows go to the simptbl names by index, so reordering simptbl changes
			// where each list is written; here only the media list skips entries equal to the
			// record key.
			CreateData(classes, null, simptbl[0], key,false);// Class
			CreateData(funds, null, simptbl[1], key,false);// Fund
			CreateData(medias, null, simptbl[2], key,true);// MediaByCouple
			CreateData(organs, null, simptbl[3], key,false);// Organ
			CreateData(subjects, null, simptbl[4], key,false);// Subject
			CreateData(writers, null, simptbl[5], key,false);// Writer
			CreateData(titles, null, simptbl[6], key,false);// Title
			// Pair calls pass true only when a list is paired with itself, which drops pairs of an
			// id with itself.
			CreateData(classes,classes, "ClassClassRef", key,true);
			CreateData(classes,funds, "ClassFund", key,false);
			CreateData(classes,medias, "ClassMedia", key,false);
			CreateData(classes,organs, "ClassOrgan", key,false);
			CreateData(classes,subjects, "ClassSubject", key,false);
			CreateData(classes,writers, "ClassWriter", key,false);
			CreateData(classes,titles, "ClassTitle", key,false);
			CreateData(funds,classes, "FundClass", key,false);
			CreateData(funds,funds, "FundFund", key,true);
			CreateData(funds,medias, "FundMedia", key,false);
			CreateData(funds,organs, "FundOrgan", key,false);
			CreateData(funds,subjects, "FundSubject", key,false);
			CreateData(funds,writers, "FundWriter", key,false);
			CreateData(funds,titles, "FundTitle", key,false);
			CreateData(medias,classes, "MediaClass", key,false);
			CreateData(medias,funds, "MediaFund", key,false);
			CreateData(medias,medias, "MediaMediaByCouple", key,true);
			CreateData(medias,organs, "MediaOrgan", key,false);
			CreateData(medias,subjects, "MediaSubject", key,false);
			CreateData(medias,writers, "MediaWriter", key,false);
			CreateData(medias,titles, "MediaTitle", key,false);
			CreateData(organs,classes, "OrganClass", key,false);
			CreateData(organs,funds, "OrganFund", key,false);
			CreateData(organs,medias, "OrganMedia", key,false);
			CreateData(organs,organs, "OrganOrgan", key,true);
			CreateData(organs,subjects, "OrganSubject", key,false);
			CreateData(organs,writers, "OrganWriter", key,false);
			CreateData(organs,titles, "OrganTitle", key,false);
			CreateData(subjects,classes, "SubjectClass", key,false);
			CreateData(subjects,funds, "SubjectFund", key,false);
			CreateData(subjects,medias, "SubjectMedia", key,false);
			CreateData(subjects,organs, "SubjectOrgan", key,false);
			CreateData(subjects,subjects, "SubjectSubject", key,true);
			CreateData(subjects,writers, "SubjectWriter", key,false);
			CreateData(subjects,titles, "SubjectTitle", key,false);
			CreateData(writers,classes, "WriterClass", key,false);
			CreateData(writers,funds, "WriterFund", key,false);
			CreateData(writers,medias, "WriterMedia", key,false);
			CreateData(writers,organs, "WriterOrgan", key,false);
			CreateData(writers,subjects, "WriterSubject", key,false);
			CreateData(writers,writers, "WriterWriterCo", key,true);
			CreateData(writers,titles, "WriterTitle", key,false);
			CreateData(titles,classes, "TitleClass", key,false);
			CreateData(titles,funds, "TitleFund", key,false);
			CreateData(titles,medias, "TitleMedia", key,false);
			CreateData(titles,organs, "TitleOrgan", key,false);
			CreateData(titles,subjects, "TitleSubject", key,false);
			CreateData(titles,writers, "TitleWriter", key,false);
			CreateData(titles,titles, "TitleTitle", key,true);

		}
	}

	/**
	 * Every name given to mos.write must be here or in simptbl, because SetMRInfo registers
	 * exactly these names and MultipleOutputs rejects names that are not registered.
	 */
	public static String[] relTables = { 
		"ClassClassRef",
		"ClassFund",
		"ClassMedia",
		"ClassOrgan",
		"ClassSubject",
		"ClassWriter",
		"FundClass",
		"FundFund",
		"FundMedia", 
		"FundOrgan",
		"FundSubject",
		"FundWriter",
		"MediaClass",
		"MediaFund",
		"MediaMediaByCouple",
		"MediaOrgan",
		"MediaSubject",
		"MediaWriter",
		"OrganClass",
		"OrganFund",
		"OrganMedia",
		"OrganOrgan",
		"OrganSubject",
		"OrganWriter",
		"SubjectClass",
		"SubjectFund",
		"SubjectMedia",
		"SubjectOrgan",
		"SubjectSubject",
		"SubjectWriter",
		"WriterClass",
		"WriterFund",
		"WriterMedia",
		"WriterOrgan",
		"WriterSubject",
		"WriterWriterCo",
		"ClassTitle",
		"FundTitle",
		"MediaTitle",
		"OrganTitle",
		"SubjectTitle",
		"WriterTitle",
		"TitleClass",
		"TitleFund",
		"TitleMedia",
		"TitleOrgan",
		"TitleSubject",
		"TitleWriter",
		"TitleTitle" };
	
	/**
	 * Read by position in map, from Class at 0 to Title at 6.
	 */
	public static String[] simptbl = { 
		"Class",
		"Fund",
		"MediaByCouple",
		"Organ",
		"Subject",
		"Writer",
		"Title"};
		
	public void pre(Job job) {
		// 作业名为unkonw时设置默认作业名
		if (job.getJobName().equals("unkonw")) {
			job.setJobName("GenMedia360Step1");
		}
		// With no reducers, the map output is the job's final output, which here is only the named
		// outputs.
		job.setNumReduceTasks(0);
		job.getConfiguration().setLong("mapreduce.job.counters.limit", 340);
	}

	public void post(Job job) {

	}

	public String GetHdfsInputPath() {
		return inputTablePath;
	}

	public String GetHdfsOutputPath() {
		return outputTablePath;
	}

	public void SetMRInfo(Job job) {
		// JVM 重用，不限任务数
		((JobConf) job.getConfiguration()).setNumTasksToExecutePerJvm(-1);
		// 无输出目录
		job.setOutputFormatClass(NullOutputFormat.class);
		// Registers all 49 pair names and 7 single-list names with the Text key and BytesWritable
		// value types that CreateData writes.
		for (String name : relTables) {
			MultipleOutputs.addNamedOutput(job, name,
					MapSequenceFileOutputFormat.class, Text.class,
					BytesWritable.class);
		}
		for (String name : simptbl) {
			MultipleOutputs.addNamedOutput(job, name,
					MapSequenceFileOutputFormat.class, Text.class,
					BytesWritable.class);
		}
		job.setMapperClass(ProcessMap.class);
		job.setNumReduceTasks(0);
	}

	/**
	 * The value of every row written: mainid is the media record key, and sortcount is the number
	 * from the entry's second comma field or 0. It is written as UTF then long and read back in
	 * that order.
	 */
	public static class Inner2RelObject implements Writable,
			DomainObjectDebugBase {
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
