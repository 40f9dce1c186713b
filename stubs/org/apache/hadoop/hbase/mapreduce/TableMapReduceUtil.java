/*
 * Stand-in for the vendor's HBase (no registry serves it): a file-backed table store under
 * ${hbase.rootdir}/<table>/<family>/, each store file a SequenceFile of ImmutableBytesWritable row ->
 * MapWritable (qualifier -> value). Only the members this project calls.
 */
package org.apache.hadoop.hbase.mapreduce;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;

public class TableMapReduceUtil {
	@SuppressWarnings("rawtypes")
	public static void initTableMapperJob(String table, Scan scan, Class<? extends TableMapper> mapper,
			Class<?> outputKeyClass, Class<?> outputValueClass, Job job) throws IOException {
		job.setInputFormatClass(TableInputFormat.class);
		job.setMapperClass(mapper);
		if (outputKeyClass != null)
			job.setMapOutputKeyClass(outputKeyClass);
		if (outputValueClass != null)
			job.setMapOutputValueClass(outputValueClass);
		job.getConfiguration().set(TableInputFormat.INPUT_TABLE, table);
		StringBuilder families = new StringBuilder();
		for (byte[] family : scan.getFamilies()) {
			if (families.length() > 0)
				families.append(",");
			families.append(Bytes.toString(family));
		}
		// Passes only family names; HBase serializes the whole Scan and adds dependency jars.
		job.getConfiguration().set(TableInputFormat.SCAN_FAMILIES, families.toString());
	}
}
