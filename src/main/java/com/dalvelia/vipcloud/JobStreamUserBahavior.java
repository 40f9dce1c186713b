package com.dalvelia.vipcloud;

import com.dalvelia.vipcloud.tools.mapreduce.MR.GenOrgDataTablesMR;
import com.dalvelia.vipcloud.tools.mapreduce.MR.ToHadfsDistCp;
import com.dalvelia.vipcloud.tools.mapreduce.MR.Gen360Data.Fund.GenFund360Step2;
import com.dalvelia.vipcloud.tools.mapreduce.MR.Gen360Data.Media.GenMedia360Step1;
import com.dalvelia.vipcloud.tools.mapreduce.MR.Gen360Data.Organ.GenOrgan360Step2;
import com.dalvelia.vipcloud.tools.mapreduce.MR.Gen360Data.Subject.GenSubject360Step1;
import com.dalvelia.vipcloud.tools.mapreduce.MR.GenBasicObject.Area.GenAreaMedias;
import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.extractData.step2_why;
import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.extractData.step2_zbs;
import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.extractData.step2_zhy;
import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.extractData.step2_zk;
import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.reffz.qk.cnki_vip.reffzstep3_cnki;
import com.vipcloud.JobNode.JobNode;

/**
 * 用户行为分析的工作流
 */
public class JobStreamUserBahavior extends JobStream {
	@Override
	protected void initJobStreams() {
		addJobStream("GenOrgDataTables", newJobNode(GenOrgDataTablesMR.class));
		addJobStream("GenAreaMedias", newJobNode(GenAreaMedias.class));

		//期刊360数据生成后再合并基金、机构的关联次数
		JobNode media360 = newJobNode(GenMedia360Step1.class);
		media360.childJobNode.add(newJobNode(GenFund360Step2.class));
		media360.childJobNode.add(newJobNode(GenOrgan360Step2.class));
		addJobStream("Gen360Data", media360, newJobNode(GenSubject360Step1.class));

		addJobStream("ToHadfsDistCp", newJobNode(ToHadfsDistCp.class));
		addJobStream("extractData", newJobNode(step2_why.class), newJobNode(step2_zbs.class),
				newJobNode(step2_zhy.class), newJobNode(step2_zk.class));

		//参考文献匹配
		JobNode refStep3 = newJobNode(com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.reffz.qk.ref_vip.reffzstep3.class);
		refStep3.childJobNode.add(newJobNode(com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.reffz.qk.ref_vip.reffzstep4.class));
		addJobStream("reffz_ref", refStep3);

		JobNode hdfsStep2 = newJobNode(com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.reffz.qk.ref_vip_hdfs.reffzstep2.class);
		JobNode hdfsStep3 = newJobNode(com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.reffz.qk.ref_vip_hdfs.reffzstep3.class);
		hdfsStep2.childJobNode.add(hdfsStep3);
		hdfsStep3.childJobNode.add(newJobNode(com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.reffz.qk.ref_vip_hdfs.reffzstep4.class));
		addJobStream("reffz_refhdfs", hdfsStep2);

		addJobStream("reffz_cnki", newJobNode(reffzstep3_cnki.class));
	}
}
