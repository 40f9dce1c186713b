/*
 * Picks, for each reference, the highest-scoring match that reffzstep3 wrote and writes one text
 * line per reference. The mapper only turns the key into Text, so all matches for one RefID reach
 * the same reducer. The reducer keeps the largest score and writes RefID, source id, score and
 * rule number joined by ★.
 */
package com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.reffz.qk.ref_vip;

import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.Structure;
import com.dalvelia.vipcloud.tools.mapreduce.base.InHdfsOutHdfsJobInfo;
import com.dalvelia.vipcloud.tools.mapreduce.util.VipcloudUtil;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.log4j.Logger;

/**
 * 功能：匹配参考文献与源数据，读取最大，将其写回到最终结果。
 *
 */
public class reffzstep4 implements InHdfsOutHdfsJobInfo {

    private static Logger logger = Logger.getLogger(reffzstep4.class);

    public static class ProcessMapper extends
            Mapper<Object, BytesWritable, Text, BytesWritable> {


        public void map(Object key, BytesWritable value, org.apache.hadoop.mapreduce.Mapper.Context context)
                throws IOException, InterruptedException {

            // The input keys come from reffzstep3's SequenceFile output, where each key is a
            // RefID.
            context.write(new Text(key.toString()),value);
        }
    }

    public static class ProcessReducer extends
            Reducer<Text,BytesWritable, Text, Text> {

        public void reduce(Text key, Iterable<BytesWritable> values,
                           Context context) throws IOException, InterruptedException {


            // The maximum starts at 0.0 and the comparison is strict, so among equal scores the
            // first value read is kept. Every score reffzstep3 emits is at least 120, so the first
            // value always sets a source id.
            double max_xl=0.0;
            String max_fzlngid="",max_regular="";
            for (BytesWritable value : values)
            {
                Structure.NItemData vObj = new Structure.NItemData();
                VipcloudUtil.DeserializeObject(value.getBytes(), vObj);

                String xlvalue=vObj.data.get("xlvalue");
                if(Double.valueOf(xlvalue)>max_xl)
                {
                    max_fzlngid=vObj.data.get("fzlngid");
                    max_regular=vObj.data.get("regular");
                    max_xl=Double.valueOf(xlvalue);
                }


            }

            //key★max_fzlngid★max_xl★max_regular
            String sKey=String.format("%s★%s★%s★%s",key.toString(),max_fzlngid,max_xl+"",max_regular);
            // With a null value, TextOutputFormat writes the key alone with no tab, for example
            // R1★S9★155.0★4 for a rule-4 match stored as 155.
            context.write(new Text(sKey), null);

        }


    }


    public static String inputTablePath ="/TL/reffz/ref/reffzstep3";
    public static String outputTablePath = "/TL/reffz/ref/reffzstep4";



    @Override
    public void pre(Job job) {
        job.setJobName("reffzstep4");

    }

    @Override
    public void SetMRInfo(Job job) {
        job.setMapperClass(ProcessMapper.class);
        job.setReducerClass(ProcessReducer.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(BytesWritable.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(NullWritable.class);
        job.setInputFormatClass(SequenceFileInputFormat.class);
        job.setOutputFormatClass(TextOutputFormat.class);//最终结果
        // This flag applies to the file output as a whole, so the text result stays uncompressed.
        SequenceFileOutputFormat.setCompressOutput(job, false);
        // Twenty reduce tasks spread the final lines over twenty output files.
        job.setNumReduceTasks(20);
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
