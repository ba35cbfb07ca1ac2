/*
 * Groups four independent lists of optional banner data. Each list starts as null and changes only
 * through its setter or by direct assignment to its public field.
 */
package pl.pelbetro.mobile.model.pojo.widget;

import java.util.List;

import pl.pelbetro.mobile.model.pojo.NecroPOJO;
import pl.pelbetro.mobile.model.pojo.ReportBannerPOJO;
import pl.pelbetro.mobile.model.pojo.live.LiveBannerPOJO;

/**
 * Data model for optional widgets like {@link NecroPOJO}, First report banner etc
 */
public class OptionalPOJO {
	/**
	 * The explicit null matches the default. Every getter returns null rather than an empty list
	 * until something sets it, so callers must check before iterating.
	 */
	public List<NecroPOJO> necroPOJOList = null;

	public List<LiveBannerPOJO> livePOJOList = null;

	public List<ReportBannerPOJO> reportPOJOList = null;

	public List<ReportBannerTagPOJO> reportTagsPOJOList = null;

	public List<LiveBannerPOJO> getLivePOJOList() {
		return livePOJOList;
	}

	public List<NecroPOJO> getNecroPOJOList() {
		return necroPOJOList;
	}

	public List<ReportBannerPOJO> getReportPOJOList() {
		return reportPOJOList;
	}

	public List<ReportBannerTagPOJO> getReportTagsPOJOList() {
		return reportTagsPOJOList;
	}

	/**
	 * Stores the caller's list reference as is, so later changes to that list show through the
	 * getter.
	 */
	public OptionalPOJO setLivePOJOList(List<LiveBannerPOJO> livePOJOList) {
		this.livePOJOList = livePOJOList;
		return this;
	}

	public OptionalPOJO setNecroPOJOList(List<NecroPOJO> necroPOJOList) {
		this.necroPOJOList = necroPOJOList;
		return this;
	}

	public OptionalPOJO setReportPOJOList(List<ReportBannerPOJO> reportPOJOList) {
		this.reportPOJOList = reportPOJOList;
		return this;
	}

	public OptionalPOJO setReportTagsPOJOList(List<ReportBannerTagPOJO> reportTagsPOJOList) {
		this.reportTagsPOJOList = reportTagsPOJOList;
		return this;
	}
}
