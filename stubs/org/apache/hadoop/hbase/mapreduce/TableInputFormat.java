/*
 * Stand-in for the vendor's HBase (no registry serves it): a file-backed table store under
 * ${hbase.rootdir}/<table>/<family>/, each store file a SequenceFile of ImmutableBytesWritable row ->
 * MapWritable (qualifier -> value). Only the members this project calls.
 */
package org.apache.hadoop.hbase.mapreduce;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.MapWritable;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/** One split per table; rows come in key order, merged across the scanned families. */
public class TableInputFormat extends InputFormat<ImmutableBytesWritable, Result> {
	public static final String INPUT_TABLE = "hbase.mapreduce.inputtable";
	public static final String SCAN_FAMILIES = "hbase.mapreduce.scan.families";

	public static class TableSplit extends InputSplit implements Writable {
		String tableName = "";

		public long getLength() {
			return 0;
		}

		public String[] getLocations() {
			return new String[0];
		}

		public void write(DataOutput out) throws IOException {
			out.writeUTF(tableName);
		}

		public void readFields(DataInput in) throws IOException {
			tableName = in.readUTF();
		}
	}

	/**
	 * Makes a single split for the whole table, unlike HBase, which makes one split per region;
	 * building the HTable here only checks that the table's descriptor file exists.
	 */
	public List<InputSplit> getSplits(JobContext context) throws IOException {
		TableSplit split = new TableSplit();
		split.tableName = context.getConfiguration().get(INPUT_TABLE);
		new HTable(context.getConfiguration(), split.tableName);
		List<InputSplit> splits = new ArrayList<InputSplit>();
		splits.add(split);
		return splits;
	}

	public RecordReader<ImmutableBytesWritable, Result> createRecordReader(InputSplit split, TaskAttemptContext context) {
		return new RecordReader<ImmutableBytesWritable, Result>() {
			private Iterator<Map.Entry<ImmutableBytesWritable, TreeMap<String, byte[]>>> rows;
			private Map.Entry<ImmutableBytesWritable, TreeMap<String, byte[]>> current;

			// Reads every row of the scanned families into memory before the first record, unlike
			// HBase, which streams rows through a region scanner. With no families configured,
			// every family folder is read.
			public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
				Configuration conf = context.getConfiguration();
				Path tableDir = HTableDescriptor.getTableDir(conf, ((TableSplit) split).tableName);
				FileSystem fs = tableDir.getFileSystem(conf);
				List<String> families = new ArrayList<String>();
				for (String family : conf.get(SCAN_FAMILIES, "").split(","))
					if (!family.isEmpty())
						families.add(family);
				if (families.isEmpty())
					for (FileStatus dir : fs.listStatus(tableDir))
						if (dir.isDir())
							families.add(dir.getPath().getName());
				TreeMap<ImmutableBytesWritable, TreeMap<String, byte[]>> table = new TreeMap<ImmutableBytesWritable, TreeMap<String, byte[]>>();
				for (String family : families) {
					for (FileStatus file : fs.listStatus(new Path(tableDir, family))) {
						SequenceFile.Reader reader = new SequenceFile.Reader(fs, file.getPath(), conf);
						ImmutableBytesWritable row = new ImmutableBytesWritable();
						MapWritable cells = new MapWritable();
						while (reader.next(row, cells)) {
							TreeMap<String, byte[]> rowCells = table.get(row);
							if (rowCells == null) {
								rowCells = new TreeMap<String, byte[]>();
								table.put(row, rowCells);
							}
							for (Map.Entry<Writable, Writable> cell : cells.entrySet())
								rowCells.put(family + ":" + Bytes.toString(((ImmutableBytesWritable) cell.getKey()).get()),
										((ImmutableBytesWritable) cell.getValue()).get());
							row = new ImmutableBytesWritable();
							cells = new MapWritable();
						}
						reader.close();
					}
				}
				rows = table.entrySet().iterator();
			}

			public boolean nextKeyValue() {
				current = rows.hasNext() ? rows.next() : null;
				return current != null;
			}

			public ImmutableBytesWritable getCurrentKey() {
				return current.getKey();
			}

			public Result getCurrentValue() {
				return new Result(current.getKey().get(), current.getValue());
			}

			public float getProgress() {
				return rows.hasNext() ? 0.0f : 1.0f;
			}

			public void close() {
			}
		};
	}
}
