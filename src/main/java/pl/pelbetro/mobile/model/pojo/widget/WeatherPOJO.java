/*
 * Holds one weather forecast entry with a description, an icon string, a day name and integer
 * temperature bounds. Gson fills it from JSON, or callers build it through chained setters.
 */
package pl.pelbetro.mobile.model.pojo.widget;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public final class WeatherPOJO {

	private String	description;

	private String	icon;

	private int		id;

	/**
	 * The JSON key is polish_day. The value is stored as given, with no locale handling here.
	 */
	@SerializedName( "polish_day" )
	private String	polishDay;

	/**
	 * Declared int, so Gson accepts only whole numbers: 21 or 21.0 read as 21, while 21.5 fails to
	 * parse. No check keeps tempMin at or below tempMax.
	 */
	@SerializedName( "temp_max" )
	private int		tempMax;

	@SerializedName( "temp_min" )
	private int		tempMin;

	private int		widgetCategoryId;

	public final String getDescription() {
		return description;
	}

	public final String getIcon() {
		return icon;
	}

	public final int getId() {
		return id;
	}

	public final String getPolishDay() {
		return polishDay;
	}

	public final int getTempMax() {
		return tempMax;
	}

	public final int getTempMin() {
		return tempMin;
	}

	public final int getWidgetCategoryId() {
		return widgetCategoryId;
	}

	public final WeatherPOJO setDescription(String description) {
		this.description = description;
		return this;
	}

	public final WeatherPOJO setIcon(String icon) {
		this.icon = icon;
		return this;
	}

	public final WeatherPOJO setId(int id) {
		this.id = id;
		return this;
	}

	public final WeatherPOJO setPolishDay(String polishDay) {
		this.polishDay = polishDay;
		return this;
	}

	public final WeatherPOJO setTempMax(int tempMax) {
		this.tempMax = tempMax;
		return this;
	}

	public final WeatherPOJO setTempMin(int tempMin) {
		this.tempMin = tempMin;
		return this;
	}

	public final WeatherPOJO setWidgetCategoryId(int widgetCategoryId) {
		this.widgetCategoryId = widgetCategoryId;
		return this;
	}

	/**
	 * Concrete list type for reading a JSON array of forecast entries with a plain class object.
	 */
	@SuppressWarnings("serial")
	public static class List extends ArrayList<WeatherPOJO> {
	}
}
