/*
 * Holds the fields of one contact directory row. Only the id, account name and account type have
 * setters. The other fields can be set only through the eight-argument constructor; the empty
 * constructor leaves strings null and numbers 0.
 */
package com.privenex.conigri.models;

public class ContactDirectory {
	private long directoryId;
	private String accountName;
	private String accountType;
	private String directoryType;
	private String displayName;
	private String packageName;
	private int typeResourceId;
	private int exportSupport;
	
	public ContactDirectory() {
		
	}
	
	public ContactDirectory(long directoryId, String accountName, String accountType, String directoryType, String displayName, String packageName, int typeResourceId, int exportSupport) {
		this.directoryId = directoryId;
		this.accountName = accountName;
		this.accountType = accountType;
		this.directoryType = directoryType;
		this.displayName = displayName;
		this.packageName = packageName;
		this.typeResourceId = typeResourceId;
		this.exportSupport = exportSupport;
	}
	
    /**
     * String fields are wrapped in single quotes and numbers are not. For example, an empty object
     * with directoryId 3 prints as ContactDirectory{directoryId=3, accountName='null',
     * accountType='null', directoryType='null', displayName='null', packageName='null',
     * typeResourceId=0, exportSupport=0}.
     */
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("ContactDirectory{");
        sb.append("directoryId=").append(directoryId);
        sb.append(", accountName='").append(accountName).append('\'');
        sb.append(", accountType='").append(accountType).append('\'');
        sb.append(", directoryType='").append(directoryType).append('\'');
        sb.append(", displayName='").append(displayName).append('\'');
        sb.append(", packageName='").append(packageName).append('\'');
        sb.append(", typeResourceId=").append(typeResourceId);
        sb.append(", exportSupport=").append(exportSupport);
        sb.append('}');
        return sb.toString();
    }

	public long getDirectoryId() {
		return directoryId;
	}

	public void setDirectoryId(long directoryId) {
		this.directoryId = directoryId;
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
}
