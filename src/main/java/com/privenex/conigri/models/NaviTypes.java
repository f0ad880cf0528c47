/*
 * Defines the integer id of each NaviType and maps those ids to their entries in LIST, in
 * declaration order. ID_NONE has no entry in LIST.
 */
package com.privenex.conigri.models;

import java.util.LinkedHashMap;

public class NaviTypes {
	
	public static final int ID_NONE = 0;
	public static final int ID_ABOUT = 1;
	public static final int ID_DONATION = 2;
	public static final int ID_HELP = 3;
	public static final int ID_HELP_VIEW = 4;
	public static final int ID_WIDGETS = 5;
	public static final int ID_CHANGELOG = 6;
	
	public static final LinkedHashMap<Integer, NaviType> LIST = new LinkedHashMap<Integer, NaviType>();
	
	static
	{
		LIST.put(NaviTypes.ID_ABOUT, NaviType.ABOUT);
		LIST.put(NaviTypes.ID_DONATION, NaviType.DONATION);
		LIST.put(NaviTypes.ID_HELP, NaviType.HELP);
		LIST.put(NaviTypes.ID_HELP_VIEW, NaviType.HELP_VIEW);
		LIST.put(NaviTypes.ID_WIDGETS, NaviType.WIDGETS);
		LIST.put(NaviTypes.ID_CHANGELOG, NaviType.CHANGELOG);
	}

	/**
	 * Returns NONE for null, 0 or an unknown id. For example, 5 gives WIDGETS and 9 gives NONE.
	 */
	public static NaviType getNaviTypeFromId(Integer id) {
		NaviType ret = NaviType.NONE;
		if (id != null) {
			// id is unboxed here for the comparison, which is safe because null was ruled out just
			// above.
			if (id != NaviTypes.ID_NONE) {
				if (LIST.containsKey(id)) {
					ret = LIST.get(id);
				}
			}
		}
		
		return ret;
	}
}
