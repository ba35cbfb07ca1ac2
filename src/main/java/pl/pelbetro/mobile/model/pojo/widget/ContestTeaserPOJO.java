/*
 * Holds one contest teaser entry as plain values that Gson fills from JSON or that callers build
 * by chaining setters, each of which returns this same instance. No getter derives or checks
 * anything, so a key missing from the JSON leaves the Java default of false, 0 or null.
 */
package pl.pelbetro.mobile.model.pojo.widget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class ContestTeaserPOJO {

	private boolean active;

	private String color;

	private String date;

	private String	reward;

	private String	url;

	private String	title;

	private boolean	ended;

	private int	id;

	private int	order;

	/**
	 * The annotation fixes the JSON key as photo_url whatever naming policy the Gson instance
	 * uses. The other fields take their key from the field name through that policy.
	 */
	@SerializedName( "photo_url" )
	private String photoUrl;

	private int categoryId;

	public boolean getActive() {
		return active;
	}

	public String getColor() {
		return color;
	}

	public String getDate() {
		return date;
	}

	public boolean getEnded() {
		return ended;
	}

	public int getId() {
		return id;
	}

	public int getOrder() {
		return order;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public String getReward() {
		return reward;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Reads categoryId under a different name than the field. A rename must keep the getter, the
	 * setter and the field-derived JSON key in step.
	 */
	public int getWidgetCategoryId() {
		return categoryId;
	}

	public ContestTeaserPOJO setActive(boolean active) {
		this.active = active;
		return this;
	}

	public ContestTeaserPOJO setColor(String color) {
		this.color = color;
		return this;
	}

	public ContestTeaserPOJO setDate(String date) {
		this.date = date;
		return this;
	}

	public ContestTeaserPOJO setEnded(boolean ended) {
		this.ended = ended;
		return this;
	}

	public ContestTeaserPOJO setId(int id) {
		this.id = id;
		return this;
	}

	public ContestTeaserPOJO setOrder(int order) {
		this.order = order;
		return this;
	}

	public ContestTeaserPOJO setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
		return this;
	}

	public ContestTeaserPOJO setReward(String reward) {
		this.reward = reward;
		return this;
	}

	public ContestTeaserPOJO setTitle(String title) {
		this.title = title;
		return this;
	}

	public ContestTeaserPOJO setUrl(String url) {
		this.url = url;
		return this;
	}

	public ContestTeaserPOJO setWidgetCategoryId(int categoryId) {
		this.categoryId = categoryId;
		return this;
	}

	/**
	 * A concrete, non-generic list type, so a whole JSON array can be read by passing this class
	 * object instead of a generic type token.
	 */
	@SuppressWarnings("serial")
	public static class List extends ArrayList<ContestTeaserPOJO> {
	}
}
