/*
 * Holds one calendar entry as a Serializable value that the day list and DeleteOptionDialog pass
 * around; the dialog reads it back from its arguments with getSerializable. Identity is the event
 * id alone, because equals and hashCode use nothing else. Time is kept twice, as begin and end
 * Dates and as startMillis and endMillis, and the setters of one pair leave the other pair
 * unchanged.
 */
package com.zalterex.calendar;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class CalendarEvent implements Serializable{
	/**
	 * NO_ID marks entries that are not stored events, such as the today placeholder built in
	 * DayPagerAdapter; DEFAULT_ID the schedule's placeholder for a chosen day. Neither may be an id
	 * the provider gives (those count from 1).
	 */
	public static long NO_ID = 0, DEFAULT_ID = -1;
	/**
	 * This is the only identity key: equals and hashCode compare and hash just this value, so two
	 * objects with the same id are interchangeable in sets and lists.
	 */
	long eventId;
	String name;
	Date begin, end;
	int priority;
	Date lastUpdated;
	int reminderMinutes;
	boolean recurring, reminderSet, selectable, selected, readOnly;
	String title, description, location, recurrenceRule, calendarDisplayName;
	int color;
	boolean allDay;
	/**
	 * startMillis and endMillis are set separately from begin and end; setBegin does not touch
	 * startMillis, and setStartMillis does not touch begin.
	 */
	long startMillis, endMillis, syncId, sourceId;

	public CalendarEvent(long id, String name, Date begin, Date end,
			boolean isRecurring, int color, int reminderMinutes, Date lastUpdated) {
		eventId = id;
		this.name = name;
		// title starts as a copy of name, so getTitle returns the constructor's name until
		// setTitle replaces it; name itself has no setter.
		title = name;
		this.begin = begin;
		this.end = end;
		recurring = isRecurring;
		this.color = color;
		this.reminderMinutes = reminderMinutes;
		this.lastUpdated = lastUpdated;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public void markReminderSet(boolean isSet) {
		reminderSet = true;
	}

	public void setEndMillis(long millis) {
		endMillis = millis;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}
	
	public void setBegin(Date begin) {
		this.begin = begin;
	}
	
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
	
	public boolean isSelected() {
		return selected;
	}
	public int getReminderMinutes() {
		return reminderMinutes;
	}

	public String getTitle() {
		return title;
	}

	public long getSourceId() {
		return sourceId;
	}

	public int getPriority() {
		return priority;
	}

	public int getColor() {
		return color;
	}

	/**
	 * Only the id is compared, so every entry built with NO_ID, such as each day's today
	 * placeholder, equals every other such entry.
	 */
	@Override
	public boolean equals(Object obj) {
		CalendarEvent other = (CalendarEvent) obj;
		return this.eventId == other.eventId;
	}
	
	public Date getLastUpdated() {
		return lastUpdated;
	}
	
	public long getStartMillis() {
		return startMillis;
	}
	
	public Date getEnd() {
		return end;
	}

	@Override
	public int hashCode() {
		return Objects.hash(eventId);
	}

	public long getEventId() {
		return eventId;
	}

	public String getLocation() {
		return location;
	}

	public Date getBegin() {
		return begin;
	}

	public String getName() {
		return name;
	}

	public boolean isRecurring() {
		return recurring;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public boolean hasReminder() {
		return reminderSet;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Only null counts as having no location; an empty string still reports true.
	 */
	public boolean hasLocation() {
		return location != null;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * This writes the same field as setCalendarId, so whichever of the two is called last decides
	 * both getPriority and getCalendarId.
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * The calendar id is kept in priority, where the day, week and detail screens read it for the
	 * calendar colour.
	 */
	public void setCalendarId(int calendarId) {
		priority = calendarId;
	}

	public int getCalendarId() {
		return priority;
	}

	public void setCalendarDisplayName(String calendarDisplayName) {
		this.calendarDisplayName = calendarDisplayName;
	}

	public Date getStartDate() {
		return begin;
	}

	public Date getEndDate() {
		return end;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setRecurrenceRule(String rrule) {
		this.recurrenceRule = rrule;
	}

	public String getRecurrenceRule() {
		return recurrenceRule;
	}

	public void setSyncId(long id) {
		this.syncId = id;
	}

	public void setStartMillis(long millis) {
		this.startMillis = millis;
	}

	public void setAllDay(boolean allDay) {
		this.allDay = allDay;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public void markReadOnly(boolean markReadOnly) {
		this.readOnly = true;
	}
}
