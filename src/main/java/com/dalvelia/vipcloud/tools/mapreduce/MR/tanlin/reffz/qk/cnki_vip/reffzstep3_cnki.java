/*
 * Finds, for each citation record, the source article it most likely points to. The map side loads
 * a key table from cached NameGch files and emits each serialized record once under the numeric
 * position of every distinct key in its space-separated gch5s field. Each reduce call holds source
 * records (flag 0) and citation records (flag 1) that share one key. For each citation it tries
 * four matching rules in order, and writes the matched lngid, its score and the rule number under
 * the citation's RefID.
 */
package com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.reffz.qk.cnki_vip;

import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.EditDistance;
import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.EditDistance_std;
import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.Structure.NItemData;
import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.Structure.NItemObject;
import com.dalvelia.vipcloud.tools.mapreduce.base.InHdfsOutHdfsJobInfo;
import com.dalvelia.vipcloud.tools.mapreduce.util.VipcloudUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.log4j.Logger;

public class reffzstep3_cnki implements InHdfsOutHdfsJobInfo {

	/**
	 * Reads NItemData records from sequence files and emits the unchanged input bytes, keyed by
	 * table position, so that records sharing a gch5 value meet in one reduce call.
	 */
	public static class ProcessMapper extends Mapper<Object, BytesWritable, Text, BytesWritable> {

		/**
		 * Static, so it is shared by every mapper instance in the JVM. It maps a gch5 value to its
		 * position, kept as a decimal string that becomes the map output key.
		 */
		static HashMap<String, String> hmGchPos = new HashMap<String, String>();

		// 装载gch5
		@SuppressWarnings("deprecation")
		protected void setup(Context context) throws java.io.IOException, InterruptedException {
			try {
				// Only cache files whose path contains NameGch are read; other cached setting
				// files are skipped.
				Path[] cacheFiles = DistributedCache.getLocalCacheFiles(context.getConfiguration());
				for (Path cachePath : cacheFiles) {
					if (cachePath.toString().indexOf("NameGch") > 0) {
						BufferedReader br = new BufferedReader(new FileReader(cachePath.toString()));
						String line;
						int pos = 0;
						while ((line = br.readLine()) != null) {
							if (line.length() < 1) {
								continue;
							}
							String[] linelist = line.split("★");
							try {
								// The first occurrence of a key keeps its position and later
								// duplicates do not advance the counter. For example, lines A★x,
								// B★y, A★z give A=0 and B=1.
								if (!hmGchPos.containsKey(linelist[0])) {
									hmGchPos.put(linelist[0], pos + "");
									pos++;
								}
							} catch (Exception e) {
								logger.info("namegch:" + line);
							}
						}
						br.close();
					}
				}

			} catch (Exception ioe) {
				ioe.printStackTrace();
				throw new IOException(ioe);
			}
		}

		public void map(Object key, BytesWritable value, Context context) throws IOException, InterruptedException {
			NItemData refObj = new NItemData();
			VipcloudUtil.DeserializeObject(value.getBytes(), refObj);
			String sKey = "";
			// gch5s must be present on every input record, because split on a null value throws.
			String gch5s = refObj.data.get("gch5s");

			// Putting the values into a map removes repeats, so "a b a" gives at most two emits
			// rather than three.
			HashMap<String, String> dtgch5 = new HashMap<String, String>();
			for (String gch5 : gch5s.split(" ")) {
				dtgch5.put(gch5, "");
			}
			for (Map.Entry<String, String> entry : dtgch5.entrySet()) {
				String gch5 = entry.getKey();
				if (hmGchPos.containsKey(gch5)) {
					refObj.data.put("tgch5", gch5);
					sKey = hmGchPos.get(gch5);
					// The emitted value is the original input bytes, keyed by the gch5 value's
					// table position. Values not in the table produce no output, and a record
					// whose values are all unknown is dropped.
					context.write(new Text(sKey), value);
				}
			}
		}
	}

	/**
	 * The reducer pairs citations with candidate sources within one gch5 group and writes one
	 * result per citation that matches.
	 */
	public static class ProcessReducer extends Reducer<Text, BytesWritable, Text, BytesWritable> {

		public void reduce(Text key, Iterable<BytesWritable> values, Context context) throws IOException, InterruptedException {
			NItemObject refObjs = new NItemObject();
			NItemObject srcObjs = new NItemObject();
			String tgch5 = "";
			for (BytesWritable value : values) {
				NItemData refObj = new NItemData();
				VipcloudUtil.DeserializeObject(value.getBytes(), refObj);
				String flag = refObj.data.get("flag");
				tgch5 = refObj.data.get("tgch5");

				// Records with any other flag value are ignored. The flag field must be present,
				// because equals on a null value throws.
				if (flag.equals("0")) {
					srcObjs.datas.add(refObj);
				}
				if (flag.equals("1")) {
					refObjs.datas.add(refObj);
				}
			}
			logger.info("reduce key : " + key.toString());
			// A group with no sources or no citations has nothing to match, so it writes nothing.
			if (srcObjs.datas.size() == 0 || refObjs.datas.size() == 0) {
				return;
			}

			// A citation reaches one reduce call for each of its gch5 keys, so the same RefID can
			// be written more than once with different matches.
			for (NItemData refObj : refObjs.datas) {
				String[] result = do_fz(refObj, srcObjs);
				String fzlngid = result[0];
				String xlvalue = result[1];
				String regular = result[2];
				// An empty id means none of the four rules matched, and nothing is written for
				// that citation.
				if (!fzlngid.isEmpty()) {
					String sKey = refObj.data.get("RefID");
					NItemData vObj = new NItemData();
					vObj.data.put("fzlngid", fzlngid);
					vObj.data.put("xlvalue", xlvalue);
					vObj.data.put("regular", regular);
					byte[] outData = VipcloudUtil.SerializeObject(vObj);
					context.write(new Text(sKey), new BytesWritable(outData));
				}
			}
		}

		// 依次尝试规则1到规则4，命中即停止
		private String[] do_fz(NItemData refObj, NItemObject srcObjs) {
			String fzlngid = "";
			String xlvalue = "";
			String fzRegular = "";
			if (fzlngid.isEmpty()) {
				String[] fzreturn = do_fz_s1(refObj, srcObjs);
				fzlngid = fzreturn[0];
				xlvalue = fzreturn[1];
				fzRegular = "1";
			}

			if (fzlngid.isEmpty()) {
				String[] fzreturn = do_fz_s2(refObj, srcObjs);
				fzlngid = fzreturn[0];
				xlvalue = fzreturn[1];
				fzRegular = "2";
			}

			if (fzlngid.isEmpty()) {
				String[] fzreturn = do_fz_s3(refObj, srcObjs);
				fzlngid = fzreturn[0];
				xlvalue = fzreturn[1];
				fzRegular = "3";
			}

			if (fzlngid.isEmpty()) {
				String[] fzreturn = do_fz_s4(refObj, srcObjs);
				fzlngid = fzreturn[0];
				xlvalue = fzreturn[1];
				fzRegular = "4";
			}

			// regular ends as 4 whenever rules 1 to 3 miss, even if rule 4 also misses. In that
			// case the empty id keeps the result from being written.
			String[] result = { fzlngid, xlvalue, fzRegular };
			return result;
		}

		// 正则4
		// 多相似度计算，根据标题、作者相似度及期、首页码计算综合分，高分则返回ID
		private String[] do_fz_s4(NItemData refObj, NItemObject srcObjs) {
			// Needs all these citation fields to be non-null. The chs and en titles go through
			// getMostSimTitleRate, which calls isEmpty on them.
			String strTitle = refObj.data.get("strTitle");
			String strWriter1 = refObj.data.get("strWriter1");
			String strNUMBER = refObj.data.get("strNUMBER");
			String strBEGINPAGE = refObj.data.get("strBEGINPAGE");
			String strtitle_chs = refObj.data.get("strtitle_chs");
			// 英文标题
			String strtitle_en = refObj.data.get("strtitle_en");
			double xlvalue;// 相似度
			double xsl_title;// 相似度
			double max_xs = 0;
			String max_fzlngid = "";
			for (NItemData srcObj : srcObjs.datas) {
				String _keyid = srcObj.data.get("lngid");
				String title_c = srcObj.data.get("title_c");
				String title_e = srcObj.data.get("title_e");
				String beginpage = srcObj.data.get("beginpage");
				String num = srcObj.data.get("num");
				String showwriter = srcObj.data.get("showwriter");
				String title_chs = srcObj.data.get("title_chs");
				// Only candidates are scored when the citation title, the citation issue and the
				// source issue are all non-empty.
				if (!strTitle.isEmpty() && !num.isEmpty() && !strNUMBER.isEmpty()) {
					// 比对标题
					xsl_title = getMostSimTitleRate(strTitle, title_c, title_e, 1.1);
					double xsl_title_chs = getMostSimTitleRate(strtitle_chs, title_chs, "", 1.1);
					double xsl_title_en = getMostSimTitleRate(strtitle_en, "", title_e, 1.1);
					xsl_title = Math.max(xsl_title, xsl_title_chs);
					xsl_title = Math.max(xsl_title, xsl_title_en);

					// Candidates whose best title similarity is under 0.8 are skipped before any
					// other field is compared.
					if (xsl_title < 0.8) {
						continue;
					}
					// 标题大于规则时比较作者
					if (xsl_title > 0.9 && showwriter.indexOf(strWriter1) > -1 && !strWriter1.isEmpty()) {
						if (num.equals(strNUMBER)) {
							String[] result = { _keyid, "155" };
							return result;
						}
					}
					// Score is title×100, plus 30 if the author is contained, plus 20 for an equal
					// issue, plus 15 for an equal begin page. For example, title 1.0, author
					// contained and page equal, with a different issue, gives 145 and is kept.
					xlvalue = (xsl_title) * 100;
					// 作者相似度

					double xsl_writer = 0;
					if (showwriter.indexOf(strWriter1) > -1 && !strWriter1.isEmpty()) {
						xsl_writer = 1;
					}
					xlvalue = xlvalue + (xsl_writer * 30);

					// 期相似度
					if (num.equals(strNUMBER)) {
						xlvalue = xlvalue + 20;
					}
					// 起始页相似度
					if (beginpage.equals(strBEGINPAGE)) {
						xlvalue = xlvalue + 15;
					}
					// 规则值145
					if (xlvalue >= 145) {
						// Strict greater-than means that on a tie the earlier source in the group
						// keeps the best slot.
						if (xlvalue > max_xs) {
							max_fzlngid = _keyid;
							max_xs = xlvalue;
						}
						// For example, an exact title at 1.1 gives 110, plus 30 for the author and
						// 15 for the page, which is 155 or more and ends the search early.
						if (max_xs >= 155) {
							String[] result = { max_fzlngid, max_xs + "" };
							return result;
						}
					}
				}
			}
			// Only scores of 145 or more ever reach max_xs, so any positive value here is a
			// qualifying match. The score is returned as its double text, such as 145.0.
			if (max_xs > 0) {
				String[] result = { max_fzlngid, max_xs + "" };
				return result;
			}

			String[] result = { "", "" };
			return result;
		}

		// 正则3
		// 年份-作者名-期-起始页 完全相同
		private String[] do_fz_s3(NItemData refObj, NItemObject srcObjs) {
			// Matches without any title comparison. The first candidate in group order with the
			// same year, a contained author, an equal issue and an equal begin page wins with
			// score 120.
			String strWriter1 = refObj.data.get("strWriter1");
			String YVM = refObj.data.get("YVM");
			String strNUMBER = refObj.data.get("strNUMBER");
			String strBEGINPAGE = refObj.data.get("strBEGINPAGE");
			for (NItemData srcObj : srcObjs.datas) {
				String _keyid = srcObj.data.get("lngid");
				String beginpage = srcObj.data.get("beginpage");
				String num = srcObj.data.get("num");
				String showwriter = srcObj.data.get("showwriter");
				String years = srcObj.data.get("years");
				// Issue and page are compared with equals only, so two empty issues count as equal
				// here.
				if (!YVM.isEmpty() && !years.isEmpty() && years.equals(YVM)
				// 作者等于源文章的作者名
				&& showwriter.indexOf(strWriter1) > -1 && !strWriter1.isEmpty()
				// 期等于源文章则期
				&& num.equals(strNUMBER)
				// 起始页等于源文章的起始页
				&& beginpage.equals(strBEGINPAGE)) {
					String[] result = { _keyid, "120" };
					return result;
				}
			}
			String[] result = { "", "" };
			return result;
		}

		// 正则2
		// 多相似度计算，根据标题、作者相似度及期、首页码计算综合分，高分则返回ID
		private String[] do_fz_s2(NItemData refObj, NItemObject srcObjs) {
			// Like rule 4, but gated on an equal non-empty year instead of issue. It uses a 1.05
			// exact-title rate, an edit-distance author score and lower thresholds.
			String strTitle = refObj.data.get("strTitle");
			String strWriter1 = refObj.data.get("strWriter1");
			String YVM = refObj.data.get("YVM");
			String strNUMBER = refObj.data.get("strNUMBER");
			String strBEGINPAGE = refObj.data.get("strBEGINPAGE");
			// 中文、英文标题
			String strtitle_chs = refObj.data.get("strtitle_chs");
			String strtitle_en = refObj.data.get("strtitle_en");
			double xlvalue;// 相似度
			double xsl_title;// 相似度
			double max_xs = 0;
			String max_fzlngid = "";
			for (NItemData srcObj : srcObjs.datas) {
				String _keyid = srcObj.data.get("lngid");
				String title_c = srcObj.data.get("title_c");
				String title_e = srcObj.data.get("title_e");
				String beginpage = srcObj.data.get("beginpage");
				String num = srcObj.data.get("num");
				String showwriter = srcObj.data.get("showwriter");
				String years = srcObj.data.get("years");
				String title_chs = srcObj.data.get("title_chs");
				if (!strTitle.isEmpty() && !YVM.isEmpty() && !years.isEmpty() && years.equals(YVM)) {

					// 比对标题
					xsl_title = getMostSimTitleRate(strTitle, title_c, title_e, 1.05);
					double xsl_title_chs = getMostSimTitleRate(strtitle_chs, title_chs, "", 1.05);
					double xsl_title_en = getMostSimTitleRate(strtitle_en, "", title_e, 1.05);
					xsl_title = Math.max(xsl_title, xsl_title_chs);
					xsl_title = Math.max(xsl_title, xsl_title_en);

					// Title similarity of 0.6 or less rules the candidate out.
					if (xsl_title <= 0.6) {
						continue;
					}
					// 标题过短时比较作者、期、起始页
					if (strTitle.length() <= 2) {
						if (showwriter.indexOf(strWriter1) > -1 && !strWriter1.isEmpty() && num.equals(strNUMBER)
								&& beginpage.equals(strBEGINPAGE)) {
							String[] result = { _keyid, "130" };
							return result;
						}
						continue;
					}

					// 标题完全相同
					if (title_c.equals(strTitle)) {
						if (showwriter.indexOf(strWriter1) > -1 && !strWriter1.isEmpty()) {
							// 期相同
							if (num.equals(strNUMBER)) {
								String[] result = { _keyid, "155" };
								return result;
							}
						}
						// 期、起始页相同
						if (num.equals(strNUMBER) && beginpage.equals(strBEGINPAGE)) {
							String[] result = { _keyid, "140" };
							return result;
						}
					}
					xlvalue = (xsl_title) * 100;
					// 作者相似度

					double xsl_writer = 0;
					if (!showwriter.isEmpty() && !strWriter1.isEmpty()) {
						// 引文作者是否在作者列表
						if (showwriter.indexOf(strWriter1) > -1 && !strWriter1.isEmpty()) {
							xsl_writer = 1;
						} else {
							// When the author is not a substring, partial credit comes from
							// edit-distance similarity against the whole showwriter text. The
							// author score stays 0 when either side is empty.
							xsl_writer = EditDistance.similarity(strWriter1, showwriter);
						}
					}
					xlvalue = xlvalue + (xsl_writer * 30);

					// 期相似度
					if (num.equals(strNUMBER)) {
						xlvalue = xlvalue + 20;
					}
					// 起始页相似度
					if (beginpage.equals(strBEGINPAGE)) {
						xlvalue = xlvalue + 15;
					}
					// 规则值124
					if (xlvalue >= 124) {
						if (xlvalue > max_xs) {
							max_fzlngid = _keyid;
							max_xs = xlvalue;
						}
						if (max_xs >= 140) {
							String[] result = { max_fzlngid, max_xs + "" };
							return result;
						}
					}
				}
			}
			// Returns the best score from 124 up to under 140, seen across all candidates.
			if (max_xs > 0) {
				String[] result = { max_fzlngid, max_xs + "" };
				return result;
			}

			String[] result = { "", "" };
			return result;
		}

		// 正则1
		// 标题-年份-作者名-期 完全相同
		private String[] do_fz_s1(NItemData refObj, NItemObject srcObjs) {
			// The strictest rule, scored 170. It needs title, year, issue and source author text
			// all non-empty and equal, with the author contained. The first such source in the
			// group wins.
			String strTitle = refObj.data.get("strTitle");
			String strWriter1 = refObj.data.get("strWriter1");
			String YVM = refObj.data.get("YVM");
			String strNUMBER = refObj.data.get("strNUMBER");
			for (NItemData srcObj : srcObjs.datas) {
				String _keyid = srcObj.data.get("lngid");
				String title_c = srcObj.data.get("title_c");
				String title_e = srcObj.data.get("title_e");
				String num = srcObj.data.get("num");
				String showwriter = srcObj.data.get("showwriter");
				String years = srcObj.data.get("years");
				if (!strTitle.isEmpty() && !strNUMBER.isEmpty() && !showwriter.isEmpty()
						&& !num.isEmpty() && !YVM.isEmpty() && !years.isEmpty() && years.equals(YVM)
						// 标题等于源文章的标题
						&& (strTitle.equals(title_c) || strTitle.equals(title_e))
						// 作者等于源文章的作者名
						&& showwriter.indexOf(strWriter1) > -1 && !strWriter1.isEmpty()
						// 期等于源文章则期
						&& num.equals(strNUMBER)) {
					String[] result = { _keyid, "170" };
					return result;
				}
			}
			String[] result = { "", "" };
			return result;
		}

		// 取引文标题与中文、英文标题的最高相似度，完全相同时取equalRate，包含关系取1
		private double getMostSimTitleRate(String strTitle, String title_c, String title_e, double equalRate) {
			// An empty citation title scores 0 against both sides.
			if (strTitle.isEmpty()) {
				return 0;
			}
			double xsl_title_c = 0;
			// 引文标题匹配中文标题
			if (strTitle.equals(title_c)) {
				xsl_title_c = equalRate;
			} else if (strTitle.indexOf(title_c) > -1 || title_c.indexOf(strTitle) > -1) {
				xsl_title_c = 1;
			} else {
				if (strTitle.length() > 5 && title_c.length() > 5) {
					xsl_title_c = EditDistance.similarity(strTitle, title_c);
				} else {
					xsl_title_c = EditDistance_std.similarity(strTitle, title_c);
				}
			}

			// Any string contains the empty string, so an empty source title would score 1 by
			// containment. It is forced back to 0 after the comparison.
			if (title_c.isEmpty()) {
				xsl_title_c = 0;
			}
			double xsl_title_e = 0;
			// 引文标题匹配英文标题
			if (strTitle.equals(title_e)) {
				xsl_title_e = equalRate;
			} else if (strTitle.indexOf(title_e) > -1 || title_e.indexOf(strTitle) > -1) {
				xsl_title_e = 1;
			} else {
				if (strTitle.length() > 5 && title_e.length() > 5) {
					xsl_title_e = EditDistance.similarity(strTitle, title_e);
				} else {
					xsl_title_e = EditDistance_std.similarity(strTitle, title_e);
				}
			}
			if (title_e.isEmpty()) {
				xsl_title_e = 0;
			}
			// Callers pass "" for one side to compare against only the Chinese or only the English
			// title.
			return Math.max(xsl_title_c, xsl_title_e);
		}
	}

	/**
	 * Uses the numeric map key directly as the reduce partition number. A key that is not a
	 * decimal integer throws NumberFormatException.
	 */
	public static class Selector extends Partitioner<Text, BytesWritable> {

		@Override
		public int getPartition(Text key, BytesWritable value, int numReduceTasks) {
			int ikey = Integer.parseInt(key.toString());
			return ikey;
		}
	}

	/**
	 * Used by both nested classes, for skipped table lines and for each reduce key.
	 */
	private static Logger logger = Logger.getLogger(reffzstep3_cnki.class);

	/**
	 * Two input folders separated by a comma, returned as the job input by GetHdfsInputPath.
	 */
	public static String inputTablePath = "/TL/reffz/cnki/reffzstep1,/TL/reffz/cnki/reffzstep2";
	public static String outputTablePath = "/TL/reffz/cnki/reffzstep3";
	public static String cachePath = "/TL/reffz/setting";
	public static ArrayList<String> list = new ArrayList<String>();

	@SuppressWarnings("deprecation")
	@Override
	public void pre(Job job) {
		job.setJobName("cnkifzstep3");
		try {
			// The HDFS instance is taken from the fs.default.name setting in the job
			// configuration.
			URI uri = URI.create(job.getConfiguration().get("fs.default.name"));
			FileSystem hdfs = FileSystem.get(uri, job.getConfiguration());
			Path path = new Path(cachePath);
			// Every file under the setting folder is cached for the tasks; the mapper reads only
			// the NameGch ones. An IO failure stops the job.
			FileStatus files[] = hdfs.listStatus(path);
			for (FileStatus file : files) {
				DistributedCache.addCacheFile(file.getPath().toUri(), job.getConfiguration());
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	@Override
	public void SetMRInfo(Job job) {
		// 设置mapper
		job.setMapperClass(ProcessMapper.class);
		// 设置reducer
		job.setReducerClass(ProcessReducer.class);
		// 设置map的输出key的格式
		job.setMapOutputKeyClass(Text.class);
		// 设置map的输出value的格式
		job.setMapOutputValueClass(BytesWritable.class);
		// 设置输出key、value的格式
		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(BytesWritable.class);
		job.setInputFormatClass(SequenceFileInputFormat.class);
		job.setOutputFormatClass(SequenceFileOutputFormat.class);
		// Output stays in sequence-file form and is compressed, so that BytesWritable values can
		// be read back by a later step.
		SequenceFileOutputFormat.setCompressOutput(job, true);
		// Each reduce task is given 4096 MB of container memory and a 4096 MB maximum heap.
		job.getConfiguration().setLong("mapred.job.reduce.memory.mb", 4096L);
		job.getConfiguration().set("mapred.reduce.child.java.opts", "-Xmx4096m");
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
