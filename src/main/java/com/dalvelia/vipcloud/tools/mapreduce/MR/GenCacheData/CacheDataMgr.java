package com.dalvelia.vipcloud.tools.mapreduce.MR.GenCacheData;

import java.io.IOException;
import java.util.HashMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.filecache.DistributedCache;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.SequenceFile;
import org.apache.hadoop.io.Text;

/**
 * 从分布式缓存载入 gch 到 mediaid 的对应
 */
public class CacheDataMgr {
	public HashMap<String, CreateDistributedCacheData.Gch2MediaID> gch2media = new HashMap<String, CreateDistributedCacheData.Gch2MediaID>();
	//每个JVM只载入一次
	private boolean isLoaded = false;

	public synchronized void InitLoadMediaInfo(Configuration conf) throws IOException {
		if (isLoaded)
			return;
		Path[] files = DistributedCache.getLocalCacheFiles(conf);
		if (files != null) {
			FileSystem fs = FileSystem.getLocal(conf);
			for (Path file : files) {
				if (file.toString().indexOf("Gch2MediaID") < 0)
					continue;
				SequenceFile.Reader reader = new SequenceFile.Reader(fs, file, conf);
				Text key = new Text();
				CreateDistributedCacheData.Gch2MediaID value = new CreateDistributedCacheData.Gch2MediaID();
				while (reader.next(key, value)) {
					gch2media.put(key.toString(), value);
					value = new CreateDistributedCacheData.Gch2MediaID();
				}
				reader.close();
			}
		}
		isLoaded = true;
	}
}
