package com.syvolin.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Names of the server's user groups, keyed by the group id as text.
 */
public class GroupName {
	public static Map<String, String> maleGroupMap = new HashMap<String, String>();

	static {
		maleGroupMap.put("0", "普通用户");
		maleGroupMap.put("9", "VIP会员");
	}
}
