/*
 * Hosts either one media category list or a full search page in a single fragment container,
 * chosen from the extras of the launching intent. A "media_type" extra is read as a category
 * ordinal and mapped to a title and path for a MediaType fragment. Otherwise, a true
 * "go_search_page" extra shows FullSearchFragment, first starting FullSearchService when
 * "exec_from_srv" is set. Without a usable choice the activity finishes. Back presses go first to
 * the current fragment, then to the back stack, and a later intent flagged "exec_from_srv"
 * restarts the service and re-flags an existing search fragment.
 */
package org.test.flashtest.mediafiles;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import fullsearch.FullSearchFragment;

import org.dalvero.astrotheme.activity.BaseActivity;
import org.dalvero.zipperplus7.R;
import org.test.flashtest.mediafiles.fullsearch.searchmodule.FullSearchService;
import org.test.flashtest.util.LogUtil;

import app.ui.base.BaseFragment;

public class MediaFileListActivity extends BaseActivity {
	private final String tag = MediaFileListActivity.class.getSimpleName();

	/**
	 * Locked closed in onCreate, so the drawer cannot be opened by a swipe.
	 */
	private DrawerLayout drawerLayout;

	/**
	 * The same container id is used for every fragment replace, lookup and pop in this class.
	 */
	@Override
	public int getContainerId() {
		return R.id.fragment;
	}

	protected void setupToolbar() {
		// Also assigns the inherited toolbar field; getSupportActionBar returns this toolbar's bar
		// only after this call.
		this.setSupportActionBar(this.toolbar = (Toolbar) findViewById(R.id.toolbar));
		this.getSupportActionBar().setDisplayShowHomeEnabled(true);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		this.getSupportActionBar().setHomeButtonEnabled(true);
	}

	@Override
	public void onBackPressed() {
		// The fragment gets the first chance at the press, then the back stack, then the default
		// handling.
		final Fragment currFrg = this.getSupportFragmentManager().findFragmentById(R.id.fragment);
		if (null != currFrg) {
			if (currFrg instanceof BaseFragment) {
				if (((BaseFragment) currFrg).handleBackPressed())
					return;
			}
		}

		final int backStackEntryCount = this.getSupportFragmentManager().getBackStackEntryCount();
		LogUtil.d(this.tag, "getBackStackEntryCount() ->" + backStackEntryCount);
		if (backStackEntryCount > 0) {
			if (this.popFragment(R.id.fragment))
				return;
		}

		// Reached only when neither the fragment nor a pop consumed the press.
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.atheme_activity_file_list);

		this.drawerLayout = this.findViewById(R.id.drawerLayout);
		this.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

		Intent intent = this.getIntent();

		MediaType.MediaCategory mediaType = null;
		// When "media_type" is present, "go_search_page" is never checked, even if both extras are
		// set.
		if (intent.hasExtra("media_type")) {
			int type = intent.getIntExtra("media_type", -1);
			// An absent or negative value leaves mediaType null, so the activity finishes below;
			// any other value is used directly as an index into the category values.
			if (type >= 0) {
				mediaType = MediaType.MediaCategory.values()[type];
			}
		} else if (intent.hasExtra("go_search_page")) {
			final boolean search = intent.getBooleanExtra("go_search_page", false);
			if (search) {
				this.setupToolbar();

				final boolean isExecFromSrv = intent.getBooleanExtra("exec_from_srv", false);
				// The same flag is passed to the fragment factory below.
				if (isExecFromSrv)
					FullSearchService.start(MediaFileListActivity.this);

				FullSearchFragment fragment = FullSearchFragment.newInstance(isExecFromSrv);
				FragmentManager fm = this.getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				ft.replace(R.id.fragment, fragment);
				ft.commitAllowingStateLoss();
				// The commit is allowed even after the state is saved, and executing it
				// immediately places the fragment in the container before onCreate returns.
				fm.executePendingTransactions();
				// Returns early so the media-category setup below is skipped.
				return;
			}
		}

		// Null here when neither extra is present, the search flag is false, or the type is
		// negative.
		if (mediaType == null) {
			finish();
			return;
		}

		this.setupToolbar();

		String title = "";
		String path = "";
		// For example, Music gives the music title and its path; a category without a case keeps
		// the empty title and path.
		switch (mediaType) {
		case Photo:
			title = getString(R.string.photo);
			path = "/path/photo";
			break;
		case Music:
			title = getString(R.string.music);
			path = "/path/music";
			break;
		case Video:
			title = getString(R.string.video);
			path = "/path/video";
			break;
		case Document:
			title = getString(R.string.document);
			path = "/path/document";
			break;
		}

		// The category is passed back as its ordinal, the same number that came in the extra.
		MediaType fragment = MediaType.newInstance(title, path, mediaType.ordinal());
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.fragment, fragment);
        ft.commitAllowingStateLoss();
        fm.executePendingTransactions();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		if (null != intent) {
			final boolean isExecFromSrv = intent.getBooleanExtra("exec_from_srv", false);
			// Only intents carrying this flag are acted on, and all others are ignored.
			if (isExecFromSrv) {
				FullSearchService.start(MediaFileListActivity.this);
				
				Fragment currFrg = MediaFileListActivity.this.getSupportFragmentManager().findFragmentById(R.id.fragment);
		        if (currFrg instanceof FullSearchFragment) {
		        	FullSearchFragment frg = (FullSearchFragment)currFrg;
		        	Bundle bl = new Bundle();
		        	bl.putBoolean("exec_from_srv", true);
		        	// The new bundle carries only this flag and replaces the fragment's previous
		        	// arguments.
		        	frg.setArguments(bl);		        	
		        }
			}
		}
	}


}
