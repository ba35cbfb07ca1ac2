/*
 * Holds one slider item with its image, title, link, position and video flag. Gson fills it from
 * JSON, or callers assemble it with setters that return this instance for chaining.
 */
package pl.pelbetro.mobile.model.pojo.widget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class SliderPOJO {

	/**
	 * Read through hasVideo() rather than a get-prefixed getter, while the setter keeps the name
	 * setHasVideo.
	 */
	@SerializedName( "has_video" )
	private boolean	hasVideo;

	private int		id;

	/**
	 * A separate integer from id; this class stores both and never relates them.
	 */
	@SerializedName( "id_link" )
	private int		idLink;

	/**
	 * The annotation names the same key the field name would give, which fixes it even if a naming
	 * policy is set. Nothing here sorts by this value.
	 */
	@SerializedName( "order" )
	private int		order;

	@SerializedName( "photo_url" )
	private String	photoUrl;

	private String	title;

	@SerializedName( "url" )
	private String	url;

	private int		widgetCategoryId;

	public final int getId() {
		return id;
	}

	public final int getIdLink() {
		return idLink;
	}

	public final int getOrder() {
		return order;
	}

	public final String getPhotoUrl() {
		return photoUrl;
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

	public final boolean hasVideo() {
		return hasVideo;
	}

	public final SliderPOJO setHasVideo(boolean hasVideo) {
		this.hasVideo = hasVideo;
		return this;
	}

	public final SliderPOJO setId(int id) {
		this.id = id;
		return this;
	}

	public final SliderPOJO setIdLink(int idLink) {
		this.idLink = idLink;
		return this;
	}

	public SliderPOJO setOrder(int order) {
		this.order = order;
		return this;
	}

	public final SliderPOJO setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
		return this;
	}

	public final SliderPOJO setTitle(String title) {
		this.title = title;
		return this;
	}

	public final SliderPOJO setUrl(String url) {
		this.url = url;
		return this;
	}

	public final SliderPOJO setWidgetCategoryId(int widgetCategoryId) {
		this.widgetCategoryId = widgetCategoryId;
		return this;
	}

	/**
	 * Concrete list type, so a JSON array of slider items can be read with a plain class object.
	 */
	@SuppressWarnings("serial")
	public static class List extends ArrayList<SliderPOJO> {
	}
}
