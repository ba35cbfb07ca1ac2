/*
 * Saves the downloaded news list for the splash screen's chosen news category off the main thread
 * and stamps that category's last update time. On the main thread it then either marks news as
 * saved and starts the slider load, or reports failure through the activity's failure listener.
 */
package pl.pelbetro.mobile.activity;

import android.os.AsyncTask;

import java.util.Date;

import pl.pelbetro.mobile.model.db.dao.NewsDAO;
import pl.pelbetro.mobile.model.db.dao.WidgetCategoryDAO;
import pl.pelbetro.mobile.model.pojo.NewsPOJO;

public class NewsSaveTask
extends AsyncTask<NewsPOJO.List, Void, Boolean> {
    public final SplashscreenActivity activity;

    public NewsSaveTask(SplashscreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public Boolean doInBackground(NewsPOJO.List ... newsLists) {
        if (newsLists[0] != null && newsLists[0].size() >= 0) {
            // A news category is set here, because loadNewsList sends the news request only when
            // one was found.
            int catId = SplashscreenActivity.getNewsCategory(this.activity).getCategoryId();
            // A null list skips this branch and yields false, which opens the error dialog; an
            // empty list is still saved.
            NewsDAO.saveList(this.activity.getContentResolver(), newsLists[0], catId, true, false);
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
            SplashscreenActivity.setNewsSaved(this.activity, true);
            SplashscreenActivity.startSliderLoad(this.activity);
        }
    }
}
