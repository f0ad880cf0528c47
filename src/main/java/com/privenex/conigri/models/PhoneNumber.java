/*
 * Holds a phone number and its primary and super-primary flags. The string forms of the
 * constructor and setters count a flag as true only when it is exactly "1".
 */
package com.privenex.conigri.models;

public class PhoneNumber {
	private boolean isPrimary;
	private boolean isSuperPrimary;
	private String number;
	
	public PhoneNumber() {
		
	}
	
	public PhoneNumber(String number, String isPrimary, String isSuperPrimary) {
		this.number = number;
		// "1" gives true; "0", null, "true" and " 1" all give false, and null causes no exception.
		this.isPrimary = "1".equals(isPrimary);
		this.isSuperPrimary = "1".equals(isSuperPrimary);
	}
	
	public PhoneNumber(String number, boolean isPrimary, boolean isSuperPrimary) {
		this.number = number;
		this.isPrimary = isPrimary;
		this.isSuperPrimary = isSuperPrimary;
	}
	
	public String getNumber() {
		return number;
	}
	public void setNumber(String number) {
		this.number = number;
	}
	
	public boolean isPrimary() {
		return isPrimary;
	}
	public void setPrimary(boolean isPrimary) {
		this.isPrimary = isPrimary;
	}
	/**
	 * Uses the same exactly-"1" rule as the string constructor.
	 */
	public void setPrimary(String isPrimary) {
		this.isPrimary = "1".equals(isPrimary);
	}
	
	public boolean isSuperPrimary() {
		return isSuperPrimary;
	}
	public void setSuperPrimary(boolean isSuperPrimary) {
		this.isSuperPrimary = isSuperPrimary;
	}
	public void setSuperPrimary(String isSuperPrimary) {
		this.isSuperPrimary = "1".equals(isSuperPrimary);
	}
}
