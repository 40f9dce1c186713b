package com.dalvelia.vipcloud.tools.mapreduce.MR.GenBasicObject.Title;

import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.Structure;

public class GenTitleObject {
	//题录对象:字段名到值
	public static class TitleObject extends Structure.NItemData {
	}
}
