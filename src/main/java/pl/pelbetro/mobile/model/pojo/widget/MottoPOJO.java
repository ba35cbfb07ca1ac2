/*
 * Holds one motto with its author, vote and opinion counts and the chosen option, for Gson to fill
 * from JSON or for callers to build through chained setters that each return this instance.
 */
package pl.pelbetro.mobile.model.pojo.widget;

import com.google.gson.annotations.SerializedName;

public final class MottoPOJO {

	private int answered;

	private String	author;

	private int	downvote;

	private int	id;

	@SerializedName( "opinion_count" )
	private int	opinionCount;

	@SerializedName( "opinion_url" )
	private String opinionUrl;

	/**
	 * Boxed, unlike every other number here, so it stays null when no option was set or the key
	 * was absent. Unboxing it into an int then throws NullPointerException.
	 */
	private Integer option;

	private String	text;

	private int	upvote;

	private int widgetCategoryId;
	
	public final int getAnswered() {
		return answered;
	}

	public final String getAuthor() {
		return author;
	}

	public final int getDownvote() {
		return downvote;
	}

	public final int getId() {
		return id;
	}

	public final int getOpinionCount() {
		return opinionCount;
	}

	public final String getOpinionUrl() {
		return opinionUrl;
	}

	public final Integer getOption() {
		return option;
	}

	public final String getText() {
		return text;
	}

	public final int getUpvote() {
		return upvote;
	}

	public final int getWidgetCategoryId() {
		return widgetCategoryId;
	}

	public final MottoPOJO setAnswered(int answered) {
		this.answered = answered;
		return this;
	}

	public final MottoPOJO setAuthor(String author) {
		this.author = author;
		return this;
	}

	public final MottoPOJO setDownvote(int downvote) {
		this.downvote = downvote;
		return this;
	}

	public final MottoPOJO setId(int id) {
		this.id = id;
		return this;
	}

	public final MottoPOJO setOpinionCount(int opinionCount) {
		this.opinionCount = opinionCount;
		return this;
	}

	public final MottoPOJO setOpinionUrl(String opinionUrl) {
		this.opinionUrl = opinionUrl;
		return this;
	}

	/**
	 * Primitive overload: a call such as setOption(2) binds here and stores a boxed Integer 2.
	 * setOption(null) can only bind to the Integer overload below.
	 */
	public final MottoPOJO setOption(int option) {
		this.option = option;
		return this;
	}

	public final MottoPOJO setText(String text) {
		this.text = text;
		return this;
	}

	public final MottoPOJO setUpvote(int upvote) {
		this.upvote = upvote;
		return this;
	}

	public final MottoPOJO setWidgetCategoryId(int category_id) {
		this.widgetCategoryId = category_id;
		return this;
	}

	/**
	 * Accepts null, which is the only way through a setter to clear an option once it is set.
	 */
	public final MottoPOJO setOption(Integer option) {
		this.option = option;
		return this;
	}
}
