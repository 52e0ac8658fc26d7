/*
 * Carries one calendar's columns between the device and the sync code. Every numeric field is
 * boxed, so a column that was never set stays null rather than reading as 0. The getters and
 * setters only read and write the fields, with no checks.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo;

/**
 * Plain holder for one calendar (a row of CalendarContract.Calendars) and its server sid.
 */
public class Calendar {
	/**
	 * Local key used by CalendarDao for lookups, updates and deletes; null until set.
	 */
	private Long _id;
	private String name;
	private String displayName;
	private String accountName;
	private String accountType;
	/**
	 * Boxed like the other numbers, so an unset color is null and not 0.
	 */
	private Integer calendarColor;
	private Integer calendarAccessLevel;
	private String ownerAccount;
	/**
	 * An Integer, not a boolean, matching the other boxed numeric columns.
	 */
	private Integer visible;
	private Integer maxReminder;
	private String calendarTimezone;
	/**
	 * Server-side id, held apart from the local _id; either may be null on its own.
	 */
	private Long sid;

	public Long get_id() {
		return _id;
	}

	public void set_id(Long _id) {
		this._id = _id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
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

	public Integer getCalendarColor() {
		return calendarColor;
	}

	public void setCalendarColor(Integer calendarColor) {
		this.calendarColor = calendarColor;
	}

	public Integer getCalendarAccessLevel() {
		return calendarAccessLevel;
	}

	public void setCalendarAccessLevel(Integer calendarAccessLevel) {
		this.calendarAccessLevel = calendarAccessLevel;
	}

	public String getOwnerAccount() {
		return ownerAccount;
	}

	public void setOwnerAccount(String ownerAccount) {
		this.ownerAccount = ownerAccount;
	}

	public Integer getVisible() {
		return visible;
	}

	public void setVisible(Integer visible) {
		this.visible = visible;
	}

	public Integer getMaxReminder() {
		return maxReminder;
	}

	public void setMaxReminder(Integer maxReminder) {
		this.maxReminder = maxReminder;
	}

	public String getCalendarTimezone() {
		return calendarTimezone;
	}

	public void setCalendarTimezone(String calendarTimezone) {
		this.calendarTimezone = calendarTimezone;
	}

	public Long getSid() {
		return sid;
	}

	public void setSid(Long sid) {
		this.sid = sid;
	}

	@Override
	public String toString() {
		// Prints every field in declaration order. StringBuilder.append writes null fields as the
		// text null, so an unset calendar prints as Calendar [_id=null, name=null, ... sid=null].
		StringBuilder builder = new StringBuilder();
		builder.append("Calendar [_id=");
		builder.append(_id);
		builder.append(", name=");
		builder.append(name);
		builder.append(", displayName=");
		builder.append(displayName);
		builder.append(", accountName=");
		builder.append(accountName);
		builder.append(", accountType=");
		builder.append(accountType);
		builder.append(", calendarColor=");
		builder.append(calendarColor);
		builder.append(", calendarAccessLevel=");
		builder.append(calendarAccessLevel);
		builder.append(", ownerAccount=");
		builder.append(ownerAccount);
		builder.append(", visible=");
		builder.append(visible);
		builder.append(", maxReminder=");
		builder.append(maxReminder);
		builder.append(", calendarTimezone=");
		builder.append(calendarTimezone);
		builder.append(", sid=");
		builder.append(sid);
		builder.append("]");
		return builder.toString();
	}
}
