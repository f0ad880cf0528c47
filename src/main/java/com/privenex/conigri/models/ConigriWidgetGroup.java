/*
 * Mutable holder that pairs a widget id with a group name and a widget name; nothing is validated,
 * and either name may be null.
 */
package com.privenex.conigri.models;

public class ConigriWidgetGroup {
	private int widgetId;
	private String groupName;
	private String widgetName;
	
	public ConigriWidgetGroup(int id, String groupName, String widgetName) {
		this.widgetId = id;
		this.groupName = groupName;
		this.widgetName = widgetName;
	}
	
	public int getWidgetId() {
		return widgetId;
	}
	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}
	
	public String getGroupName() {
		return groupName;
	}
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}
	
	public String getWidgetName() {
		return widgetName;
	}
	public void setWidgetName(String widgetName) {
		this.widgetName = widgetName;
	}	
	
	
}
