package com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util;

/**
 * 只有插入、删除的编辑距离 d 的相似度:1 - d/(两串长度之和)
 */
public class EditDistance {
	public static double similarity(String a, String b) {
		int total = a.length() + b.length();
		if (total == 0)
			return 1.0;
		//d = 两串长度之和 - 2 * 最长公共子序列
		int[] prev = new int[b.length() + 1];
		int[] cur = new int[b.length() + 1];
		for (int i = 1; i <= a.length(); i++) {
			for (int j = 1; j <= b.length(); j++) {
				if (a.charAt(i - 1) == b.charAt(j - 1))
					cur[j] = prev[j - 1] + 1;
				else
					cur[j] = Math.max(prev[j], cur[j - 1]);
			}
			int[] tmp = prev;
			prev = cur;
			cur = tmp;
		}
		int d = total - 2 * prev[b.length()];
		return 1.0 - (double) d / total;
	}
}
