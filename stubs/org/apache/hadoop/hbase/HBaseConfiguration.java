/*
 * Stand-in for the vendor's HBase (no registry serves it): a file-backed table store under
 * ${hbase.rootdir}/<table>/<family>/, each store file a SequenceFile of ImmutableBytesWritable row ->
 * MapWritable (qualifier -> value). Only the members this project calls.
 */
package org.apache.hadoop.hbase;

import org.apache.hadoop.conf.Configuration;

public class HBaseConfiguration {
	public static Configuration create() {
		// Unlike HBase, reads no hbase-site.xml or hbase-default.xml.
		Configuration conf = new Configuration();
		if (conf.get("hbase.rootdir") == null)
			conf.set("hbase.rootdir", "/tmp/hbase-" + System.getProperty("user.name") + "/hbase");
		return conf;
	}
}
