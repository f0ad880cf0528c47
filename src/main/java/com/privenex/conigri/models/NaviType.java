package com.privenex.conigri.models;

import android.app.Fragment;

import com.privenex.conigri.fragments.AboutFragment;
import com.privenex.conigri.fragments.DonationFragment;
import com.privenex.conigri.fragments.HelpFragment;
import com.privenex.conigri.fragments.HelpViewFragment;
import com.privenex.conigri.fragments.WidgetListFragment;

/**
 * Each entry's id must equal its key in NaviTypes.LIST. NONE and CHANGELOG carry no fragment
 * class, so getClassName and getClassObject return null for them.
 */
public enum NaviType {
	NONE (NaviTypes.ID_NONE), 
	ABOUT (NaviTypes.ID_ABOUT, AboutFragment.class), 
	DONATION (NaviTypes.ID_DONATION, DonationFragment.class), 
	HELP (NaviTypes.ID_HELP, HelpFragment.class), 
	/**
	 * HELP_VIEW is the only entry whose fragment is added to the back stack.
	 */
	HELP_VIEW (NaviTypes.ID_HELP_VIEW, HelpViewFragment.class, true), 
	WIDGETS (NaviTypes.ID_WIDGETS, WidgetListFragment.class), 
	CHANGELOG (NaviTypes.ID_CHANGELOG); 

	private int id = NaviTypes.ID_NONE;
	private boolean addToBackstack = false;
	private Class<? extends Fragment> fragmentClass = null;
	
	NaviType(int id){
		this.id = id;
	}
	
	NaviType(int id, Class<? extends Fragment> fragmentClass){
		this.id = id;
		this.fragmentClass = fragmentClass;
	}
	
	NaviType(int id, Class<? extends Fragment> fragmentClass, boolean addToBackstack){
		this.id = id;
		this.fragmentClass = fragmentClass;
		this.addToBackstack = addToBackstack;
	}
	
	public int getId(){
		return this.id;
	}
	
	public Class<? extends Fragment> getClassName() {
		return this.fragmentClass;
	}

	public Class<?> getClassObject(){
		return this.fragmentClass;
	}
	
	public boolean isAddToBackstack() {
		return addToBackstack;
	}

	@Override
	public String toString(){
		// NONE and CHANGELOG have no fragment class and give their own name.
		return this.fragmentClass == null ? name() : this.fragmentClass.getName();
	}
}
