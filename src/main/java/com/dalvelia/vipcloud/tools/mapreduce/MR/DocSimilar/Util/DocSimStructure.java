package com.dalvelia.vipcloud.tools.mapreduce.MR.DocSimilar.Util;

import com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util.Structure;

public class DocSimStructure {
	//字段名到值的记录,同 Structure.NItemData
	public static class NItemData extends Structure.NItemData {
	}
}
