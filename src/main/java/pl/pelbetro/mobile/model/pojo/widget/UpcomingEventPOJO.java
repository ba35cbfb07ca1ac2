/*
 * Holds one upcoming event entry with its day, time, title, type, label, position and links. Gson
 * fills it from JSON, or callers build it through setters that return this instance.
 */
package pl.pelbetro.mobile.model.pojo.widget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class UpcomingEventPOJO {

	/**
	 * Day and time are separate raw strings. Nothing here parses or joins them, so a caller that
	 * needs a point in time must combine them itself.
	 */
	private String	day;

	private int		id;

	private String label;

	/**
	 * Only stored here; this class applies no ordering.
	 */
	private int order;

	@SerializedName( "photo_url" )
	private String photoUrl;

	private String	time;

	private String	title;

	/**
	 * Free text; this class checks it against no fixed set of values.
	 */
	private String	type;

	private String	url;

	private int		widgetCategoryId;

	public final String getDay() {
		return day;
	}

	public final int getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public int getOrder() {
		return order;
	}

	public final String getPhotoUrl() {
		return photoUrl;
	}

	public final String getTime() {
		return time;
	}

	public final String getTitle() {
		return title;
	}

	public final String getType() {
		return type;
	}

	public final String getUrl() {
		return url;
	}

	public final int getWidgetCategoryId() {
		return widgetCategoryId;
	}

	public final UpcomingEventPOJO setDay(String day) {
		this.day = day;
		return this;
	}

	public final UpcomingEventPOJO setId(int id) {
		this.id = id;
		return this;
	}

	public UpcomingEventPOJO setLabel(String label) {
		this.label = label;
		return this;
	}

	public UpcomingEventPOJO setOrder(int order) {
		this.order = order;
		return this;
	}

	public final UpcomingEventPOJO setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
		return this;
	}

	public final UpcomingEventPOJO setTime(String time) {
		this.time = time;
		return this;
	}

	public final UpcomingEventPOJO setTitle(String title) {
		this.title = title;
		return this;
	}

	public final UpcomingEventPOJO setType(String type) {
		this.type = type;
		return this;
	}

	public final UpcomingEventPOJO setUrl(String url) {
		this.url = url;
		return this;
	}

	public final UpcomingEventPOJO setWidgetCategoryId(int widgetCategoryId) {
		this.widgetCategoryId = widgetCategoryId;
		return this;
	}

	/**
	 * Concrete list type for reading a JSON array of events with a plain class object.
	 */
	@SuppressWarnings("serial")
	public static class List extends ArrayList<UpcomingEventPOJO> {
	}
}
