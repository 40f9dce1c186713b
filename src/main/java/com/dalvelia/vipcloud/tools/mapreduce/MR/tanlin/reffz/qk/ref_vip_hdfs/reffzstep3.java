/*
 * Matches reference records to source records: the map side sends both kinds of record to a shared
 * position key, and the reduce side scores the pairs. Each mapper's setup loads the NameGch cache
 * files into a map from code to sequential position. map then emits a record once for each
 * distinct code in its gch5s field that the map holds. The reducer splits each key's records by
 * flag into candidates and references, runs up to four rules in fixed order for each reference,
 * and writes the first hit keyed by RefID. pre places the setting files in the distributed cache
 * that setup reads.
 */
package com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.reffz.qk.ref_vip_hdfs;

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

public class reffzstep3 implements InHdfsOutHdfsJobInfo {

	private static Logger logger = Logger.getLogger(reffzstep3.class);

	public static class ProcessMapper extends Mapper<Object, BytesWritable, Text, BytesWritable> {

		/**
		 * Shared by every mapper instance in the task JVM because it is static; filled in setup
		 * and only read in map. Values are position numbers as strings, assigned 0, 1, 2 and so on
		 * in first-seen order across all NameGch files.
		 */
		static HashMap<String, String> hmGchPos = new HashMap<String, String>();

		@Override
		protected void setup(Context context) throws IOException, InterruptedException {
			// 获取配置文件
			try {
				Path[] cacheFiles = DistributedCache.getLocalCacheFiles(context.getConfiguration());

				for (Path cacheFile : cacheFiles) {
					// indexOf greater than 0 means the name must occur after the start of the full
					// local path; files without NameGch in their path are skipped.
					if (cacheFile.toString().indexOf("NameGch") > 0) {
						BufferedReader br = new BufferedReader(new FileReader(cacheFile.toString()));
						String line;
						int pos = 0;
						while ((line = br.readLine()) != null) {
							if (line.length() < 1) {
								continue;
							} else {
								// Only the first ★-separated field is used as the code; a line
								// made only of separators splits to an empty array, and the
								// resulting exception is logged and the line skipped.
								String[] linelist = line.split("★");
								try {
									// Duplicate codes keep their first position and do not advance
									// pos, so positions stay dense: codes A, B, A, C give A=0,
									// B=1, C=2.
									if (!hmGchPos.containsKey(linelist[0])) {
										hmGchPos.put(linelist[0], pos + "");
										pos++;
									}
								} catch (Exception e) {
									logger.info("namegch:" + line);
								}
							}
						}
						br.close();
					}
				}
			} catch (Exception ioe) {
				ioe.printStackTrace();
				// Any failure while loading the cache, including a null cache file list, fails the
				// task as an IOException.
				throw new IOException(ioe);
			}
		}

		@Override
		public void map(Object key, BytesWritable value, Context context) throws IOException,
			InterruptedException {
			NItemData refObj = new NItemData();
			VipcloudUtil.DeserializeObject(value.getBytes(), refObj);

			String sKey = "";
			String gch5s = refObj.data.get("gch5s");

			// Used as a set, so a record whose gch5s repeats a code is emitted only once for that
			// code.
			HashMap<String, String> dtgch5 = new HashMap<String, String>();

			for (String gch5 : gch5s.split(" ")) {
				dtgch5.put(gch5, "");
			}

			for (Map.Entry<String, String> entry : dtgch5.entrySet()) {
				String gch5 = entry.getKey();
				// Codes absent from the NameGch map are dropped, and a record with no known code
				// produces no output; a record with three known codes is emitted three times, once
				// under each position key.
				if (hmGchPos.containsKey(gch5)) {
					refObj.data.put("tgch5", gch5);
					sKey = hmGchPos.get(gch5);
					context.write(new Text(sKey), value);
				}
			}
		}
	}

	public static class ProcessReducer extends Reducer<Text, BytesWritable, Text, BytesWritable> {

		@Override
		public void reduce(Text key, Iterable<BytesWritable> values, Context context)
			throws IOException, InterruptedException {
			// All records for one key share one NameGch position; flag 0 records are the
			// candidates and flag 1 records are the ones to be matched, and any other flag is
			// ignored.
			NItemObject refObjs = new NItemObject();
			NItemObject srcObjs = new NItemObject();
			String tgch5 = "";
			for (BytesWritable value : values) {
				NItemData refObj = new NItemData();
				VipcloudUtil.DeserializeObject(value.getBytes(), refObj);
				String flag = refObj.data.get("flag");
				tgch5 = refObj.data.get("tgch5");
				if (flag.equals("0")) {
					srcObjs.datas.add(refObj);
				}
				if (flag.equals("1")) {
					refObjs.datas.add(refObj);
				}
			}
			// With no candidates or nothing to match there is no pair to score.
			if (srcObjs.datas.size() == 0 || refObjs.datas.size() == 0) {
				return;
			}

			for (NItemData refObj : refObjs.datas) {
				String[] result = do_fz(refObj, srcObjs);
				String fzlngid = result[0];
				String xlvalue = result[1];
				String regular = result[2];

				// An empty id means none of the four rules matched, so such references produce no
				// output; a reference that reaches several position keys can be written once per
				// key, and step 4 keeps the best of them.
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

		/**
		 * Runs rules 1 to 4 in that order, stops at the first that returns a non-empty id, and
		 * returns {id, score, rule number}. The first check always passes because the id starts
		 * empty. When no rule matches, the id and score are empty and the rule is 4, which reduce
		 * never writes.
		 */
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
			String[] result = { fzlngid, xlvalue, fzRegular };
			return result;
		}

		/**
		 * Rule 4 ignores the year. Title similarity uses equalRate 1.1, so an exact title counts
		 * as 110 points, and candidates under 0.8 are skipped. A title over 0.9 with writer and
		 * issue match returns 155 at once. Otherwise the score is title*100, plus 30 when
		 * strWriter1 is in showwriter, plus 20 for an equal issue, plus 15 for an equal start
		 * page, and it is kept only from 145. Example: a containing title (1.0) with writer and
		 * page but another issue scores 100+30+15 = 145 and is kept.
		 */
		private String[] do_fz_s4(NItemData refObj, NItemObject srcObjs) {

			String strTitle = refObj.data.get("strTitle");
			String strWriter1 = refObj.data.get("strWriter1");
			String strNUMBER = refObj.data.get("strNUMBER");
			String strBEGINPAGE = refObj.data.get("strBEGINPAGE");
			String strtitle_chs = refObj.data.get("strtitle_chs");
			String strtitle_en = refObj.data.get("strtitle_en");

			double max_xs = 0D;
			String max_fzlngid = "";
			for (NItemData srcObj : srcObjs.datas) {
				String _keyid = srcObj.data.get("_keyid");
				String title_c = srcObj.data.get("title_c");
				String title_e = srcObj.data.get("title_e");
				String beginpage = srcObj.data.get("beginpage");
				String num = srcObj.data.get("num");
				String showwriter = srcObj.data.get("showwriter");
				String title_chs = srcObj.data.get("title_chs");

				// The reference's title and issue and the candidate's issue must be non-empty.
				if (strTitle.isEmpty() || num.isEmpty() || strNUMBER.isEmpty()) {
					continue;
				}

				// 标题相似度
				double xsl_title = getMostSimTitleRate(strTitle, title_c, title_e, 1.1);
				// 中文标题
				double xsl_title_chs = getMostSimTitleRate(strtitle_chs, title_chs, "", 1.1);
				// 英文标题
				double xsl_title_en = getMostSimTitleRate(strtitle_en, "", title_e, 1.1);
				// The best of the combined, Chinese and English title comparisons is used; each
				// one is 0 when its reference title is empty.
				xsl_title = Math.max(xsl_title, xsl_title_chs);
				xsl_title = Math.max(xsl_title, xsl_title_en);

				if (xsl_title < 0.8) {
					continue;
				}

				// 查找标准是：标题相似度大于0.9、作者匹配、期号匹配
				if (xsl_title > 0.9 && showwriter.indexOf(strWriter1) > -1 && !strWriter1.isEmpty()
					&& num.equals(strNUMBER)) {
					String[] result = { _keyid, "155" };
					return result;
				}

				// 相似度计算
				double xlvalue = xsl_title * 100;
				// 作者匹配
				double xsl_writer = 0.0D;
				if (showwriter.indexOf(strWriter1) > -1 && !strWriter1.isEmpty()) {
					xsl_writer = 1D;
				}
				xlvalue += xsl_writer * 30;

				// 匹配期号
				if (num.equals(strNUMBER)) {
					xlvalue += 20D;
				}

				// 匹配页号
				if (beginpage.equals(strBEGINPAGE)) {
					xlvalue += 15D;
				}

				// Only a strictly higher score replaces the best, so ties keep the earlier
				// candidate; reaching 155 ends the search early.
				if (xlvalue >= 145D) {
					if (xlvalue > max_xs) {
						max_fzlngid = _keyid;
						max_xs = xlvalue;
					}

					if (max_xs >= 155D) {
						String[] result = { max_fzlngid, max_xs + "" };
						return result;
					}
				}
			}

			// max_xs is only set from scores of at least 145, so any positive value is a kept
			// match.
			if (max_xs > 0D) {
				String[] result = { max_fzlngid, max_xs + "" };
				return result;
			}
			String[] result = { "", "" };
			return result;
		}

		// 年份、作者、期号、起始页匹配即可
		private String[] do_fz_s3(NItemData refObj, NItemObject srcObjs) {
			// Rule 3 uses no title and returns the first candidate in list order that fits, with
			// the fixed score 120; later candidates that also fit are not looked at.
			String strWriter1 = refObj.data.get("strWriter1");
			String strYVM = refObj.data.get("YVM");
			String strNUMBER = refObj.data.get("strNUMBER");
			String strBEGINPAGE = refObj.data.get("strBEGINPAGE");
			for (NItemData srcObj : srcObjs.datas) {
				String _keyid = srcObj.data.get("_keyid");
				String beginpage = srcObj.data.get("beginpage");
				String num = srcObj.data.get("num");
				String showwriter = srcObj.data.get("showwriter");
				String years = srcObj.data.get("years");
				if (!strYVM.isEmpty() && !years.isEmpty() && years.equals(strYVM)
					&& showwriter.indexOf(strWriter1) > -1 && !strWriter1.isEmpty()
					&& num.equals(strNUMBER) && beginpage.equals(strBEGINPAGE)) {
					String[] result = { _keyid, "120" };
					return result;
				}
			}
			String[] result = { "", "" };
			return result;
		}

		// 年份须一致，再按标题、作者、期号、页号打分
		private String[] do_fz_s2(NItemData refObj, NItemObject srcObjs) {
			String strTitle = refObj.data.get("strTitle");
			String strWriter1 = refObj.data.get("strWriter1");
			String strYVM = refObj.data.get("YVM");
			String strNUMBER = refObj.data.get("strNUMBER");
			String strBEGINPAGE = refObj.data.get("strBEGINPAGE");
			String strtitle_chs = refObj.data.get("strtitle_chs");
			String strtitle_en = refObj.data.get("strtitle_en");

			// Rule 2 compares titles with equalRate 1.05 and skips candidates of another year or
			// with title similarity at or below 0.6. Fixed scores come first: 130 for a title of
			// at most two characters with writer, issue and page equal; 155 for an exact title_c
			// match with writer and issue; 140 for an exact title_c match with issue and page.
			double max_xs = 0D;
			String max_fzlngid = "";
			for (NItemData srcObj : srcObjs.datas) {
				String _keyid = srcObj.data.get("_keyid");
				String title_c = srcObj.data.get("title_c");
				String title_e = srcObj.data.get("title_e");
				String beginpage = srcObj.data.get("beginpage");
				String num = srcObj.data.get("num");
				String showwriter = srcObj.data.get("showwriter");
				String years = srcObj.data.get("years");
				String title_chs = srcObj.data.get("title_chs");

				if (strTitle.isEmpty() || strYVM.isEmpty() || years.isEmpty()
					|| !years.equals(strYVM)) {
					continue;
				}

				// 标题相似度
				double xsl_title = getMostSimTitleRate(strTitle, title_c, title_e, 1.05);
				// 中文标题
				double xsl_title_chs = getMostSimTitleRate(strtitle_chs, title_chs, "", 1.05);
				// 英文标题
				double xsl_title_en = getMostSimTitleRate(strtitle_en, "", title_e, 1.05);
				xsl_title = Math.max(xsl_title, xsl_title_chs);
				xsl_title = Math.max(xsl_title, xsl_title_en);
				if (xsl_title <= 0.6) {
					continue;
				}

				// 短标题
				if (strTitle.length() <= 2) {
					// 查找标准是：作者、期号、页号匹配
					if (showwriter.indexOf(strWriter1) > -1 && !strWriter1.isEmpty()
						&& num.equals(strNUMBER) && beginpage.equals(strBEGINPAGE)) {
						String[] result = { _keyid, "130" };
						return result;
					}
					// Short titles are matched only by the fixed 130 rule; otherwise the candidate
					// is skipped.
					continue;
				}

				if (title_c.equals(strTitle)) {
					if (showwriter.indexOf(strWriter1) > -1 && !strWriter1.isEmpty()
						&& num.equals(strNUMBER)) {
						// 查找标准是：作者、期号匹配
						String[] result = { _keyid, "155" };
						return result;
					}
					if (num.equals(strNUMBER) && beginpage.equals(strBEGINPAGE)) {
						String[] result = { _keyid, "140" };
						return result;
					}
				}

				// 相似度计算
				double xlvalue = xsl_title * 100;
				// 作者匹配
				double xsl_writer = 0.0D;
				// Writer similarity is 0 when either writer is empty, 1 on a substring match, and
				// otherwise the EditDistance similarity, so a close writer still adds part of the
				// 30 points.
				if (!showwriter.isEmpty() && !strWriter1.isEmpty()) {
					if (showwriter.indexOf(strWriter1) > -1 && !strWriter1.isEmpty()) {
						xsl_writer = 1D;
					} else {
						xsl_writer = EditDistance.similarity(strWriter1, showwriter);
					}
				}
				xlvalue += xsl_writer * 30;

				// 匹配期号
				if (num.equals(strNUMBER)) {
					xlvalue += 20D;
				}

				// 匹配页号
				if (beginpage.equals(strBEGINPAGE)) {
					xlvalue += 15D;
				}

				// Kept from 124 and returned at once from 140. Example: title 0.8, full writer
				// match and equal issue give 80+30+20 = 130, which is kept while the search goes
				// on; adding an equal page gives 145 and returns.
				if (xlvalue >= 124D) {
					if (xlvalue > max_xs) {
						max_fzlngid = _keyid;
						max_xs = xlvalue;
					}

					if (max_xs >= 140D) {
						String[] result = { max_fzlngid, max_xs + "" };
						return result;
					}
				}

			}
			if (max_xs > 0D) {
				String[] result = { max_fzlngid, max_xs + "" };
				return result;
			}
			String[] result = { "", "" };
			return result;
		}

		/**
		 * Rule 1 is exact matching. Every compared field must be non-empty, year and issue must be
		 * equal, the title must equal title_c or title_e, and strWriter1 must be a substring of
		 * showwriter. The first such candidate scores 170, the highest fixed score.
		 */
		private String[] do_fz_s1(NItemData refObj, NItemObject srcObjs) {
			String strTitle = refObj.data.get("strTitle");
			String strWriter1 = refObj.data.get("strWriter1");
			String strYVM = refObj.data.get("YVM");
			String strNUMBER = refObj.data.get("strNUMBER");
			for (NItemData srcObj : srcObjs.datas) {
				String _keyid = srcObj.data.get("_keyid");
				String title_c = srcObj.data.get("title_c");
				String title_e = srcObj.data.get("title_e");
				String num = srcObj.data.get("num");
				String showwriter = srcObj.data.get("showwriter");
				String years = srcObj.data.get("years");

				if (strTitle.isEmpty() || strNUMBER.isEmpty() || showwriter.isEmpty() || num.isEmpty()
					|| strYVM.isEmpty() || years.isEmpty()) {
					continue;
				}

				if (strYVM.isEmpty() || years.isEmpty() || !years.equals(strYVM)) {
					continue;
				}
				if (!strTitle.equals(title_c) && !strTitle.equals(title_e)) {
					continue;
				}

				if (showwriter.indexOf(strWriter1) > -1 && !strWriter1.isEmpty()
					&& num.equals(strNUMBER)) {
					String[] result = { _keyid, "170" };
					return result;
				}
			}
			String[] result = { "", "" };
			return result;
		}

		/**
		 * Returns the better of the reference title's match against title_c and title_e. Each
		 * scores equalRate on an exact match, 1 when either string contains the other, and
		 * otherwise an edit-distance similarity, using EditDistance when both exceed five
		 * characters and EditDistance_std otherwise. An equalRate above 1 ranks exact titles above
		 * containment.
		 */
		private double getMostSimTitleRate(String strTitle, String title_c, String title_e,
			double equalRate) {
			if (strTitle.isEmpty()) {
				return 0.0;
			}

			// 标题相似度
			double xsl_title_c = 0.0D;
			if (strTitle.equals(title_c)) {
				xsl_title_c = equalRate;
			} else if (strTitle.indexOf(title_c) > -1 || title_c.indexOf(strTitle) > -1) {
				xsl_title_c = 1D;
			} else {
				// 是否采用编辑距离
				if (strTitle.length() > 5 && title_c.length() > 5) {
					// 编辑距离
					xsl_title_c = EditDistance.similarity(strTitle, title_c);
				} else {
					// 短标题用标准编辑距离
					xsl_title_c = EditDistance_std.similarity(strTitle, title_c);
				}
			}
			// Needed because every string contains the empty string, so an empty candidate title
			// would otherwise take the containment branch and score 1.
			if (title_c.isEmpty()) {
				xsl_title_c = 0.0;
			}

			double xsl_title_e = 0.0D;
			if (strTitle.equals(title_e)) {
				xsl_title_e = equalRate;
			} else if (strTitle.indexOf(title_e) > -1 || title_e.indexOf(strTitle) > -1) {
				xsl_title_e = 1D;
			} else {
				// 是否采用编辑距离
				if (strTitle.length() > 5 && title_e.length() > 5) {
					// 编辑距离
					xsl_title_e = EditDistance.similarity(strTitle, title_e);
				} else {
					// 短标题用标准编辑距离
					xsl_title_e = EditDistance_std.similarity(strTitle, title_e);
				}
			}
			if (title_e.isEmpty()) {
				xsl_title_e = 0.0;
			}

			return Math.max(xsl_title_c, xsl_title_e);
		}

	}

	/**
	 * Uses the position key itself as the partition number, so keys must parse as integers from 0
	 * to numReduceTasks-1; any other key makes parseInt throw or gives an out-of-range partition.
	 */
	public static class Selector extends Partitioner<Text, BytesWritable> {

		@Override
		public int getPartition(Text key, BytesWritable value, int numReduceTasks) {

			int ikey = Integer.parseInt(key.toString());
			return ikey;
		}
	}

	/**
	 * Two comma-separated input directories, read together by the mapper.
	 */
	public static String inputTablePath = "/TL/reffz/refhdfs/reffzstep1,/TL/reffz/refhdfs/reffzstep2";
	public static String outputTablePath = "/TL/reffz/refhdfs/reffzstep3";
	public static String cachePath = "/TL/reffz/setting";
	public static ArrayList<String> list = new ArrayList<String>();

	@Override
	public void pre(Job job) {

		job.setJobName("reffzstep3");

		// 将配置目录下的文件加入分布式缓存
		try {
			// The configured default file system resolves cachePath; every file in it is cached,
			// though setup reads only NameGch ones.
			URI uri = URI.create(job.getConfiguration().get("fs.default.name"));
			FileSystem hdfs = FileSystem.get(uri, job.getConfiguration());
			FileStatus[] files = hdfs.listStatus(new Path(cachePath));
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

		job.setMapperClass(ProcessMapper.class);
		job.setReducerClass(ProcessReducer.class);

		job.setMapOutputKeyClass(Text.class);
		job.setMapOutputValueClass(BytesWritable.class);

		job.setOutputKeyClass(Text.class);
		job.setOutputValueClass(BytesWritable.class);

		job.setInputFormatClass(SequenceFileInputFormat.class);
		job.setOutputFormatClass(SequenceFileOutputFormat.class);
		// Output is compressed sequence files of serialized results keyed by RefID, which step 4
		// reads.
		SequenceFileOutputFormat.setCompressOutput(job, true);
		// 改变内存大小
		job.getConfiguration().setLong("mapred.job.reduce.memory.mb", 4096);
		// The heap is set to the same 4096 MB as the reduce memory above.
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
