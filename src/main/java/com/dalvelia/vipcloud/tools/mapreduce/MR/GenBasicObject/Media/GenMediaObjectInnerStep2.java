package com.dalvelia.vipcloud.tools.mapreduce.MR.GenBasicObject.Media;

import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.Structure;

public class GenMediaObjectInnerStep2 {
	//期刊对象:字段名到值
	public static class MediaObject extends Structure.NItemData {
	}
}
