/*
 * Shows three tabs whose pages live in a ViewPager, with the TabHost acting only as a strip of tab
 * buttons. TabsAdapter keeps the two in step: picking a tab moves the pager, and swiping the pager
 * selects the matching tab. Each page's fragment is built by the adapter from a class and an
 * argument Bundle that carries an int under "Type". The current tab's tag is saved across
 * recreation and selected again once the tabs exist. A recreated instance finishes at once when
 * CommonVariables.IsApplicationLoaded is false.
 */
package net.velrirel.framework.Contact;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TabWidget;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.service.contact.FolderType;
import app.util.SyncListener;
import app.util.SyncRecord;

import java.util.ArrayList;

import net.velrirel.framework.CommonVariables;
import net.velrirel.framework.Workgroup.WorkgroupListFragment;
import net.velrirel.framework.Workgroup.WorkgroupParcelable;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.story.recorder.R;

public class ContactManagement extends AppCompatActivity {

	TabHost mTabHost;
	ViewPager  mViewPager;
	TabsAdapter mTabsAdapter;
	private Workgroup m_record;

	private static final int MENU_ITEM3 = Menu.FIRST + 1;

	private int nTabSelected  = 0;

	SyncListener callback = new SyncListener() {
		@Override public void connectStatus(int nStatus, int nResponse) {
		}

		@Override public void ResponseRecord(SyncRecord record, int index) {

		}
	};

	private void EditNavigator() {
	}



	/**
	 * The order of the addTab calls fixes pager positions 0, 1 and 2, and the tags "first",
	 * "second" and "third" are what onSaveInstanceState stores. mTabsAdapter must already exist
	 * when this runs.
	 */
	private void TabsInitial() {

		ContactFragment viewContinueTab = new ContactFragment();										//결재함
		WorkgroupListFragment viewDraftTab = new WorkgroupListFragment();
		ContactFragment viewCompleteTab = new ContactFragment();	//완료함

		viewContinueTab.InitialManagement(FolderType.GENERIC.ordinal(), callback);
		viewDraftTab.InitialManagement(1, callback);
		viewCompleteTab.InitialManagement(FolderType.DRAFTS_FOLDER.ordinal(), callback);

		mTabsAdapter.addTab(mTabHost.newTabSpec("first").setIndicator(getString(R.string.APPROVAL_CONTINUE)),
				ContactFragment.class, GetBundle(FolderType.GENERIC.ordinal()));
		// The pager makes its own fragments, so the group tab's type 1 (the member's own workgroups)
		// goes in its arguments; viewDraftTab above is never shown.
		Bundle groups = GetBundle(FolderType.INBOX_FOLDER.ordinal());
		// The group tab's Bundle carries two keys: "Type" (the INBOX_FOLDER ordinal) and the
		// WorkgroupParcelable under "bundle".
		groups.putParcelable("bundle", new WorkgroupParcelable(1, (Workgroup) null));
		mTabsAdapter.addTab(mTabHost.newTabSpec("second").setIndicator(getString(R.string.MY_COLLABORATION_TITLE)),
				WorkgroupListFragment.class, groups);
		mTabsAdapter.addTab(mTabHost.newTabSpec("third").setIndicator(getString(R.string.APPROVAL_COMPLETE)),
				MemberSelectFragment.class, GetBundle(FolderType.DRAFTS_FOLDER.ordinal()));
	}
	private TabHost getTabHost() {
		return mTabHost;
	}

	/**
	 * A new Bundle is made for each call, so the extra parcelable added to the group tab's Bundle
	 * does not reach the other tabs.
	 */
	private Bundle GetBundle(int type){
		Bundle bu =new Bundle();
		bu.putInt("Type", type);
		return bu;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)  {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("********", String.format("MAIN %x", 0x01));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only a restored instance with the flag unset is closed. A fresh launch, where
		// savedInstanceState is null, always continues.
		if ((savedInstanceState != null) && !CommonVariables.IsApplicationLoaded) {
			finish();
			return;
		}
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.with_workgroup_tabs_pager);
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		// setup() has to run before any tab is added when the TabHost is found by id rather than
		// hosted by a TabActivity.
		mTabHost.setup();

		mViewPager = (ViewPager)findViewById(R.id.pager);
		// A limit of 3 is more than the two neighbours any of the three pages can have, so every
		// page fragment stays alive while swiping.
		mViewPager.setOffscreenPageLimit(3);
		// The constructor registers both listeners and sets itself as the pager's adapter, so it
		// must run before TabsInitial adds tabs.
		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);
		TabsInitial();
		// The saved tag can only be matched after TabsInitial has added the tabs, which is why
		// this restore comes last.
		if (savedInstanceState != null) {
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, 12, 0, "Add")
				.setIcon(R.drawable.gd_action_bar_plus)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM |MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId = item.getItemId();
		switch(menuId){
			case 12 : EditNavigator();  return true;		//new
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// The stored value is a tag such as "second", which onCreate passes to setCurrentTabByTag.
		outState.putString("tab", mTabHost.getCurrentTabTag());
	}

	/**
	 * mTabs runs parallel to the TabHost's tabs, so index i is the same page in both. Switching
	 * between tabs and pages is done purely by index.
	 */
	public static class TabsAdapter extends FragmentPagerAdapter implements TabHost.OnTabChangeListener, ViewPager.OnPageChangeListener {

		private final Context mContext;
		private final TabHost mTabHost;
		private final ViewPager mViewPager;
		private final ArrayList<TabInfo> mTabs = new ArrayList<TabInfo>();

		static final class TabInfo {
			private final String tag;
			private final Class<?>  clss;
			private final Bundle args;
			TabInfo(String _tag, Class<?> _class, Bundle _args) {
				tag = _tag; clss = _class; args = _args;
			}
		}
		/**
		 * TabHost requires content for each tab. A zero-size empty View satisfies that, while the
		 * visible page comes from the pager.
		 */
		static class DummyTabFactory implements TabHost.TabContentFactory {
			private final Context mContext;
			public DummyTabFactory(Context context) { mContext = context; }
			@Override public View createTabContent(String tag) {
				View v = new View(mContext); v.setMinimumWidth(0); v.setMinimumHeight(0);
				return v;
			}
		}
		public TabsAdapter(FragmentActivity activity, TabHost tabHost, ViewPager pager) {
			super(activity.getSupportFragmentManager());
			mContext = activity;
			mTabHost = tabHost;
			mViewPager = pager;
			mTabHost.setOnTabChangedListener(this);
			mViewPager.setAdapter(this);
			mViewPager.setOnPageChangeListener(this);
		}
		/**
		 * The TabInfo is appended before the TabHost tab is added, so any position the TabHost
		 * reports already has an entry in mTabs. notifyDataSetChanged then tells the pager that
		 * getCount has grown.
		 */
		public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
			tabSpec.setContent(new DummyTabFactory(mContext));
			String tag = tabSpec.getTag();

			TabInfo info = new TabInfo(tag, clss, args);
			mTabs.add(info);
			mTabHost.addTab(tabSpec);
			notifyDataSetChanged();
		}
		@Override public int getCount() {
			return mTabs.size();
		}
		/**
		 * FragmentPagerAdapter calls this only when no fragment for the position exists in the
		 * FragmentManager. The stored args are therefore the only per-tab data a page receives,
		 * and each class needs a public no-argument constructor.
		 */
		@Override public Fragment getItem(int position) {
			TabInfo info = mTabs.get(position);
			return Fragment.instantiate(mContext, info.clss.getName(), info.args);
		}
		/**
		 * tabId is not used; the position comes from the TabHost's current index, which equals the
		 * pager index.
		 */
		@Override public void onTabChanged(String tabId) {
			int position = mTabHost.getCurrentTab();
			mViewPager.setCurrentItem(position);
		}
		@Override public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
		@Override public void onPageScrollStateChanged(int state) { }

		@Override
		public void onPageSelected(int position) {
			// Block descendant focus while switching tabs so the TabHost
			// does not pull focus out of the ViewPager.
			TabWidget widget = mTabHost.getTabWidget();
			int oldFocusability = widget.getDescendantFocusability();
			widget.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			// setCurrentTab fires onTabChanged, which sets the pager to the page it is already on,
			// so the round trip stops there.
			mTabHost.setCurrentTab(position);
			widget.setDescendantFocusability(oldFocusability);
		}
	}
}
