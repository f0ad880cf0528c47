/*
 * One navigation drawer entry: a name, an icon resource, a NaviType and a special flag. Every
 * constructor first sets the defaults (icon 0, NaviType.NONE, not special) and then applies any
 * arguments it was given.
 */
package com.privenex.conigri.models;

public class NavDrawerChild {
	
	private String mName;
    private int mIcon;
    private NaviType mNaviType;
    private boolean isSpecial;
    
    public NavDrawerChild() {
    	mIcon = 0;
    	mNaviType = NaviType.NONE;
    	isSpecial = false;
    }
    
    public NavDrawerChild(String name) {
    	mIcon = 0;
    	mNaviType = NaviType.NONE;
    	isSpecial = false;
    	mName = name;    
    }
    
    /**
     * Passing a null naviType leaves mNaviType null, and isEnabled then reports true because null
     * is not NONE.
     */
    public NavDrawerChild(String name, NaviType naviType) {
    	mIcon = 0;
    	mNaviType = NaviType.NONE;
    	isSpecial = false;
    	mName = name;
    	mNaviType = naviType;
    }
    
    public NavDrawerChild(String name, NaviType naviType, int icon) {
    	mIcon = 0;
    	mNaviType = NaviType.NONE;
    	isSpecial = false;
    	mName = name;
    	mNaviType = naviType;
    	mIcon = icon;
    }
    
    public String getName() {
        return mName;
    }
 
    public void setName(String Name) {
        this.mName = Name;
    }
    
    public int getIcon() {
        return mIcon;
    }
 
    public void setIcon(int res) {
        this.mIcon = res;
    }
    
    public NaviType getNaviType() {
    	return mNaviType;
    }
    
    public void setNaviType(NaviType naviType) {
    	this.mNaviType = naviType;
    }
    
	public boolean isSpecial() {
		return isSpecial;
	}

	public void setSpecial(boolean isSpecial) {
		this.isSpecial = isSpecial;
	}

    /**
     * Enabled only when the entry has a navigation target. For example, new
     * NavDrawerChild("About") is disabled, while new NavDrawerChild("About", NaviType.ABOUT) is
     * enabled.
     */
    public boolean isEnabled() {
    	return mNaviType != NaviType.NONE;
    }
}
