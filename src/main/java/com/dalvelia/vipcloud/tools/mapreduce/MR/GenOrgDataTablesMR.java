/*
 * A map-only Hadoop job that reads serialized title records and flattens each record's key/value
 * map into a TitleInfo. It writes two named sequence-file outputs: one TitleInfo per input record,
 * and one TitleRefFst per non-empty, non-"0" reference id. pre registers gch-related data with
 * CreateDistributedCacheData before submission. Each mapper's setup loads that data into the
 * shared static cacheDataMgr, and map uses it to fill in missing media ids. SetMRInfo sets zero
 * reducers and NullOutputFormat, so all output goes through MultipleOutputs, which setup creates
 * and cleanup must close.
 */
package com.dalvelia.vipcloud.tools.mapreduce.MR;

import com.dalvelia.vipcloud.tools.mapreduce.DomainObject.DomainObjectDebugBase;
import com.dalvelia.vipcloud.tools.mapreduce.MR.GenBasicObject.Title.GenTitleObject;
import com.dalvelia.vipcloud.tools.mapreduce.MR.GenCacheData.CacheDataMgr;
import com.dalvelia.vipcloud.tools.mapreduce.MR.GenCacheData.CreateDistributedCacheData;
import com.dalvelia.vipcloud.tools.mapreduce.MR.outputformat.MapSequenceFileOutputFormat;
import com.dalvelia.vipcloud.tools.mapreduce.base.InHdfsOutHdfsJobInfo;
import com.dalvelia.vipcloud.tools.mapreduce.util.JobConfUtil;
import com.dalvelia.vipcloud.tools.mapreduce.util.TwoItemData;
import com.dalvelia.vipcloud.tools.mapreduce.util.ValueCalUtil;
import com.dalvelia.vipcloud.tools.mapreduce.util.VipcloudUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;

/**
 * Job description used by the surrounding framework: pre before submission, SetMRInfo to configure
 * the job, and the two getters for the fixed HDFS input and output paths.
 */
public class GenOrgDataTablesMR implements InHdfsOutHdfsJobInfo {
	//输入
	public static final String inputTablePath="/BasicInfo/TitleBasicInfo";
	
	//输出
	public static final String outputTablePath="/Step0/titleinfo";

	/**
	 * Static, so it is shared by every ProcessMap instance in the same JVM; map reads its
	 * gch2media table, so it must be loaded in setup before any record is processed.
	 */
	public static CacheDataMgr cacheDataMgr=new CacheDataMgr();

	public static class ProcessMap extends Mapper<Text, BytesWritable, Text, BytesWritable>{
		/**
		 * Stays null until setup runs, so write and cleanup depend on setup having been called
		 * first.
		 */
		private MultipleOutputs<WritableComparable, Writable> mos = null;
		@Override
		public void setup(Mapper<Text, BytesWritable, Text, BytesWritable>.Context context)
				throws IOException, InterruptedException {
			// Loads the cached media data from the job configuration; the gch2media lookup in map
			// depends on this having run first.
			cacheDataMgr.InitLoadMediaInfo(context.getConfiguration());
			mos = new MultipleOutputs(context);
		}
		@Override
		public void cleanup(
				Mapper<Text, BytesWritable, Text, BytesWritable>.Context context)
				throws IOException, InterruptedException {
			// Closing MultipleOutputs flushes and closes every named output writer; if it is
			// skipped, the TitleInfo and TitleRefFst files may be left incomplete.
			mos.close();
		}
		public void write(String tableName,String key,byte[] value) throws IOException, InterruptedException {
			// The base output path tableName+"/part" places each named output's files under a
			// subdirectory named after it, so TitleInfo and TitleRefFst records land in separate
			// directories.
			mos.write(tableName, new Text(key), new BytesWritable(value),tableName+"/part");
		
		}
		 
		public void writeDebug(String key,String value) throws IOException,
		InterruptedException {
		}
		/**
		 * Splits on ';' and appends one pair per segment without clearing retItems. A segment
		 * "[id]rest" with a numeric id becomes (id, rest); anything else, including a non-numeric
		 * bracket or an empty middle segment, becomes ("-", whole segment). Example:
		 * "[12]Smith;Lee" gives (12,"Smith") and ("-","Lee").
		 */
		public void FormatItemData(String inputstr,ArrayList<TwoItemData> retItems ) throws IOException,InterruptedException{
			for(String item:inputstr.split(";")){
				if (item.length()>0 && item.charAt(0)=='[') {
					int pos=item.indexOf(']');
					if (pos!=-1) {
						String ikey=item.substring(1,pos);
						if(VipcloudUtil.isNumeric(ikey)){
							TwoItemData twoItem=new TwoItemData(ikey,item.substring(pos+1));
							retItems.add(twoItem);
						}else{
							TwoItemData twoItem=new TwoItemData("-",item);
							retItems.add(twoItem);
						}
					} else {
						TwoItemData twoItem=new TwoItemData("-",item);
						retItems.add(twoItem);
					}
				}
				else {
					TwoItemData twoItem=new TwoItemData("-",item);
					retItems.add(twoItem);
				}
			}
		}
		@Override
		public void map(Text key, BytesWritable values, Context context)	throws IOException, InterruptedException {
 

			//反序列化
			GenTitleObject.TitleObject titleObj = new GenTitleObject.TitleObject();
			// Fills titleObj from the raw value bytes; its data map is the only source the
			// extraction loop below reads.
			VipcloudUtil.DeserializeObject(values.getBytes(), titleObj);
			//信息抽取
			String classtypes="";
			String strRefIds="";
			// "0" means no media id; the lookup and add steps below treat empty and "0" the same
			// way.
			String mediaid="0";
			String mediaName="";
			String gch="";
			String organs="";
			String writers="";
			String aliasWriters="";
			String subjects="";
			String funds="";
			String showorgan="";
			String showwriter="";
			String areas="";
			//系统源
			String srcid="";
			TitleInfo titleInfo=new TitleInfo();
			// Each entry is tested against every known key, and unknown keys are ignored.
			// Non-numeric "type" or "language" values make Integer.valueOf throw and fail the
			// task. After the loop, refertext is cleared when srcid is "JSS" and type is 2.
			for(Map.Entry<String, String> updateItem:titleObj.data.entrySet()){
				if(updateItem.getKey().equals("classtypes"))
					classtypes=updateItem.getValue();
				if(updateItem.getKey().equals("media_c"))
					mediaName=updateItem.getValue();
				if(updateItem.getKey().equals("mediaid"))
					mediaid=updateItem.getValue();
				if(updateItem.getKey().equals("referids"))
					strRefIds=updateItem.getValue();
				if(updateItem.getKey().equals("years"))
					titleInfo.years=updateItem.getValue().trim();
				if(updateItem.getKey().equals("titletype"))
					titleInfo.titletype=updateItem.getValue();
				if(updateItem.getKey().equals("type"))
					titleInfo.type=Integer.valueOf(updateItem.getValue());
				if(updateItem.getKey().equals("language"))
					titleInfo.language=Integer.valueOf(updateItem.getValue());
				if(updateItem.getKey().equals("fstwriter"))
					titleInfo.fstWriter=updateItem.getValue();
				if(updateItem.getKey().equals("fstorgan"))
					titleInfo.fstOrg=updateItem.getValue();
				if(updateItem.getKey().equals("keyword_c"))
					titleInfo.keyword_c=updateItem.getValue();
				if(updateItem.getKey().equals("gch"))
					gch=updateItem.getValue();
				if(updateItem.getKey().equals("organs"))
					organs=updateItem.getValue();
				if(updateItem.getKey().equals("writers"))
					writers=updateItem.getValue();
				if(updateItem.getKey().equals("aliasWriters"))
					aliasWriters=updateItem.getValue();
				if(updateItem.getKey().equals("subjects")){
					subjects=updateItem.getValue();
					titleInfo.subject=subjects;
				}
				if(updateItem.getKey().equals("funds")){
					funds=updateItem.getValue();
					titleInfo.fund=funds;
				}
				if(updateItem.getKey().equals("strreftext")){
					titleInfo.refertext=updateItem.getValue();
				}
				if(updateItem.getKey().equals("showwriter")){
					showwriter=updateItem.getValue();
				}
				if(updateItem.getKey().equals("showorgan")){
					showorgan=updateItem.getValue();
				}
				if(updateItem.getKey().equals("areas")){
					areas=updateItem.getValue();
				}
				if(updateItem.getKey().equals("srcid")){
					srcid=updateItem.getValue();
				}
			}        
			//JSS特殊中文引文不处理
			if(srcid.equals("JSS")&&titleInfo.type==2)
				titleInfo.refertext="";
			//详细分类号
			VipcloudUtil.ParseTwoItemData(classtypes, titleInfo.classtypes);
			//专业分类
			VipcloudUtil.ParseTwoItemData(subjects, titleInfo.subjects);
			//基金		
			VipcloudUtil.ParseTwoItemData(funds, titleInfo.funds);
			//期刊区划
			VipcloudUtil.ParseTwoItemData(areas, titleInfo.areas);
			// Writer, alias and organ strings go through FormatItemData only when non-empty, so an
			// empty field leaves its list empty rather than adding ("-","").
			if(!writers.isEmpty()){
				FormatItemData(writers,titleInfo.writers);
			}
			//作者代表
			if(!aliasWriters.isEmpty()){
				FormatItemData(aliasWriters,titleInfo.aliasWriters);
			}
		//机构（不带别名）
		if(!organs.isEmpty())
			FormatItemData(organs,titleInfo.organs);
		//第一机构
		if(!showorgan.isEmpty()){
			// The first organ name comes from the first ';' segment that yields a non-empty value.
			// "[5]Univ A;[6]Univ B" gives "Univ A", and a non-numeric bracket keeps the whole
			// segment. A segment like "[5]" gives "", so the loop moves on to the next segment.
			String arr[]=showorgan.split(";");
			for (int i = 0; i < arr.length; i++) {
				if(!titleInfo.firstorgan.equals(""))
					break;
				if(!arr[i].isEmpty()){
					int pos1=arr[i].indexOf('[');
					int pos2=arr[i].indexOf(']');
					if(pos1>=0&&pos2>pos1){
						String strID=arr[i].substring(pos1+1,pos2);
						if(VipcloudUtil.isNumeric(strID))
							titleInfo.firstorgan=arr[i].substring(pos2+1);
						else
							titleInfo.firstorgan=arr[i];
					}
					else
						titleInfo.firstorgan=arr[i];
				}
			}
		}
		//第一作者
		if(!showwriter.isEmpty()){
			String arr[]=showwriter.split(";");
			for (int i = 0; i < arr.length; i++) {		
				// The loop continues only while firstwriter is still empty, so the first segment
				// that produces a non-empty name wins.
				if(titleInfo.firstwriter.equals(""))
				{
					if(!arr[i].isEmpty()){
						// The name is the text before the first '[': "Zhang[101]" gives "Zhang". A
						// segment starting with '[' gives "", so the next segment is tried.
						if(arr[i].indexOf('[')>=0){
							int pos=arr[i].indexOf('[');
							if(pos!=-1){
								String writer=arr[i].substring(0, pos);
								titleInfo.firstwriter=writer;
							}
							else
							{
								titleInfo.firstwriter=arr[i];
							}
						}
						else
						{
							titleInfo.firstwriter=arr[i];
						}
						
					}
				}
				else
				{
					break;
				}
			}
		}
 
		//media id
		if((mediaid.isEmpty()||mediaid.equals("0"))&&titleInfo.language==1&&
				(titleInfo.type==1||titleInfo.type==3)){
				//类型1通过gch查询mediaid,类型3通过media_c+years查询
            	String findkey="";
            	// The lookup runs only for Chinese records (language 1) of type 1 or 3 whose media
            	// id is empty or "0". Type 1 uses gch as the key; type 3 uses media name plus
            	// years, so name "X" and years "2010" give "X2010".
            	if(titleInfo.type==1){
            		findkey=gch;
            	}
            	else if(titleInfo.type==3) {
            		findkey=mediaName+titleInfo.years;
            	}
            	// A miss forces mediaid back to "0" and bumps the not-found counter, so an empty
            	// input id also ends up as "0".
            	CreateDistributedCacheData.Gch2MediaID gch2media=cacheDataMgr.gch2media.get(findkey);
					if(gch2media!=null){
						mediaid=String.valueOf(gch2media.mediaid);
						context.getCounter("mediaidfind","count").increment(1);
					}
					else {
						mediaid="0";
						context.getCounter("mediaidnotfind","count").increment(1);
					}
			
		}
		// Only a real id, taken from the input or found by the lookup, is stored in medias, paired
		// with the media name from media_c.
		if(!mediaid.isEmpty()&&!mediaid.equals("0"))
		{
			titleInfo.medias.add(new TwoItemData(mediaid,mediaName));
			context.getCounter("mediaid","count").increment(1);
		}

		if(!strRefIds.isEmpty()){
			String[] refIds=strRefIds.split(";");
			// One TitleRefFst is reused for every reference; each write serializes it to bytes at
			// once, so later changes do not alter records already written.
			TitleRefFst titleRefFst=new TitleRefFst();
			// i grows only for kept ids, so SortNO is the 1-based position among valid references:
			// "11;0;;22" gives 11→1 and 22→2.
			Integer i=0;
			for (String item:refIds) {
				if(!item.isEmpty()&&!item.equals("0"))
				{
					i++;
					titleInfo.strRefs.add(new ValueCalUtil.ThreeItemData(i,0L,
							new TwoItemData("-", item)));
					titleRefFst.RefID=item;
					titleRefFst.fwYears=titleInfo.years;
					titleRefFst.fstwriter=titleInfo.fstWriter;
					titleRefFst.SortNO=i;
					// Keyed by the input record key, so every reference of one title shares the
					// same output key and is told apart by SortNO.
					write("TitleRefFst", key.toString(), VipcloudUtil.SerializeObject(titleRefFst));
					context.getCounter("ref","count").increment(1);
				}
			}
		}
		context.getCounter("HbaseDataTotal","count").increment(1);
		// Written for every input record, even one with no references or media id.
		write("TitleInfo", key.toString(), VipcloudUtil.SerializeObject(titleInfo));
		}
	}
	//Step0/title
	public static class TitleInfo implements Writable,DomainObjectDebugBase{
		//发布年
		public String years="0";
		//题录标题
		public String titletype="";
		//类型(1-期刊文章2-特色文献3-图书有效文档3，无用文档4)
		public int type=0;
		//语言（1=中文2=外文）
		public int language=0;
		//第一作者id
		public String fstWriter="0";
		//第一机构id
		public String fstOrg="0";

		//主题关键词
		public String keyword_c="";
		//基金
		public String fund="";
		//专业分类
		public String subject="";
		//期刊和图书引文时为中文引文，特色文献为摘要
		public String refertext="";
		//第一机构名
		public String firstorgan="";
		//第一作者名
		public String firstwriter="";
		
		//id|medianame
		public ArrayList<TwoItemData> medias=new ArrayList<TwoItemData>();
		//详细分类号
		public ArrayList<TwoItemData> classtypes=new ArrayList<TwoItemData>();
		//参考文献id
		public ArrayList<ValueCalUtil.ThreeItemData> strRefs=new ArrayList<ValueCalUtil.ThreeItemData>();
		//被引文献id
		public ArrayList<TwoItemData> strBYIDS=new ArrayList<TwoItemData>();
		//作者 id:name
		public ArrayList<TwoItemData> writers=new ArrayList<TwoItemData>();
		//作者代表 id:alias
		public ArrayList<TwoItemData> aliasWriters=new ArrayList<TwoItemData>();
		//机构  id:address
		public ArrayList<TwoItemData> organs=new ArrayList<TwoItemData>();
		//基金
		public ArrayList<TwoItemData> funds=new ArrayList<TwoItemData>();
 
		//专业分类
		public ArrayList<TwoItemData> subjects=new ArrayList<TwoItemData>();
		//期刊区划
		public ArrayList<TwoItemData> areas=new ArrayList<TwoItemData>();
	 

		/**
		 * Prints each scalar field on its own line, then the label and contents of each list
		 * except aliasWriters.
		 */
		public void DebugLog(String id){
			System.out.println("ID:"+id);
			System.out.println("years:"+this.years);
			System.out.println("titletype:"+this.titletype);
			System.out.println("fstWriter:"+this.fstWriter);
			System.out.println("fstOrg:"+this.fstOrg);
			System.out.println("type:"+this.type);
			System.out.println("language:"+this.language);
			System.out.println("keyword_c:"+this.keyword_c);
			System.out.println("fund:"+this.fund);
			System.out.println("subject:"+this.subject);			
			System.out.println("refertext:"+this.refertext);	
			System.out.println("firstorgan:"+this.firstorgan);
			System.out.println("firstwriter:"+this.firstwriter);
			System.out.println("medias");
			VipcloudUtil.printTwoItemData(this.medias);
			System.out.println("classtypes");
			VipcloudUtil.printTwoItemData(this.classtypes);
			System.out.println("strRefs");
			VipcloudUtil.printThreeItemData(this.strRefs);
			System.out.println("strBYIDS");
			VipcloudUtil.printTwoItemData(this.strBYIDS);	
			System.out.println("writers");
			VipcloudUtil.printTwoItemData(this.writers);
			System.out.println("organs");
			VipcloudUtil.printTwoItemData(this.organs);
			System.out.println("funds");
			VipcloudUtil.printTwoItemData(this.funds);
			System.out.println("subjects");
			VipcloudUtil.printTwoItemData(this.subjects);	
			System.out.println("areas");
			VipcloudUtil.printTwoItemData(this.areas);		
		}

		/**
		 * The field order must match readFields exactly, with no length or version header. Any new
		 * field must go at the same position in both methods, or existing files will be misread.
		 */
		public void write(DataOutput out) throws IOException {
			out.writeUTF(this.years);
			out.writeUTF(this.titletype);
			out.writeInt(this.type);
			out.writeInt(this.language);
			out.writeUTF(this.fstWriter);
			out.writeUTF(this.fstOrg);
			out.writeUTF(this.keyword_c);
			out.writeUTF(this.fund);
			try{
				// writeUTF throws UTFDataFormatException when the encoded string exceeds 65535
				// bytes. The catch writes an empty string instead, so the slot is still filled and
				// reading stays aligned.
				out.writeUTF(this.subject);
			}catch(UTFDataFormatException e)
			{
				System.out.println("error subject["+this.subject+"]");
				out.writeUTF("");
			 }
			try{
				out.writeUTF(this.refertext);
			}catch(UTFDataFormatException e)
			{
				System.out.println("error refertext["+this.refertext+"]");
				out.writeUTF("");
			}
			//过长的firstorgan无法用writeUTF写出
			if(firstorgan!=null&&firstorgan.length()>65534)
				firstorgan="";
			// The guard counts characters, not encoded bytes, and it clears the object's own
			// field, so serializing changes the in-memory firstorgan.
			out.writeUTF(this.firstorgan);
			out.writeUTF(this.firstwriter);
			VipcloudUtil.WriteArrayListTwoItemData(out, medias);
			VipcloudUtil.WriteArrayListTwoItemData(out, classtypes);
			VipcloudUtil.WriteArrayListThreeItemData(out, strRefs);
			VipcloudUtil.WriteArrayListTwoItemData(out, strBYIDS);		
			VipcloudUtil.WriteArrayListTwoItemData(out, writers);
			// aliasWriters sits between writers and organs, and readFields reads it at the same
			// point.
			VipcloudUtil.WriteArrayListTwoItemData(out, aliasWriters);

			VipcloudUtil.WriteArrayListTwoItemData(out, organs);
			VipcloudUtil.WriteArrayListTwoItemData(out, funds);
			VipcloudUtil.WriteArrayListTwoItemData(out, subjects);
			VipcloudUtil.WriteArrayListTwoItemData(out, areas);
		}

		/**
		 * Reads the scalars and then the ten lists in write's order; the lists are filled through
		 * VipcloudUtil helpers into the existing instances.
		 */
		public void readFields(DataInput in) throws IOException {
			this.years=in.readUTF();
			this.titletype=in.readUTF();
			this.type=in.readInt();
			this.language=in.readInt();
			this.fstWriter=in.readUTF();
			this.fstOrg=in.readUTF();
			this.keyword_c=in.readUTF();
			this.fund=in.readUTF();
			this.subject=in.readUTF();
			this.refertext=in.readUTF();
			this.firstorgan=in.readUTF();
			this.firstwriter=in.readUTF();
			VipcloudUtil.ReadArrayListTwoItemData(in, medias);
			VipcloudUtil.ReadArrayListTwoItemData(in, classtypes);
			VipcloudUtil.ReadArrayListThreeItemData(in, strRefs);
			VipcloudUtil.ReadArrayListTwoItemData(in, strBYIDS);		
			VipcloudUtil.ReadArrayListTwoItemData(in, writers);
			VipcloudUtil.ReadArrayListTwoItemData(in, aliasWriters);
			VipcloudUtil.ReadArrayListTwoItemData(in, organs);
			VipcloudUtil.ReadArrayListTwoItemData(in, funds);
			VipcloudUtil.ReadArrayListTwoItemData(in, subjects);
			VipcloudUtil.ReadArrayListTwoItemData(in, areas);
		
		}
	}


	//Step0/titleref
	public static class TitleRefFst implements Writable,DomainObjectDebugBase {
		/**
		 * Written with writeUTF like the other strings, so a null value here would fail
		 * serialization.
		 */
		public String RefID="";
		public String fwYears="";
		public String fstwriter="";
		/**
		 * Boxed, but writeInt unboxes it, so a null SortNO throws a NullPointerException during
		 * write.
		 */
		public Integer SortNO=0;
 

  
		/**
		 * Emits one comma-separated line: id, SortNO, RefID, fwYears, fstwriter.
		 */
		public void DebugLog(String id) {
			
			System.out.println(id+","+this.SortNO+","+this.RefID+","+this.fwYears+","+this.fstwriter);
		}

		/**
		 * Three UTF strings and then one int, in the same order readFields expects.
		 */
		public void write(DataOutput out) throws IOException {
			out.writeUTF(this.RefID);
			out.writeUTF(this.fwYears);
			out.writeUTF(this.fstwriter);
			out.writeInt(this.SortNO);
 
		}

		public void readFields(DataInput in) throws IOException {
			this.RefID=in.readUTF();
			this.fwYears=in.readUTF();
			this.fstwriter=in.readUTF();
			this.SortNO=in.readInt();
 
		}
	}
	/**
	 * Runs before submission: it replaces the job name only when it is exactly "unkonw", then adds
	 * the two cache datasets to the configuration that setup later reads.
	 */
	public void pre(Job job) {
		
		if(job.getJobName().equals("unkonw"))
			job.setJobName("GenOrgDataTablesMR");	
		//载入基础数据
		//载入gch信息
		CreateDistributedCacheData.SaveGchDistributedCache(job.getConfiguration(),false);
		//载入需要删除的网站mediaid
		CreateDistributedCacheData.SaveDelMeidaDistributedCache(job.getConfiguration(),false);
	}

 
	/**
	 * Does nothing after the job finishes.
	 */
	public void post(Job job) {
		
	}

 
	/**
	 * Returns the fixed input directory; it takes no arguments from the job.
	 */
	public String GetHdfsInputPath() {
		
		return inputTablePath;
	}

 
	/**
	 * Returns the fixed output directory; the named outputs write into subdirectories below it.
	 */
	public String GetHdfsOutputPath() {
		
		return outputTablePath;
	}

 
	/**
	 * Passes 500 to JobConfUtil.setTaskShareMapJVM, then configures a map-only job whose output
	 * goes through named outputs.
	 */
	public void SetMRInfo(Job job) {
		JobConfUtil.setTaskShareMapJVM(job, 500);
		//Mapper配置
		job.setMapperClass(ProcessMap.class);
		// The map output types declared here match the Text/BytesWritable pairs the named outputs
		// accept, although records are written only through MultipleOutputs.
		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(BytesWritable.class);
		
		//不用产生输出，使用MultipleOutputs
		job.setOutputFormatClass(NullOutputFormat.class);
		// The names given here must equal the strings passed to ProcessMap.write; MultipleOutputs
		// rejects an unregistered name.
		MultipleOutputs.addNamedOutput(job, "TitleRefFst", MapSequenceFileOutputFormat.class, Text.class, BytesWritable.class);   
		MultipleOutputs.addNamedOutput(job, "TitleInfo", MapSequenceFileOutputFormat.class, Text.class, BytesWritable.class);   
		// With zero reducers, nothing is shuffled or sorted, and the named-output files are the
		// job's final result.
		job.setNumReduceTasks(0);
	}
	

}
