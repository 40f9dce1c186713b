package com.dalvelia.vipcloud.tools.mapreduce.MR.Gen360Data.Fund;

import com.dalvelia.vipcloud.tools.mapreduce.MR.Gen360Data.Media.GenMedia360Step1;

public class GenFund360Step1 {
	//与 GenMedia360Step1 写出的关联记录相同
	public static class Inner2RelObject extends GenMedia360Step1.Inner2RelObject {
	}
}
