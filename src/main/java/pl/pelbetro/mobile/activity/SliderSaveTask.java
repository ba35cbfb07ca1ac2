/*
 * Saves the downloaded slider list for the splash screen's chosen slider category off the main
 * thread and stamps the category's update time. On the main thread it then either marks the slider
 * as saved and tries to launch, or reports failure through the activity's failure listener.
 */
package pl.pelbetro.mobile.activity;

import android.os.AsyncTask;

import java.util.Date;

import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.db.dao.widget.SliderDAO;
import pl.pelbetro.mobile.model.pojo.widget.SliderPOJO;

public class SliderSaveTask
extends AsyncTask<SliderPOJO.List, Void, Boolean> {
    public final SplashscreenActivity activity;

    public SliderSaveTask(SplashscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(SliderPOJO.List ... sliderLists) {
        if (sliderLists[0] != null && sliderLists[0].size() >= 0) {
            // A slider category is set here, because loadSliderList sends the slider request only
            // when one was found.
            int catId = SplashscreenActivity.getSliderCategory(this.activity).getCategoryId();
            SliderDAO.saveList(this.activity.getContentResolver(), sliderLists[0], catId);
            WidgetCategoryDAO.updateCategoryLastUpdateTime(this.activity.getContentResolver(), catId, new Date());
            return true;
        }
        return false;
    }

    @Override
    public void onPostExecute(Boolean result) {
        if (!result.booleanValue()) {
            SplashscreenActivity.getFailureListener(this.activity).onErrorResponse(null);
        } else {
            SplashscreenActivity.setSliderSaved(this.activity, true);
            // Last link of the load chain; the launch still waits for every other flag, including
            // the cookies.
            SplashscreenActivity.tryLaunch(this.activity);
        }
    }
}
