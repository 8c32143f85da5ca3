package net.velrirel.framework.Workgroup;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.service.contact.FolderType;
import app.util.RestSyncClient;
import net.velrirel.framework.sync.Workgroup;
import net.velrirel.framework.sync.WorkgroupSync;
import net.velrirel.main.GlobalVelrirel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import restsyncware.TestServer;
import restsyncware.TestServer.Replies;

/** In tree mode (TYPE 2) WorkgroupFragment shows the organisation's workgroups, each under its parent; a tap opens its members. */
@RunWith(RobolectricTestRunner.class)
public class WorkgroupFragmentTest {

	/** Creates a workgroup on the server in collection, as the signed-in member; returns its id. */
	private static String create(String url, String name, String collection) throws InterruptedException {
		Replies replies = new Replies();
		WorkgroupSync sync = new WorkgroupSync(replies);
		sync.SetConnectPoint(url, null, "lead@example.com", "secret", "Workgroup");
		sync.SetCollectionId(collection);
		Workgroup group = new Workgroup();
		group.szGroupName = name;
		sync.InsertRecord(group);
		replies.await(sync);
		return group.m_key.serverId;
	}

	/** The row showing text, or null. */
	private static View row(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = row(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void treeShowsChildUnderParentAndTapOpensMembers() throws Exception {
		GlobalVelrirel app = (GlobalVelrirel) RuntimeEnvironment.getApplication();
		app.syncCheck = true;
		String url = TestServer.start(app);
		TestServer.signIn(app, url, "lead@example.com", "secret");
		String choir = create(url, "Choir", "0");
		create(url, "Altos", RestSyncClient.GetConferenceId(FolderType.GENERIC.ordinal(), Long.parseLong(choir)));

		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class, new Intent().putExtra("TYPE", 2)).setup().get();
		WorkgroupFragment tree = new WorkgroupFragment();
		tree.setArguments(new Bundle());
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tree).commitNow();
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		View parent = row(tree.getView(), "Choir"), child = row(tree.getView(), "Altos");
		assertEquals(24, ((TextView) parent).getPaddingLeft());
		assertEquals(48, ((TextView) child).getPaddingLeft());
		// a tap on the row reaches the node's clickable wrapper
		while (!child.hasOnClickListeners()) child = (View) child.getParent();
		child.performClick();
		Intent members = shadowOf(host).getNextStartedActivity();
		assertEquals(MemberListViewer.class.getName(), members.getComponent().getClassName());
		assertEquals("Altos", ((WorkgroupParcelable) members.getParcelableExtra("bundle")).GetRecord().szGroupName);
	}
}
