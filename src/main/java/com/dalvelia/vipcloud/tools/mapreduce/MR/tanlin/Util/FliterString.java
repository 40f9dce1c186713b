package com.dalvelia.vipcloud.tools.mapreduce.MR.tanlin.Util;

/**
 * 字符串清洗
 */
public class FliterString {
	//只保留字母和数字(含汉字)
	public static String remove_1(String str) {
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			if (Character.isLetterOrDigit(c))
				sb.append(c);
		}
		return sb.toString();
	}

	//去掉 [...] 与 【...】 部分
	public static String remove_3(String str) {
		return str.replaceAll("\\[[^\\]]*\\]|【[^】]*】", "");
	}

	//去掉 (...) 与 （...） 部分
	public static String remove_4(String str) {
		return str.replaceAll("\\([^)]*\\)|（[^）]*）", "");
	}

	//只保留汉字
	public static String remove_5(String str) {
		StringBuilder sb = new StringBuilder();
		for (char c : str.toCharArray()) {
			if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN && Character.isIdeographic(c))
				sb.append(c);
		}
		return sb.toString();
	}

	//转小写,只保留ASCII字母和数字
	public static String remove_6(String str) {
		StringBuilder sb = new StringBuilder();
		for (char c : str.toLowerCase().toCharArray()) {
			if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9'))
				sb.append(c);
		}
		return sb.toString();
	}
}
