/*
 * Represents one contact group, which can have further groups attached to it; hasGroupId then
 * treats all of them as one. count stays 0 and isStarred stays false unless the six-argument
 * constructor sets them.
 */
package com.privenex.conigri.models;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ContactGroup {
	private long groupId;
	private String accountName;
	private String accountType;
	private String title;
	private int count = 0;
	private boolean isStarred = false;
	
	/**
	 * Every constructor creates this list, so it is never null. getAdditionalGroups returns this
	 * list itself, so changes made by callers change the group.
	 */
	private List<ContactGroup> additionalGroups;
	
	public ContactGroup() {
		additionalGroups = new ArrayList<ContactGroup>();
	}
	
	public ContactGroup(long groupId, String accountName, String accountType, String title) {
		this.groupId = groupId;
		this.accountName = accountName;
		this.accountType = accountType;
		this.title = title;
		
		additionalGroups = new ArrayList<ContactGroup>();
	}
	
	public ContactGroup(long groupId, String accountName, String accountType, String title, int countContacts, boolean isStarredGroup) {
		this.groupId = groupId;
		this.accountName = accountName;
		this.accountType = accountType;
		this.title = title;
		this.count = countContacts;
		this.isStarred = isStarredGroup;
		
		additionalGroups = new ArrayList<ContactGroup>();
	}
	
    public String toString() {
    	// sub.count is the number of attached additional groups, not a contact count.
    	return "ContactGroup [ id: "+ groupId +", name: "+ accountName +", type:"+ accountType +", title: "+ title +", count: "+ count +", sub.count: "+additionalGroups.size() +", starred: "+ isStarred +" ]";
    }
	
	public void addAdditionalGroup(ContactGroup group) {
		additionalGroups.add(group);
	}
	
	public List<ContactGroup> getAdditionalGroups() {
		return additionalGroups;
	}
	
	/**
	 * check if this contact group and the additional groups
	 * has the ID
	 * 
	 * @param id
	 * @return true/false
	 */
	public boolean hasGroupId(String id) {
		// Ids are compared as decimal strings: groupId 42 matches "42" but not "042" or " 42". id
		// must not be null, because equals is called on it. Only directly attached groups are
		// checked; groups attached to those are not.
		boolean ret = false;
		// first check the group id
		if (id.equals(String.valueOf(groupId))) {
			ret = true;
		} else {
			// second check the additional group ids
			Iterator<ContactGroup> it = additionalGroups.iterator();
			while(it.hasNext()) {
				ContactGroup contactGroup = it.next();
				if (id.equals(String.valueOf(contactGroup.getGroupId()))) {
					ret = true;
					// Stops at the first match, because one hit is enough to return true.
					break;
				}
			}
		}
		return ret;
	}
	
	public long getGroupId() {
		return groupId;
	}

	public void setGroupId(long groupId) {
		this.groupId = groupId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getAccountType() {
		return accountType;
	}

	public void setAccountType(String accountType) {
		this.accountType = accountType;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isStarred() {
		return isStarred;
	}

	public void setStarred(boolean isStarred) {
		this.isStarred = isStarred;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
