/*
 * Shows one row of an indented tree: a spacer sized by depth, a photo from a resource or from
 * NickImageLoader, a title, a subtitle label and three count badges for schedule, poll and
 * bulletin. setObject fills everything and passes the counts to SetIcons, which decides what is
 * visible. clearCount and resetCount change or check the bound item and then redraw through
 * SetIcons, so both need setObject to have run, and prepareItemView must run before any of them.
 */
package net.velrirel.framework.itemview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.CellTemplate;
import app.file.ItemView;
import app.file.NickImageLoader;
import app.file.PlaceholderView;

import net.velrirel.framework.items.TeamworkItem;
import net.velrirel.story.recorder.R;

public class TeamworkItemView extends RelativeLayout implements ItemView {
		/**
		 * Indent width in pixels for each depth level, so depth 3 gives a 72-pixel spacer.
		 */
		private static final int GD_DEPTH_PX = 24;

		private PlaceholderView viewTriangle;
		private ImageView mPhotoView;
		private TextView mTextView;
		private TextView mSubtitleView;
		private TeamworkItem itemObject;
		private LinearLayout rootLayout;
		private LinearLayout itemLayout;
		private LinearLayout labelLayout;
		
		private ImageView navigateImage;
		private ImageView scheduleImageView;
		private ImageView pollImageView;
		private ImageView bulletinImageView;
		private TextView scheduleView;
		private LinearLayout scheduleLayout;
		private TextView pollView;
		private LinearLayout pollLayout;
		private TextView bulletinView;
		private LinearLayout bulletinLayout;
		private LinearLayout iconsLayout;
		private TextView mDepthView;

		public TeamworkItemView(Context context) {
			this(context, null);
		}

		public TeamworkItemView(Context context, AttributeSet attrs) {
			this(context, attrs, 0);
		}

		public TeamworkItemView(Context context, AttributeSet attrs,
				int defStyle) {
			super(context, attrs, defStyle);
		}

		/**
		 * A positive count shows its number and the badge, so 4 shows "4"; 0 or less removes the
		 * badge with GONE. SetPollCount and SetScheduleCount follow the same rule.
		 */
		public void SetBulletinCount(int count) {
			if (count > 0) {
				bulletinView.setText(count <= 0 ? "" : String.format("%d", count));
				bulletinView.setVisibility(View.VISIBLE);
				bulletinLayout.setVisibility(View.VISIBLE);
			} else {
				bulletinLayout.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Has three tiers: when all counts are negative, label, icons and subtitle are removed;
		 * when none is positive but one is 0, label and subtitle show without icons; otherwise
		 * each badge follows its own count. So (-1, 0, -1) shows the subtitle alone, and (2, -1,
		 * 0) shows only the bulletin badge with "2". navigateImage is hidden on each call.
		 */
		public void SetIcons(int bulletin, int poll, int schedule)
		{
			navigateImage.setVisibility(View.GONE);
			
			if (bulletin < 0 && poll < 0 && schedule < 0)
			{
				labelLayout.setVisibility(View.GONE);
				iconsLayout.setVisibility(View.GONE);
				mSubtitleView.setVisibility(View.GONE);
				return;
			}
			
			labelLayout.setVisibility(View.VISIBLE);
			mSubtitleView.setVisibility(View.VISIBLE);
			
			if (bulletin <= 0 && poll <= 0 && schedule <= 0)
			{
				iconsLayout.setVisibility(View.GONE);
				return;
			}
			
			iconsLayout.setVisibility(View.VISIBLE);
			
			SetScheduleCount(schedule);
			SetBulletinCount(bulletin);
			SetPollCount(poll);
		}
		
		public void SetPollCount(int count) {
			if (count > 0) {
				pollView.setText(count <= 0 ? "" : String.format("%d", count));
				pollView.setVisibility(View.VISIBLE);
				pollLayout.setVisibility(View.VISIBLE);
			} else {
				pollLayout.setVisibility(View.GONE);
			}
		}
		
		public void SetScheduleCount(int count) {
			if (count > 0) {
				scheduleView.setText(count <= 0 ? "" : String.format("%d", count));
				scheduleView.setVisibility(View.VISIBLE);
				scheduleLayout.setVisibility(View.VISIBLE);
			} else {
				scheduleLayout.setVisibility(View.GONE);
			}
		}
		
		/**
		 * Asks the item to clear its counts, then redraws from the values the item then holds.
		 */
		public void clearCount() {
			itemObject.clearCount();
			
			SetIcons(itemObject.bulletin, itemObject.poll, itemObject.schedule);
		}
		
		@Override
		public TeamworkItem getObject() {
			return itemObject;
		}

		@Override
		public void prepareItemView() {
			mDepthView = (TextView) findViewById(R.id.gd_depth);
			
			rootLayout = (LinearLayout) findViewById(R.id.gd_root);
			itemLayout = (LinearLayout) findViewById(R.id.gd_layout);
			
			mPhotoView = (ImageView) findViewById(R.id.gd_photo);
			mTextView = (TextView) findViewById(R.id.gd_text);
			
			navigateImage = (ImageView) findViewById(R.id.navigate_image);
			
			labelLayout = (LinearLayout) findViewById(R.id.gd_label);
			mSubtitleView = (TextView) findViewById(R.id.gd_subtitle);
			// The subtitle and the three count texts start hidden until SetIcons decides.
			mSubtitleView.setVisibility(View.GONE);
			
			iconsLayout = (LinearLayout) findViewById(R.id.gd_icons);
			
			scheduleLayout = (LinearLayout) findViewById(R.id.schedule_layout);
			scheduleView = (TextView) findViewById(R.id.schedule_count);
			scheduleView.setVisibility(View.GONE);
			scheduleImageView = (ImageView) findViewById(R.id.schedule_image);
			
			pollLayout = (LinearLayout) findViewById(R.id.poll_layout);
			pollView = (TextView) findViewById(R.id.poll_count);
			pollView.setVisibility(View.GONE);
			pollImageView = (ImageView) findViewById(R.id.poll_image);

			bulletinLayout = (LinearLayout) findViewById(R.id.bulletin_layout);
			bulletinView = (TextView) findViewById(R.id.bulletin_count);
			bulletinView.setVisibility(View.GONE);
			bulletinImageView = (ImageView) findViewById(R.id.bulletin_image);
		}

		/**
		 * Redraws only while the item's bReset flag is set, then clears it, so a second call does
		 * nothing until the flag is set again.
		 */
		public void resetCount() {
			if (itemObject.bReset) {
				SetIcons(itemObject.bulletin, itemObject.poll, itemObject.schedule);
				itemObject.bReset = false;
			}
		}
		
		@Override
		public void setObject(CellTemplate object) {
			TeamworkItem item = (TeamworkItem) object;

			itemObject = item;
			
			// The spacer gets GD_DEPTH_PX times depth pixels of width at full height, and depth 0
			// gives it zero width. Its parent must accept LinearLayout parameters.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(GD_DEPTH_PX * item.depth, LinearLayout.LayoutParams.MATCH_PARENT);
			mDepthView.setLayoutParams(params);
			
			// A drawableId of 0 or less hides the photo with INVISIBLE and keeps its space.
			if (item.drawableId <= 0) {
				mPhotoView.setVisibility(View.INVISIBLE);
			} else {
				mPhotoView.setVisibility(View.VISIBLE);
				mPhotoView.setImageResource(item.drawableId);
			}
			
			// A tasker takes over the photo: it gets the view, the image is fetched by index when
			// index is above 0 and by name otherwise, and the photo is made visible even when no
			// bitmap comes back, keeping what the view already held.
			if (item.tasker != null) {
				item.tasker.imageView = mPhotoView;
				NickImageLoader imageLoader = new NickImageLoader(item.tasker, false);
				
				Bitmap bm = null;
				
				if (item.tasker.index > 0) {
					bm = imageLoader.loadNickImage(item.tasker.key, item.tasker.index, item.tasker.url);
				} else {
					bm = imageLoader.loadNickImageByName(item.tasker.key, item.tasker.url);
				}
				
				if (bm != null) mPhotoView.setImageBitmap(bm);
				
				mPhotoView.setVisibility(View.VISIBLE);
			}
			
			WindowManager wm = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int itemWidth = Math.max(display.getWidth(), 250);
			
			mTextView.setText(item.text);
			
			mSubtitleView.setText(item.subtitle);
			// The colour is set on each bind, over the layout's.
			mSubtitleView.setTextColor(Color.rgb(0x46, 0x82, 0xb4));
		
			scheduleImageView.setImageResource(R.drawable.command_schedule);
			pollImageView.setImageResource(R.drawable.command_poll);
			bulletinImageView.setImageResource(R.drawable.command_bulletin);
			navigateImage.setImageResource(item.navigateId);
			
			// Recomputes the badges from the item's counts; this also hides navigateImage.
			SetIcons(item.bulletin,  item.poll, item.schedule);
			
			// Enabled items get a black title, disabled ones gray.
			if (item.enabled){
				setFocusable( !item.enabled); 
				mTextView.setTextColor(Color.BLACK);}
			else {
				setFocusable(item.enabled); 
				mTextView.setTextColor(Color.GRAY);
			}
		}
	}
