package com.dalvelia.vipcloud.tools.mapreduce.MR.Gen360Data.Organ;

import com.dalvelia.vipcloud.tools.mapreduce.MR.Gen360Data.Media.GenMedia360Step1;

public class GenOrgan360Step1 {
	//与 GenMedia360Step1 写出的关联记录相同
	public static class Inner2RelObject extends GenMedia360Step1.Inner2RelObject {
	}
}
