package com.dalvelia.vipcloud.tools.mapreduce.MR.GenCacheData;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Writable;

/**
 * 把缓存数据加入分布式缓存
 */
public class CreateDistributedCacheData {
	//gch(类型3为 media_c+years)对应的 mediaid,SequenceFile<Text,Gch2MediaID>
	public static final String gch2MediaIDPath = "/CacheData/Gch2MediaID";
	//需要删除的网站 mediaid
	public static final String delMediaIDPath = "/CacheData/DelMediaID";

	public static class Gch2MediaID implements Writable {
		public long mediaid = 0;

		public void write(DataOutput out) throws IOException {
			out.writeLong(mediaid);
		}

		public void readFields(DataInput in) throws IOException {
			mediaid = in.readLong();
		}
	}

	public static void SaveGchDistributedCache(Configuration conf, boolean symlink) {
		SaveDistributedCache(conf, gch2MediaIDPath, symlink);
	}

	public static void SaveDelMeidaDistributedCache(Configuration conf, boolean symlink) {
		SaveDistributedCache(conf, delMediaIDPath, symlink);
	}

	//目录下的每个文件加入分布式缓存
	private static void SaveDistributedCache(Configuration conf, String dir, boolean symlink) {
		try {
			FileSystem fs = FileSystem.get(conf);
			FileStatus[] files = fs.listStatus(new Path(dir));
			if (files == null) {
				System.out.println("no cache data:" + dir);
				return;
			}
			for (FileStatus file : files) {
				if (!file.isDir())
					DistributedCache.addCacheFile(file.getPath().toUri(), conf);
			}
			if (symlink)
				DistributedCache.createSymlink(conf);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
