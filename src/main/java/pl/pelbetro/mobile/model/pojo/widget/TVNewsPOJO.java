/*
 * Holds one TV news teaser with its author, counts, dates, links and flags for new and sponsored
 * entries. Gson fills it from JSON, or callers build it through chained setters. The only logic is
 * in getIsNew, which turns a stored integer into a boolean.
 */
package pl.pelbetro.mobile.model.pojo.widget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class TVNewsPOJO {

	private String	author;

	@SerializedName( "comments_number" )
	private int		commentsNumber;

	private int		id;

	/**
	 * Declared int, unlike the boolean isSponsored, so the JSON value must be a number. Gson
	 * rejects a JSON true or false for an int field.
	 */
	@SerializedName( "is_new" )
	private int		isNew;

	@SerializedName( "is_sponsored" )
	private boolean	isSponsored;

	@SerializedName( "photo_url" )
	private String photoUrl;

	/**
	 * Kept as raw text; this class does no date parsing.
	 */
	@SerializedName( "publicate_date" )
	private String	publicateDate;

	@SerializedName( "sponsored_label" )
	private String	sponsoredLabel;

	private String	title;

	private String	url;

	@SerializedName( "video_preview_url" )
	private String	videoPreviewUrl;

	private int		views;

	private int		widgetCategoryId;

	public final String getAuthor() {
		return author;
	}

	public final int getCommentsNumber() {
		return commentsNumber;
	}

	public final int getId() {
		return id;
	}

	/**
	 * Any non-zero value counts as new. A stored 1 gives true, and so do 2 or -1. A stored 0,
	 * which is also what remains when the key is absent, gives false.
	 */
	public final boolean getIsNew() {
		return isNew != 0;
	}

	public final boolean getIsSponsored() {
		return isSponsored;
	}

	public final String getPhotoUrl() {
		return photoUrl;
	}

	public final String getPublicateDate() {
		return publicateDate;
	}

	public final String getSponsoredLabel() {
		return sponsoredLabel;
	}

	public final String getTitle() {
		return title;
	}

	public final String getUrl() {
		return url;
	}

	public final String getVideoPreviewUrl() {
		return videoPreviewUrl;
	}

	public final int getViews() {
		return views;
	}

	public final int getWidgetCategoryId() {
		return widgetCategoryId;
	}

	public final TVNewsPOJO setAuthor(String author) {
		this.author = author;
		return this;
	}

	public final TVNewsPOJO setCommentsNumber(int commentsNumber) {
		this.commentsNumber = commentsNumber;
		return this;
	}

	public final TVNewsPOJO setId(int id) {
		this.id = id;
		return this;
	}

	/**
	 * Takes the raw int, not a boolean, so to mark an item as new pass any non-zero value, such as
	 * 1.
	 */
	public final TVNewsPOJO setIsNew(int isNew) {
		this.isNew = isNew;
		return this;
	}

	public final TVNewsPOJO setIsSponsored(boolean isSponsored) {
		this.isSponsored = isSponsored;
		return this;
	}

	public final TVNewsPOJO setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
		return this;
	}

	public final TVNewsPOJO setPublicateDate(String publicateDate) {
		this.publicateDate = publicateDate;
		return this;
	}

	public final TVNewsPOJO setSponsoredLabel(String sponsoredLabel) {
		this.sponsoredLabel = sponsoredLabel;
		return this;
	}

	public final TVNewsPOJO setTitle(String title) {
		this.title = title;
		return this;
	}

	public final TVNewsPOJO setUrl(String url) {
		this.url = url;
		return this;
	}

	public final TVNewsPOJO setVideoPreviewUrl(String videoPreviewUrl) {
		this.videoPreviewUrl = videoPreviewUrl;
		return this;
	}

	public final TVNewsPOJO setViews(int views) {
		this.views = views;
		return this;
	}

	public final TVNewsPOJO setWidgetCategoryId(int widgetCategoryId) {
		this.widgetCategoryId = widgetCategoryId;
		return this;
	}

	/**
	 * Concrete list type that can be passed to Gson as a class to read a JSON array of news items.
	 */
	@SuppressWarnings("serial")
	public static class List extends ArrayList<TVNewsPOJO> {
	}
}
