package com.dalvelia.vipcloud.tools.mapreduce.MR.GenBasicObject.Subject;

import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.Structure;

public class GenSubjectObj {
	//学科对象:字段名到值
	public static class SubjectObject extends Structure.NItemData {
	}
}
