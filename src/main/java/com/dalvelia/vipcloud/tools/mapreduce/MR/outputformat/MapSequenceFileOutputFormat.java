package com.dalvelia.vipcloud.tools.mapreduce.MR.outputformat;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;

/**
 * MultipleOutputs 用的 SequenceFile 输出:直接写到作业输出目录下命名输出的路径(如
 * TitleInfo/part-m-00000)。作业本身用 NullOutputFormat,它的 committer 不会提交任务临时目录里的文件。
 */
public class MapSequenceFileOutputFormat<K, V> extends SequenceFileOutputFormat<K, V> {
	@Override
	public RecordWriter<K, V> getRecordWriter(TaskAttemptContext context) throws IOException,
			InterruptedException {
		Configuration conf = context.getConfiguration();
		Path file = new Path(getOutputPath(context), getUniqueFile(context, getOutputName(context), ""));
		FileSystem fs = file.getFileSystem(conf);
		final SequenceFile.Writer out = SequenceFile.createWriter(fs, conf, file,
				context.getOutputKeyClass(), context.getOutputValueClass());
		return new RecordWriter<K, V>() {
			public void write(K key, V value) throws IOException {
				out.append(key, value);
			}

			public void close(TaskAttemptContext context) throws IOException {
				out.close();
			}
		};
	}
}
