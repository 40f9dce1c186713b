/*
 * Command-line entry point that loads mapreduce.properties from the working directory into the
 * shared ConfigMgr map and then does one action picked by the options. The actions are restarting
 * solr nodes, switching the online data tag (optionally with HBase balancing), balancing HBase
 * alone, listing or drawing job streams, fixing solr core versions in ZooKeeper from HDFS version
 * files, or running named job streams one after another. A run first takes an ephemeral ZooKeeper
 * lock named after the analysis name, kept in lockZkPath and deleted by a shutdown hook. Each
 * stream saves its progress to its own status file through JobStreamMgrImpl, so a later run can
 * resume it.
 */
package com.dalvelia.vipcloud;

import com.dalvelia.zookeeper.ProtocolObject.SolrCoreData;
import com.dalvelia.zookeeper.VipCloudOnlineDataMgr;
import com.dalvelia.zookeeper.ZKUtil;
import com.dalvelia.zookeeper.base.ConfigMgr;
import com.dalvelia.zookeeper.base.ZKMgr;
import com.vipcloud.JobNode.JobNode;
import com.vipcloud.JobNode.JobStreamBaseMgr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.I0Itec.zkclient.ZkClient;
import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.JobConf;
import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.joda.time.DateTime;
import org.junit.Assert;

public class JobStreamRunForBehavior {
	static final Logger LOG = Logger.getLogger(JobStreamRunForBehavior.class);
	/**
	 * Parent ZooKeeper path for run locks; checkOnlyRun appends the analysis name, so "app.jar"
	 * gives "/vipcloud/running/app.jar".
	 */
	public static String jobStreamNode="/vipcloud/running/";
	//本进程checkOnlyRun创建的锁节点
	static String lockZkPath;
	
	/**
	 * 
	 * @description：继承JobStreamBaseMgr,实现相应断点保存的功能
	 */
	public static class JobStreamMgrImpl extends JobStreamBaseMgr{
		/**
		 * Set by setSaveStatusFilePath before each stream starts; readStatus and writeStatus both
		 * use it, so it decides which stream's progress is loaded or overwritten.
		 */
		protected String saveFilePath;
		
		public void setSaveStatusFilePath(String statusFilePath){
			saveFilePath=statusFilePath;
		}
		public void clearStatusFile(String statusFilePath){
			// Uses the given path, not saveFilePath; the delete result is ignored, so a missing
			// file is no error.
			File file=new File(statusFilePath);
			file.delete();
		}
		@Override
		public byte[] readStatus() {
			// Returns null when the status file does not exist; otherwise sizes the buffer from
			// available() and fills it with one read. An IOException is printed, not thrown.
			byte[] retData=null;
			try {
				File file=new File(saveFilePath);
				if(file.exists()){
					FileInputStream in=new FileInputStream(saveFilePath);
					int size=in.available();
					retData = new byte[size];
					in.read(retData,0,size);
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return retData;
		}

		@Override
		public void writeStatus(byte[] datas) {
			// A null array means clear the saved state: the file is deleted, so the next
			// readStatus returns null and the stream starts fresh. Any other array replaces the
			// whole file.
			if(datas==null){
				File file=new File(saveFilePath);
				file.delete();	
				return ;
			}
			FileOutputStream out;
			try {
				out = new FileOutputStream(saveFilePath);
				out.write(datas,0,datas.length);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		/**
		 * 
		 * @description: 等待队列跑完
		 */
		void WaitComplete() throws InterruptedException{
			// Blocks until the base manager's worker thread ends; nodes still waiting or running
			// afterwards are only logged, and the caller decides success from jobStreamStatus.
			thread.join();
			if(waitToRunNodes.size()!=0||currentRunNodes.size()!=0)
				LOG.warn("工作流未完成就退出,这种情况正常不会产生,找BUG");
		}
	}
	public static void printJobNodes(Set<JobNode> jobNodes,int depth){
		// Depth-first print with one "--" per level; a child of a root prints as
		// "--name:uuid(class)". A node reachable from two parents is printed under each.
		for(JobNode jobNode:jobNodes){
			for(int i=0;i<depth;i++){
				System.out.print("--");
			}
			System.out.println(jobNode.JogName+":"+jobNode.nodeUUID+"("+jobNode.MRClassPath+")");
			printJobNodes(jobNode.childJobNode,depth+1);
		}
		
	}
	public static boolean RunJobStream(JobStream jobStream,JobStreamMgrImpl jobStreamMgr,Set<JobNode> jobNodes,String jarPath) throws Throwable{
		try {
			// A false return means the stream was not started, so it fails without waiting for the
			// worker thread.
			if(!jobStreamMgr.startRunJobStream(jarPath,5,jobStream,jobNodes)){return false;}
			jobStreamMgr.WaitComplete();
			// Any status other than STATUS_SUCCEEDED after the worker thread ends counts as
			// failure. Any Throwable, including one from the start call, is printed and also
			// returns false.
			if(jobStreamMgr.jobStreamStatus.get()!=JobStreamBaseMgr.STATUS_SUCCEEDED){
				return false;
			}else {
				return true;
			}
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	
	public static boolean checkOnlyRun(String dataAnalysisName){
		boolean isSucc=false;
		// The lock path is the fixed parent plus the analysis name, so two processes with the same
		// name compete for one node.
		String zkPath=new StringBuilder().append(jobStreamNode).append(dataAnalysisName).toString();
		LOG.info(new StringBuilder().append("zkPath").append(zkPath).toString());
		try{
			// Check then create; the node is EPHEMERAL, so it disappears when this process's
			// ZooKeeper session ends. Any exception, including another process creating the node
			// between check and create, leaves isSucc false.
			if(!ZKUtil.checkExists(ZKMgr.getInstance(), zkPath)){
				ZKUtil.ensureParentExists(ZKMgr.getInstance(), zkPath);
				ZKMgr.getInstance().create(zkPath, null, CreateMode.EPHEMERAL);
				// Recorded only on success, so removeZkNode targets the node this process made.
				lockZkPath=zkPath;
				isSucc=true;
			}else {
				isSucc=false;
			}
		}catch(Exception e){
			
		}
		return isSucc;
	}
	
	public static void removeZkNode(){
		try{
			// Removes only the lock node this process's checkOnlyRun created; every exception is
			// swallowed.
			ZKUtil.deleteZNode(ZKMgr.getInstance(), lockZkPath);
		}catch(Exception e){
			
		}
	}
	
	public static final String CONGFIG_PROPERTY_FILE = "mapreduce.properties";
	public static Properties getCustomProperties() throws Exception {
		// Read from the JVM's working directory, decoded as UTF-8; a null return makes main stop
		// before doing anything.
		String propertiesPath = System.getProperty("user.dir")+File.separator+CONGFIG_PROPERTY_FILE;
		File file = new File(propertiesPath);
		if(!file.exists()) {
			LOG.warn("no config mapreduce properties, use default config : "+file.getAbsolutePath());
			
			return null;
		}
		Properties prop = new Properties();
		prop.load(new InputStreamReader(new FileInputStream(file), "UTF-8"));

		LOG.info("config properties loaded ");
		return prop;
	}
	
	public static void main(String[] args) throws Throwable{
		Options opt=new Options();
		opt.addOption("statusName", true, "工作流在执行过程的中间状态,可通过该文件恢复工作流的执行.");
		opt.addOption("dataAnalysisName", true, "数据分析名,同一数据分析名同一时刻只能运行一次,默认为该jar包的包名");
		opt.addOption("jarName", true, "hadoop执行的Jar名");
		opt.addOption("jobStreamName", true, "工作流名");
		opt.addOption("restart", false, "是否重新开始");
		opt.addOption("listJobStream", false, "打印支持的所有工作流名");
		opt.addOption("graphJobStream", false, "打印支持的所有工作流名");
		opt.addOption("dataTag", true, "工作流使用的 onlinedata 标志");
		opt.addOption("fixSolrVersion", true, "修复solr索引的本地和远端的版本不一致问题");
		opt.addOption("dataSwitch", true, "切换onlineData标志。eg:dataSwitch=A 表示切换到A；目前只有A,B 两种状态。");
		opt.addOption("hbaseBalancer", false, "该参数表示对Nosql集群做本地化率平衡操作。");
		opt.addOption("solrRestart", false, "所有注册到ZK里的solr节点主动重启。");
		opt.addOption("h", "help", false, "显示帮助");
		CommandLine cmd=new GnuParser().parse(opt, args);
		
		// Help is printed when non-option words are left over, when there are no arguments, or
		// when -h is given.
		if (!cmd.getArgList().isEmpty() || args.length == 0 || cmd.hasOption("h")) {
			HelpFormatter hf = new HelpFormatter();
			hf.printHelp("JobStreamRun", opt);
			return;
		}
		
		Properties prop = getCustomProperties();
		if(prop == null) {
			LOG.warn("local properties is null");
			return;
		}
		// Each entry overrides the same key in the shared config; the JobConf for a run is later
		// built from this map.
		for(Object key: prop.keySet()) {
			String val = prop.getProperty((String) key);
			ConfigMgr.getConfig().put((String) key, val);
		}
		
		
		// Started before any tag lookup so getCurOnlineDataTag and getSwitchDataTag can answer.
		VipCloudOnlineDataMgr.getInstance().startWatch();
		JobStream jobStream=new JobStreamUserBahavior();
		String dataTag = "";
		/* solr 所有节点主动重启 */
		if(cmd.hasOption("solrRestart")){
			// Checked first, so -solrRestart wins over every other option and returns at once.
			DataSwitch ds = new DataSwitch ();
			ds.restartAllNodes(new DateTime());
			return;
		}
		
		// Example: online tag A, switch tag B. "-dataSwitch A" only logs a warning; "-dataSwitch
		// B" passes the assert and switches. Any other value fails assertEquals with an
		// AssertionError that ends main.
		if (cmd.hasOption("dataSwitch")) {
			dataTag = VipCloudOnlineDataMgr.getInstance().getCurOnlineDataTag();
			String dataSwitch = cmd.getOptionValue("dataSwitch");
			if (dataSwitch != null) {
				if (dataSwitch.equals(dataTag)) {
					LOG.warn("the dataSwitch=[" + dataSwitch
							+ "] same as online data flag=[" + dataTag
							+ "], no need change");
				} else {
					String expectTag = VipCloudOnlineDataMgr.getInstance()
							.getSwitchDataTag();
					Assert.assertEquals(expectTag, dataSwitch);

					DataSwitch ds = new DataSwitch();
					// Balancing runs before the switch when both options are given.
					if (cmd.hasOption("hbaseBalancer")) {
						LOG.warn("do nosqll cluster hbase local radio balancer.");
						ds.hbaseBalancer();
					}
					LOG.info("do data tag change from " + dataTag + " to "
							+ dataSwitch);
					ds.startDataSwitch(dataTag, dataSwitch, new DateTime());
				}
			}
			return ;
		} else if (cmd.hasOption("hbaseBalancer")) {
			DataSwitch ds = new DataSwitch();
			LOG.warn("do nosqll cluster hbase local radio balancer.");
			ds.hbaseBalancer();
			return;
		} else if (cmd.hasOption("dataTag")) {
			dataTag = cmd.getOptionValue("dataTag");
		} else {
			dataTag = VipCloudOnlineDataMgr.getInstance().getSwitchDataTag();
		}

		LOG.info("workstream use onlinedata tag is " + dataTag);
		
		// Must run before retAllJobStreamName and getJobStreamData, which read the data it loads
		// for this tag.
		jobStream.initJobStreamData(dataTag);
		if(cmd.hasOption("listJobStream"))
		{
			Set<String> jobStreamName=jobStream.retAllJobStreamName();
			for(String name:jobStreamName){
				System.out.println(name);
			}
			return;
		}
		else if(cmd.hasOption("graphJobStream"))
		{
			Set<String> jobNames=null;
			String jobStreamName=cmd.getOptionValue("jobStreamName");
			if(jobStreamName!=null){
				// A TreeSet sorts and removes duplicates, so "b,a,b" prints a then b.
				jobNames=new TreeSet<String>();
				for(String itemName:jobStreamName.split(","))
				{
					jobNames.add(itemName);
				}
			}else {
				jobNames=jobStream.retAllJobStreamName();
			}
			for(String name:jobNames){
				LinkedHashSet<JobNode> jobNodes=jobStream.getJobStreamData(name);
				System.out.println(name+":");
				if(jobNodes!=null){
					printJobNodes(jobNodes,0);
				}else {
					System.out.println("无工作");
				}
			}
			return;
		}
		String userDir = System.getProperty("user.dir");
		String jarPath=cmd.getOptionValue("jarName");
		if(jarPath==null){
			//shell 命令行执行java -cp 时候没有向 jvm传入 jarName,将根据 java.class.path去寻找,通过 -listJobStream 先打印有哪些工作流,然后指定jobStreamName去调
			jarPath=System.getProperty("java.class.path");
			if(jarPath==null){
				LOG.info("jar包路径找不到.");
				return;
			}
			//类路径的第一项(相对于启动目录)作为jar包
			jarPath=new File(jarPath.split(File.pathSeparator)[0]).getAbsolutePath();
		}
		String dataAnalysisName=cmd.getOptionValue("dataAnalysisName");
		if(dataAnalysisName==null){
			// Defaults to the last path element of the jar, e.g. "/opt/app/run.jar" gives
			// "run.jar".
			dataAnalysisName=new Path(jarPath).getName();
		}
		String fixSolrVersion=cmd.getOptionValue("fixSolrVersion");
		// Only the option's presence matters; its value is not read, and the fix runs before any
		// lock is taken.
		if(null!=fixSolrVersion){
			FixSolrLocalIndexVersion fix=new FixSolrLocalIndexVersion(LOG);
			fix.fix();
			return;
		}
		
		// The jar and status directories live under user.dir/target when that directory exists,
		// otherwise directly under user.dir; an absolute jar path is kept as it is. Backslashes
		// are then turned into forward slashes.
		String prefix = userDir + File.separator + "target";
		if(!new File(prefix).isDirectory())
			prefix = userDir;
		
		if(!new File(jarPath).isAbsolute())
			jarPath=prefix+File.separator+jarPath;
		jarPath=jarPath.replaceAll("\\\\", "/");
		
		String statusName="Default";
		if(cmd.hasOption("statusName")){
			statusName=cmd.getOptionValue("statusName");
		}
		
		// Example: user.dir /home/run with a target directory gives
		// /home/run/target/status/Default.
		String saveStatusDir=prefix+File.separator+"status"+File.separator+statusName;
		saveStatusDir=saveStatusDir.replaceAll("\\\\", "/");
		new File(saveStatusDir).mkdirs();
				
		String jobNames=cmd.getOptionValue("jobStreamName");
		if(jobNames!=null)
		{
			// The lock is taken only when streams will actually run, after every earlier option
			// has returned.
			if(!checkOnlyRun(dataAnalysisName)){
				LOG.info("存在同样的工作流正在执行,请先退出!");
				// The shutdown hook is not yet registered here, so exiting leaves the other
				// process's lock node untouched.
				System.exit(-1);
				return;
			}
			boolean isReset=cmd.hasOption("restart");
			// One manager and one JobConf serve all named streams in turn; only the status file
			// path changes between them.
			final JobStreamMgrImpl jobStreamMgr=new JobStreamMgrImpl();
			JobConf jobConf=new JobConf();
			for(Map.Entry<String, String> entry:ConfigMgr.getConfig().entrySet()){
				jobConf.set(entry.getKey(), entry.getValue());
			}
			jobStreamMgr.initConfig(jobConf);
			// Runs on System.exit or JVM termination: stops the current stream, then deletes this
			// process's lock node.
			Runtime.getRuntime().addShutdownHook(new Thread(){
				@Override
				public void run() {
					try {
						LOG.warn("job streame shutdown ......");
						jobStreamMgr.stopJobStream();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					JobStreamRunForBehavior.removeZkNode();
					Thread.currentThread().stop();  
				}
			});
			// Streams run in the given order; the first failure exits with -1 and the later names
			// never run.
			for(String name:jobNames.split(",")){
				String currentStatusFile= saveStatusDir+File.separator+name;
				currentStatusFile = currentStatusFile.replaceAll("\\\\", "/");
				// With -restart the stream's saved progress is deleted so it starts from the
				// beginning instead of resuming.
				if(isReset){
					LOG.info("清除状态文件:"+currentStatusFile);
					jobStreamMgr.clearStatusFile(currentStatusFile);
				}
				LOG.info("当前状态文件:"+currentStatusFile);
				jobStreamMgr.setSaveStatusFilePath(currentStatusFile);
				LinkedHashSet<JobNode> jobNodes= jobStream.getJobStreamData(name);
				if(jobNodes==null){
					// An unknown stream name ends main with this exception; the hook still removes
					// the lock when the JVM exits.
					throw new NullPointerException("no any valid stream for this jobName["+name+"]");
				}
				LOG.info("begin:"+name);
				if(!RunJobStream(jobStream,jobStreamMgr,jobNodes,jarPath)){
					LOG.error("工作流执行错误退出!");
					System.exit(-1);
					return;
				}
				LOG.info("end:"+name);
			}
		}else{
			LOG.info("未指定要执行的工作流,使用-listJobStream当前支持的工作流!");
		}
	}
	
	/**
	 * 
	 *@description: 根据HDFS索引目录下的版本文件version.txt,修正ZK中solr core记录的版本
	 */
	final static class FixSolrLocalIndexVersion {
		private final String DEFAULT_DS_NAME = "hdfs://namenode.example:9000";
		private Logger logger = null;

		/**
		 * The HDFS index directory, version file name and core znode name below are defaults that
		 * the solr.hdfs.index.dir, solr.hdfs.index.version.name and solr.znode.name config keys
		 * override.
		 */
		private String solrIndexDirInHdfs = "/IDX_DATA";
		private String versionFileName = "version.txt";

		private String solrZnode = "cores";

		public FixSolrLocalIndexVersion(Logger logger) {
			this.logger = logger;
		}

		public void fix() {
			// Walks the index directory two levels deep: the first level names a table with an A_
			// or B_ tag prefix, the second a core whose version file is compared with that tag's
			// version in the core's znode.
			SolrCoreData coreData;
			FileSystem fs;
			String coreZnode = null;
			String znode = null;
			ZkClient zk;
			Path indexDirPath;
			try {
				Configuration conf = new Configuration();

				String dfsName = ConfigMgr.getConfig().get(
						"fs.default.name");
				// Falls back to the built-in file system address when the config has no
				// fs.default.name.
				conf.set("fs.default.name", dfsName == null ? DEFAULT_DS_NAME
						: dfsName);
				fs = FileSystem.get(conf);

				String solrZnodeParent = ConfigMgr.getConfig().get(
						"solr.zk.root");

				String tempSolrZnode = ConfigMgr.getConfig().get(
						"solr.znode.name");

				if (tempSolrZnode == null)
					tempSolrZnode = solrZnode;

				znode = "/" + solrZnodeParent + "/" + tempSolrZnode;

				ConfigMgr.getConfig().put("solr.node.id", "-99");
				ConfigMgr.getConfig().put("solr.group.id", "-99");

				zk = ZKMgr.getInstance();

				String tempSolrIndexDir = ConfigMgr.getConfig().get(
						"solr.hdfs.index.dir");
				String tempSolrVersionFileName = ConfigMgr.getConfig()
						.get("solr.hdfs.index.version.name");
				if (tempSolrIndexDir == null)
					tempSolrIndexDir = solrIndexDirInHdfs;
				if (tempSolrVersionFileName == null)
					tempSolrVersionFileName = versionFileName;

				indexDirPath = new Path(tempSolrIndexDir);
				for (FileStatus dirStatus : fs.listStatus(indexDirPath)) {
					Path dirPath = dirStatus.getPath();
					boolean isB=false;
					String name = dirPath.getName();
					// Any name starting with "B" updates lastVerB; every other name updates
					// lastVerA.
					if(name.startsWith("B"))
						isB=true;
					
					name = name.replaceFirst("^A_", "");
					name = name.replaceFirst("^B_", "");
					
					for (FileStatus other : fs.listStatus(dirPath)) {
						Path otherPath = other.getPath();
						String otherName = otherPath.getName();

						Path version = new Path(otherPath + "/"
								+ tempSolrVersionFileName);

						// Example: "B_user" with child "shard1" gives core znode
						// ".../cores/user_shard1".
						coreZnode = znode + "/" + name + "_" + otherName;

						coreData = new SolrCoreData();
						if (ZKUtil.checkExists(zk, znode) == false)
							continue;

						// With true, ZkClient returns null instead of throwing when the core znode
						// is missing, so such cores are skipped.
						byte[] data = zk.readData(coreZnode, true);
						if (data != null) {
							ZKUtil.DeserializeObject(data, coreData);

							FSDataInputStream versionIn = fs.open(version);
							// readUTF expects a length-prefixed string as written by
							// DataOutput.writeUTF; a missing version file throws and ends the
							// whole walk.
							String versionC = versionIn.readUTF();
							versionIn.close();
							if(isB){
								// The znode is rewritten only when the HDFS version differs from
								// the stored one, so matching cores cause no writes.
								if (versionC != null && !versionC.equals(coreData.lastVerB)) {
									logger.info("TAG B -- vesion is not equal; remote=["
													+ versionC
													+ "] -- local=["
													+ coreData.lastVerB + " ]");
									coreData.lastVerB = versionC;

									byte[] newData = ZKUtil
											.SerializeObject(coreData);
									// Version -1 makes the write ignore the znode's current
									// version.
									ZKUtil.writeZNode(zk, coreZnode, newData,
											-1);
								}
							}else{
								if (versionC != null && !versionC.equals(coreData.lastVerA)) {
									logger.info("TAG A -- vesion is not equal; remote=["
													+ versionC
													+ "] -- local=["
													+ coreData.lastVerA + " ]");
									coreData.lastVerA = versionC;
									byte[] newData = ZKUtil
											.SerializeObject(coreData);
									ZKUtil.writeZNode(zk, coreZnode, newData,
											-1);
								}
							}
						}
					}
				}

			} catch (Exception e) {
				// Any exception stops the walk and is only logged; cores already rewritten keep
				// their new versions.
				logger.warn(e);
			}
		}
	}
}
