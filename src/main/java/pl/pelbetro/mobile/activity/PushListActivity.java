package pl.pelbetro.mobile.activity;

import android.os.Bundle;

import pl.pelbetro.mobile.R;

/**
 * Standalone screen of the push message list; the list itself is PushListFragment, placed by the
 * layout.
 */
public class PushListActivity extends PelbetroActivity {

	@Override
	public String getActionBarTitle() {
		return getString(R.string.title_activity_push_list);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_push_list);
		initActionBar();
	}
}
