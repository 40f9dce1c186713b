package com.dalvelia.vipcloud.tools.mapreduce.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * 不读任何数据的输入:一个分片、一条记录,使唯一的 map 只执行一次
 */
public class EmptyInputFormat extends InputFormat<IntWritable, IntWritable> {
	public static class EmptySplit extends InputSplit implements Writable {
		public long getLength() {
			return 0;
		}

		public String[] getLocations() {
			return new String[0];
		}

		public void write(DataOutput out) throws IOException {
		}

		public void readFields(DataInput in) throws IOException {
		}
	}

	public List<InputSplit> getSplits(JobContext context) {
		List<InputSplit> splits = new ArrayList<InputSplit>();
		splits.add(new EmptySplit());
		return splits;
	}

	public RecordReader<IntWritable, IntWritable> createRecordReader(InputSplit split, TaskAttemptContext context) {
		return new RecordReader<IntWritable, IntWritable>() {
			private boolean isRead = false;

			public void initialize(InputSplit split, TaskAttemptContext context) {
			}

			public boolean nextKeyValue() {
				if (isRead)
					return false;
				isRead = true;
				return true;
			}

			public IntWritable getCurrentKey() {
				return new IntWritable(0);
			}

			public IntWritable getCurrentValue() {
				return new IntWritable(0);
			}

			public float getProgress() {
				return isRead ? 1.0f : 0.0f;
			}

			public void close() {
			}
		};
	}
}
