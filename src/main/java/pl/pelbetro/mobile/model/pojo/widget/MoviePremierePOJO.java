/*
 * Holds one movie premiere teaser with its title, date, links, image and comment count, filled by
 * Gson or built with chained setters that return this instance.
 */
package pl.pelbetro.mobile.model.pojo.widget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class MoviePremierePOJO {

	/**
	 * Kept as a String, so the JSON value passes through unparsed, and a caller needing a number
	 * must convert it.
	 */
	@SerializedName( "comments_number" )
	private String commentsNumber;

	private int	id;

	@SerializedName( "photo_url" )
	private String photoUrl;

	/**
	 * Also raw text: this class does no date parsing or format check.
	 */
	@SerializedName( "premiere_date" )
	private String premiereDate;

	private String title;

	@SerializedName( "url" )
	private String url;

	private int widgetCategoryId;

	public final String getCommentsNumber() {
		return commentsNumber;
	}

	public final int getId() {
		return id;
	}

	public final String getPhotoUrl() {
		return photoUrl;
	}

	public final String getPremiereDate() {
		return premiereDate;
	}

	public final String getTitle() {
		return title;
	}

	public final String getUrl() {
		return url;
	}

	public final int getWidgetCategoryId() {
		return widgetCategoryId;
	}

	public final MoviePremierePOJO setCommentsNumber(String commentsNumber) {
		this.commentsNumber = commentsNumber;
		return this;
	}

	public final MoviePremierePOJO setId(int id) {
		this.id = id;
		return this;
	}

	public final MoviePremierePOJO setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
		return this;
	}

	public final MoviePremierePOJO setPremiereDate(String premiereDate) {
		this.premiereDate = premiereDate;
		return this;
	}

	public final MoviePremierePOJO setTitle(String title) {
		this.title = title;
		return this;
	}

	public final MoviePremierePOJO setUrl(String url) {
		this.url = url;
		return this;
	}

	public final MoviePremierePOJO setWidgetCategoryId(int widgetCategoryId) {
		this.widgetCategoryId = widgetCategoryId;
		return this;
	}

	/**
	 * Concrete list type that Gson can be given as a plain class to read a JSON array of
	 * premieres.
	 */
	public static class List extends ArrayList<MoviePremierePOJO> {
	}
}
