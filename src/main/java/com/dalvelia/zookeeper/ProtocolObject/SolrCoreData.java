package com.dalvelia.zookeeper.ProtocolObject;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Writable;

/**
 * ZK 里记录的 solr core 在 A、B 两份数据上的版本
 */
public class SolrCoreData implements Writable {
	public String lastVerA = "";
	public String lastVerB = "";

	public void write(DataOutput out) throws IOException {
		out.writeUTF(lastVerA);
		out.writeUTF(lastVerB);
	}

	public void readFields(DataInput in) throws IOException {
		lastVerA = in.readUTF();
		lastVerB = in.readUTF();
	}
}
