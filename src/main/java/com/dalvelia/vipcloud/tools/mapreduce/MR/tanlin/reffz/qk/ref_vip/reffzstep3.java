/*
 * Links reference records to candidate source records in one MapReduce job. During setup the
 * mapper loads a table of group codes from the distributed cache and numbers each distinct code in
 * reading order. Each map call then sends an input record to every numbered group whose code
 * appears in the record's space-separated gch5s field. The reducer collects one group and splits
 * it by the flag field into sources ("0") and references ("1"). It then runs rules one to four in
 * order on each reference, stopping at the first rule that finds a source id. Each match is
 * written under the reference's RefID together with the id, the score and the rule number; pre
 * must fill the cache before the tasks run.
 */
package com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.reffz.qk.ref_vip;

import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.EditDistance;
import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.EditDistance_std;
import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.Structure;
import com.dalvelia.vipcloud.tools.mapreduce.base.InHdfsOutHdfsJobInfo;
import com.dalvelia.vipcloud.tools.mapreduce.util.VipcloudUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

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

/**
 * 功能：匹配参考文献与源数据
 *
 */
public class reffzstep3 implements InHdfsOutHdfsJobInfo {

    private static Logger logger = Logger.getLogger(reffzstep3.class);

    public static class ProcessMapper extends
            Mapper<Object, BytesWritable, Text, BytesWritable> {
        //分组
        static java.util.HashMap<String, String> hmGchPos = new java.util.HashMap<String, String>();

        /**
         * Fills hmGchPos from each cached file whose path contains NameGch after its first
         * character and ignores every other cached file. Any exception while reading is rethrown
         * as IOException, so the task fails rather than running with a partial table.
         */
        @Override
        protected void setup(
                org.apache.hadoop.mapreduce.Mapper<Object, BytesWritable, Text, BytesWritable>.Context context)
                throws IOException, InterruptedException {
            Path[] localFiles;
            try {
                localFiles = DistributedCache
                        .getLocalCacheFiles(context.getConfiguration());
                for (Path cache :localFiles )
                {
                    if(cache.toString().indexOf("NameGch")>0)//分组编号文件
                    {
                        BufferedReader br = new BufferedReader(new FileReader(
                                cache.toString()));  //读取缓存文件
                        String line = "";
                        // The counter restarts at 0 for each NameGch file, while containsKey keeps
                        // the number a code got first; with codes A, B, A in one file, A becomes
                        // 0, B becomes 1 and the repeat is ignored.
                        int pos=0;
                        while ((line = br.readLine()) != null)
                        {
                            if (line.length() < 1) continue;
                            // Only the text before the first ★ is used as the group code; a line
                            // without ★ uses the whole line.
                            String[] linelist = line.split("★");
                            try
                            {
                                if(!hmGchPos.containsKey(linelist[0]))
                                {
                                    hmGchPos.put(linelist[0], pos+"");
                                    pos++;
                                }


                            }catch (Exception e)
                            {
                                logger.info("namegch:"+line);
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
        @Override
        public void map(Object key, BytesWritable value, Context context)
                throws IOException, InterruptedException {

            //按gch5分组分发
            Structure.NItemData refObj = new Structure.NItemData();
            VipcloudUtil.DeserializeObject(value.getBytes(), refObj);

            String sKey = "";
            String gch5s=refObj.data.get("gch5s");
            // Codes are collected into a map first, so a record that lists one code twice is still
            // sent to that group once; a record with several known codes is emitted once per group
            // and can be compared in several reducers.
            java.util.HashMap<String,String> dtgch5=new java.util.HashMap<String,String>();
            for(String gch5:gch5s.split(" "))
            {
                dtgch5.put(gch5,"");
            }



            for(java.util.Map.Entry<String,String> entry:dtgch5.entrySet())
            {
                String gch5=entry.getKey();
                // Codes missing from the cached table are dropped, so a record with no known code
                // produces no map output.
                if(hmGchPos.containsKey(gch5))
                {
                    refObj.data.put("tgch5", gch5);
                    sKey =hmGchPos.get(gch5);
                    context.write(new Text(sKey), value);
                }

            }

        }

    }

    /**
     * Compares every reference in a group with every source in the same group, so memory and time
     * grow with the group size.
     */
    public static class ProcessReducer extends
            Reducer<Text,BytesWritable, Text, BytesWritable> {

        public void reduce(Text key, Iterable<BytesWritable> values,
                           Context context) throws IOException, InterruptedException {

            //放到同一个集合里，然后进行比较处理
            Structure.NItemObject refObjs= new Structure.NItemObject();  //期刊参考文献集合
            Structure.NItemObject srcObjs = new Structure.NItemObject();  //被引用集合

            String tgch5="";
            // Each value is deserialized into a fresh object before the next one is read, because
            // the framework may reuse the BytesWritable instance; records whose flag is neither 0
            // nor 1 are ignored.
            for (BytesWritable value : values)
            {
                Structure.NItemData refObj = new Structure.NItemData();
                VipcloudUtil.DeserializeObject(value.getBytes(), refObj);
                String flag = refObj.data.get("flag");
                tgch5 =refObj.data.get("tgch5");
                //0代表被引用，1代表期刊参考文献
                if (flag.equals("0")) srcObjs.datas.add(refObj);
                if (flag.equals("1")) refObjs.datas.add(refObj);
            }


            // A group needs at least one source and at least one reference to be compared;
            // otherwise nothing is written for it.
            if(srcObjs.datas.size()==0)
                return;
            if(refObjs.datas.size()==0)
                return;


            // Each reference is matched on its own against the whole source list, so two
            // references may match the same source.
            for (Structure.NItemData refObj:refObjs.datas) {


                String[] result=do_fz(refObj, srcObjs);
                String fzlngid = result[0],xlvalue=result[1],regular=result[2];

                if (fzlngid.isEmpty()) continue;   //参考文献没有拼中对象

                // The output is keyed by RefID so that reffzstep4 can choose the best of the
                // matches one reference got in different groups.
                String sKey = refObj.data.get("RefID");
                Structure.NItemData vObj = new Structure.NItemData();
                vObj.data.put("fzlngid", fzlngid);
                vObj.data.put("xlvalue",xlvalue);
                vObj.data.put("regular",regular);
                byte[] outData = VipcloudUtil.SerializeObject(vObj);

                context.write(new Text(sKey), new BytesWritable(outData));

            }

        }

        /****
         *
         * @param refObj 期刊参考文献对象
         * @param srcObjs 被引用集合数据
         * @return {拼中id, 相似值, 规则号}
         *
         *
         */
        private String[] do_fz(Structure.NItemData refObj, Structure.NItemObject srcObjs) {

            // Rules run from strictest to loosest and the first non-empty id wins. fzRegular is
            // overwritten at each rule tried, so it names the rule that produced the id. When all
            // four rules fail, the id is empty and the rule is 4, and reduce discards that result.
            String fzlngid = "", xlvalue = "",fzRegular="";
            //规则一：标题完全相同，年、期、作者均匹配
            if (fzlngid.isEmpty()) {
                String[] result = do_fz_s1(refObj, srcObjs);
                fzlngid = result[0];
                xlvalue = result[1];
                fzRegular="1";
            }

            //规则二，有标题和年，
            if (fzlngid.isEmpty()) {
                String[] result = do_fz_s2(refObj, srcObjs);
                fzlngid = result[0];
                xlvalue = result[1];
                fzRegular="2";
            }

            //规则三，年、期、起始页、作者匹配
            if (fzlngid.isEmpty()) {
                String[] result = do_fz_s3(refObj, srcObjs);
                fzlngid = result[0];
                xlvalue = result[1];
                fzRegular="3";
            }
            //规则四，仅依靠标题相似度加权
            if (fzlngid.isEmpty()) {
                String[] result = do_fz_s4(refObj, srcObjs);
                fzlngid = result[0];
                xlvalue = result[1];
                fzRegular="4";
            }


            String[] result = {fzlngid, xlvalue,fzRegular};

            return result;

        }

        //规则四，条件最宽泛，仅仅依靠标题找到候选，然后相似率不小于145的候选，用加权的方式进行
        private String[] do_fz_s4(Structure.NItemData refObj, Structure.NItemObject srcObjs) {


            // Rule 4 skips the year check and rates titles with an exact-match value of 1.10,
            // taking the best of the combined, Chinese and English title comparisons.
            String strTitle=refObj.data.get("strTitle");
            String strWriter1=refObj.data.get("strWriter1");
            String strNUMBER=refObj.data.get("strNUMBER");
            String strBEGINPAGE=refObj.data.get("strBEGINPAGE");

            String strtitle_chs=refObj.data.get("strtitle_chs");
            String strtitle_en=refObj.data.get("strtitle_en");

            double max_xs=0.0;
            String max_fzlngid="";
            for (Structure.NItemData srcObj:srcObjs.datas)
            {
                String _keyid = srcObj.data.get("_keyid");
                String title_c = srcObj.data.get("title_c");
                String title_e = srcObj.data.get("title_e");
                String beginpage = srcObj.data.get("beginpage");
                String num=srcObj.data.get("num");
                String showwriter=srcObj.data.get("showwriter");
                String title_chs=srcObj.data.get("title_chs");

                // A candidate is skipped when the reference title or the issue number on either
                // side is empty.
                if((strTitle.isEmpty())||num.isEmpty()||(strNUMBER.isEmpty()))
                    continue;


                double xsl_title=getMostSimTitleRate(strTitle, title_c, title_e,1.10);//最大相似度


                // Passing an empty string for one side makes getMostSimTitleRate score that side
                // 0, so the Chinese title is compared only with title_chs and the English title
                // only with title_e.
                double xsl_title_chs=getMostSimTitleRate(strtitle_chs, title_chs, "",1.10);//最大相似度
                double xsl_title_en=getMostSimTitleRate(strtitle_en, "",title_e,1.10);//最大相似度
                xsl_title =Math.max(xsl_title,xsl_title_chs);
                xsl_title=Math.max(xsl_title,xsl_title_en);

                // Below 0.8 a candidate could not reach the cut-off: 0.8 gives 80, and the author,
                // issue and page bonuses add at most 30 + 20 + 15 = 65, exactly 145.
                if(xsl_title<0.8)
                {
                    continue;
                }

                //最大相似度依然大于90可接受
                if((xsl_title>0.9)&&(showwriter.indexOf(strWriter1)>-1)&&(!strWriter1.isEmpty()))
                {
                    if((num.equals(strNUMBER)))
                    {
                        String[] result = {_keyid,"155"};
                        return result;
                    }

                }
                // The score is title rate × 100 plus bonuses. For example, a contained title (1.0)
                // with a matching author and start page gives 100 + 30 + 15 = 145, which is just
                // kept. A 0.9 title with the same bonuses gives about 135 and is dropped.
                double xlvalue = xsl_title * 100.0;
                //计算作者相似度
                double xsl_writer=0.0;
                // Author credit here is all or nothing: the reference's first author must occur
                // inside showwriter.
                if((showwriter.indexOf(strWriter1)>-1)&&(!strWriter1.isEmpty()))
                {
                    xsl_writer=1.0;
                }


                xlvalue += xsl_writer * 30.0; //作者相似度
                if (num.equals(strNUMBER)) xlvalue += 20;   //卷期匹配

                if (beginpage.equals(strBEGINPAGE)) xlvalue += 15;   //起始页匹配

                if(xlvalue<145.0 ) continue;
                // Strict > keeps the earlier source when scores tie.
                if(xlvalue> max_xs)
                {
                    max_xs=xlvalue;
                    max_fzlngid=_keyid;
                }

                // Once the best score reaches 155, the scan stops and returns that score.
                if(max_xs>=155.0)
                {
                    String[] result = {max_fzlngid, max_xs + ""};
                    return result;
                }



            }


            // Otherwise the best candidate at or above 145 is returned, with its score as double
            // text such as 150.0.
            if(max_xs>0.0) {
                String[] result = {max_fzlngid, max_xs + ""};
                return result;
            }

            String[] result = {"", ""};
            return result;


        }


        //规则三，年、期、起始页、作者匹配
        private String[] do_fz_s3(Structure.NItemData refObj, Structure.NItemObject srcObjs) {

            // Rule 3 ignores titles. A source matches when its year, issue number and start page
            // equal the reference's and the reference's first author appears within showwriter.
            // The first such source in list order is returned with a fixed score of 120.
            String strWriter1=refObj.data.get("strWriter1");
            String YVM=refObj.data.get("YVM");
            String strNUMBER=refObj.data.get("strNUMBER");
            String strBEGINPAGE=refObj.data.get("strBEGINPAGE");


            for (Structure.NItemData srcObj:srcObjs.datas)
            {
                String _keyid = srcObj.data.get("_keyid");

                String beginpage = srcObj.data.get("beginpage");
                String num=srcObj.data.get("num");
                String showwriter=srcObj.data.get("showwriter");
                String years=srcObj.data.get("years");


                // A source or reference with an empty year is never matched by this rule.
                if((YVM.isEmpty())||years.isEmpty())
                    continue;


                //年期页
                if((years.equals(YVM))&&(showwriter.indexOf(strWriter1)>-1)&&(!strWriter1.isEmpty()))
                {
                    if((num.equals(strNUMBER))&&(beginpage.equals(strBEGINPAGE))) //匹配上
                    {
                        String[] result = {_keyid,"120"};
                        return result;
                    }



                }


            }

            String[] result = {"", ""};


            return result;


        }


        //规则二，有标题和年，
        private String[] do_fz_s2(Structure.NItemData refObj, Structure.NItemObject srcObjs) {
            // Rule 2 considers only sources from the same year and rates titles with an
            // exact-match value of 1.05. It may return early with fixed scores for short or
            // identical titles before falling back to a weighted score.
            String strTitle=refObj.data.get("strTitle");
            String strWriter1=refObj.data.get("strWriter1");
            String YVM=refObj.data.get("YVM");
            String strNUMBER=refObj.data.get("strNUMBER");
            String strBEGINPAGE=refObj.data.get("strBEGINPAGE");

            String strtitle_chs=refObj.data.get("strtitle_chs");
            String strtitle_en=refObj.data.get("strtitle_en");

            double max_xs=0.0;
            String max_fzlngid="";


            for (Structure.NItemData srcObj:srcObjs.datas)
            {
                String _keyid = srcObj.data.get("_keyid");
                String title_c = srcObj.data.get("title_c");
                String title_e = srcObj.data.get("title_e");
                String beginpage = srcObj.data.get("beginpage");
                String num=srcObj.data.get("num");
                String showwriter=srcObj.data.get("showwriter");
                String years=srcObj.data.get("years");
                String title_chs=srcObj.data.get("title_chs");

                if((strTitle.isEmpty())||(YVM.isEmpty())||(years.isEmpty()))
                    continue;

                if(!years.equals(YVM))
                    continue;


                double xsl_title=getMostSimTitleRate(strTitle, title_c, title_e,1.05);//最大相似度


                double xsl_title_chs=getMostSimTitleRate(strtitle_chs, title_chs, "",1.05);//最大相似度
                double xsl_title_en=getMostSimTitleRate(strtitle_en, "",title_e,1.05);//最大相似度
                xsl_title =Math.max(xsl_title,xsl_title_chs);
                xsl_title=Math.max(xsl_title,xsl_title_en);

                // Titles with a similarity of 0.6 or less are discarded before any other check.
                if(xsl_title<=0.6) continue; //标题相似度不超过60%

                //标题字数不超过2
                if (strTitle.length() <= 2) //标题过短，卷期，起始页，作者必须匹配
                {
                    // A title of one or two characters gives no reliable similarity, so author,
                    // issue and start page must all match, which scores 130; otherwise the source
                    // is skipped without being scored.
                    if((showwriter.indexOf(strWriter1)>-1)&&(!strWriter1.isEmpty())&&(num.equals(strNUMBER))&&(beginpage.equals(strBEGINPAGE)))
                    {
                        String[] result = {_keyid,"130" };
                        return result;
                    }
                    else
                        continue;
                }
                //标题相似度为100 %
                if (title_c.equals(strTitle)) {
                    // An exact match on title_c returns 155 when author and issue also match, or
                    // 140 when issue and start page match; if neither holds, the source is still
                    // scored below.
                    if ((showwriter.indexOf(strWriter1)>-1)&&(!strWriter1.isEmpty())&&(num.equals(strNUMBER)))
                    {
                        String[] result = {_keyid,"155"};
                        return result;
                    }
                    if ((num.equals(strNUMBER))&&(beginpage.equals(strBEGINPAGE))) {
                        String[] result = {_keyid,"140"};
                        return result;
                    }
                }






                // Score example: a title at 0.85 with a contained author and a matching issue
                // gives about 85 + 30 + 20 = 135. That passes the 124 cut-off but is under 140, so
                // the scan goes on looking for a better source.
                double xlvalue = xsl_title * 100.0;

                //计算作者相似度
                double xsl_writer=0.0;
                // Unlike rule 4, an author who is not contained still earns partial credit from
                // EditDistance.similarity, scaled by 30.
                if(!showwriter.isEmpty()&&!strWriter1.isEmpty())
                {
                    if((showwriter.indexOf(strWriter1)>-1)&&(!strWriter1.isEmpty()))
                    {
                        xsl_writer=1.0;
                    }
                    else
                        xsl_writer = EditDistance.similarity(strWriter1, showwriter);
                }

                xlvalue += xsl_writer * 30.0; //作者相似度

                if (num.equals(strNUMBER)) xlvalue += 20;   //卷期匹配

                if (beginpage.equals(strBEGINPAGE)) xlvalue += 15;   //起始页匹配

                if(xlvalue<124.0) continue;
                if(xlvalue> max_xs)
                {
                    max_xs=xlvalue;
                    max_fzlngid=_keyid;
                }

                // A best score of 140 or more ends the scan at once.
                if(max_xs>=140.0)
                {
                    String[] result = {max_fzlngid, max_xs + ""};
                    return result;
                }


            }

            // Otherwise the best candidate at or above 124 is returned, if there is one.
            if(max_xs>0.0) {
                String[] result = {max_fzlngid, max_xs + ""};
                return result;
            }
            String[] result = {"", ""};


            return result;


        }


        //规则一：标题完全相同，且年、期、作者均匹配
        private String[] do_fz_s1(Structure.NItemData refObj, Structure.NItemObject srcObjs) {

            // Rule 1 is the strictest rule and returns the first source, in list order, that has
            // the same year and issue, a title equal to its title_c or title_e, and the
            // reference's first author inside showwriter. The score is fixed at 170.
            String strTitle=refObj.data.get("strTitle");
            String strWriter1=refObj.data.get("strWriter1");
            String YVM=refObj.data.get("YVM");
            String strNUMBER=refObj.data.get("strNUMBER");

            for (Structure.NItemData srcObj:srcObjs.datas)
            {
                String _keyid = srcObj.data.get("_keyid");
                String title_c = srcObj.data.get("title_c");
                String title_e = srcObj.data.get("title_e");

                String num=srcObj.data.get("num");
                String showwriter=srcObj.data.get("showwriter");
                String years=srcObj.data.get("years");


                // Records missing a title, an issue, an author list or a year on either side are
                // never matched by this rule.
                if((strTitle.isEmpty())||(strNUMBER.isEmpty()))
                    continue;

                if(showwriter.isEmpty()||num.isEmpty())
                    continue;

                if(YVM.isEmpty()||years.isEmpty())
                    continue;

                if(!years.equals(YVM)) continue;
                if(!strTitle.equals(title_c)&&!strTitle.equals(title_e))
                    continue;
                if((showwriter.indexOf(strWriter1)>-1)&&(!strWriter1.isEmpty())&&(num.equals(strNUMBER)))
                {
                    String[] result = {_keyid, "170"};
                    return result;
                }






            }

            String[] result = {"", ""};


            return result;


        }

        //返回strTitle与title_c、title_e两者相似度中的较大值，完全相同时取equalRate
        private double getMostSimTitleRate(String strTitle, String title_c, String title_e,double equalRate) {

            // An empty reference title scores 0 against every candidate.
            if(strTitle.isEmpty())
                return 0.0;

            double xsl_title_c=0.0,xsl_title_e=0.0;
            // Each candidate title is rated in three tiers. Exact equality gives equalRate, which
            // is above 1 in every caller, so it outranks containment. One title containing the
            // other gives 1.0, and anything else gets an edit-distance similarity.
            if(strTitle.equals(title_c))
                xsl_title_c=equalRate;
            else if((strTitle.indexOf(title_c)>-1)||(title_c.indexOf(strTitle)>-1))
                xsl_title_c=1.0;
            else
            {
                // EditDistance is used only when both strings are longer than five characters;
                // shorter pairs use EditDistance_std.
                if(strTitle.length()>5&&title_c.length()>5)
                    xsl_title_c= EditDistance.similarity(strTitle,title_c );
                else
                    xsl_title_c= EditDistance_std.similarity(strTitle,title_c );

            }
            // indexOf treats an empty candidate as contained in any title and would score it 1.0,
            // so the rating is forced back to 0 here.
            if(title_c.isEmpty())
                xsl_title_c=0.0;

            if(strTitle.equals(title_e))
                xsl_title_e=equalRate;
            else if((strTitle.indexOf(title_e)>-1)||(title_e.indexOf(strTitle)>-1))
                xsl_title_e=1.0;
            else
            {

                if(strTitle.length()>5&&title_e.length()>5)
                    xsl_title_e= EditDistance.similarity(strTitle,title_e );
                else
                    xsl_title_e= EditDistance_std.similarity(strTitle,title_e );
            }
            if(title_e.isEmpty())
                xsl_title_e=0.0;


            return Math.max(xsl_title_c,xsl_title_e);

        }


    }

    /**
     * Maps the numeric group key straight to a reduce partition. The key must parse as a
     * non-negative int below numPartitions, otherwise parseInt throws or the partition is out of
     * range.
     */
    public static class Selector extends Partitioner<Text, BytesWritable> {
        @Override
        public int getPartition(Text key, BytesWritable  value, int numPartitions) {

            int ikey = Integer.parseInt(key.toString());

            return ikey;
        }
    }

    /**
     * Two input directories separated by a comma are read together as one input.
     */
    public static String inputTablePath ="/TL/reffz/ref/reffzstep1,/TL/reffz/ref/reffzstep2";
    public static String outputTablePath = "/TL/reffz/ref/reffzstep3";

    /**
     * pre adds every file in this directory to the distributed cache; the mapper reads only those
     * whose path contains NameGch.
     */
    public static String cachePath="/TL/reffz/setting";

    public static ArrayList<String> list = new ArrayList<String>();

    /**
     * Puts the contents of cachePath into the distributed cache so that each mapper's setup can
     * load the group table.
     */
    @Override
    public void pre(Job job) {
        job.setJobName("reffzstep3");

        try {
            // The file system is resolved from fs.default.name, and a listing failure is rethrown
            // as RuntimeException, so job setup fails instead of going on without the cache.
            URI uri = URI.create(job.getConfiguration().get("fs.default.name"));
            FileSystem hdfs = FileSystem.get(uri, job.getConfiguration() );
            Path path = new Path(cachePath);
            FileStatus[] files = hdfs.listStatus(path);
            for (FileStatus file : files) {
                DistributedCache.addCacheFile(file.getPath().toUri(),
                        job.getConfiguration());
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
        SequenceFileOutputFormat.setCompressOutput(job, true);
        // A reducer holds every record of one group in memory at once; these two settings give
        // each reduce task 4096 MB of memory and heap.
        job.getConfiguration().setLong("mapred.job.reduce.memory.mb", 4096);
        job.getConfiguration().set("mapred.reduce.child.java.opts", "-Xmx4096m");
    }

    @Override
    public void post(Job job) {


    }

    /**
     * Returns both input directories as one comma-separated string.
     */
    @Override
    public String GetHdfsInputPath() {

        return inputTablePath;
    }

    @Override
    public String GetHdfsOutputPath() {

        return outputTablePath;
    }

}
