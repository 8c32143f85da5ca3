/*
 * Renders a threaded feed comment row and turns taps on it into numbered commands. prepareItemView
 * binds the child views and click handlers once. setObject then fills them from a FeedItem,
 * choosing an inline audio player for audio content or an attachment image otherwise, and indents
 * the row by thread depth. Taps on the photo, image, like, unlike and reply icons and on
 * popup-menu entries go through commandAction, which writes a score and a target serial id into
 * the item's MailMessage tag. It then passes the view and command number to the item's select
 * listener, so setObject must run before any tap.
 */
package net.velrirel.framework.withnote.itemview;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.file.AttachmentImageLoader;
import app.file.CellTemplate;
import app.file.ItemView;
import app.file.NickImageLoader;
import app.file.PlaceholderView;
import app.util.StringUtils;

import net.velrirel.framework.controls.AudioPlayerView;
import net.velrirel.framework.controls.RoundImageView;
import net.velrirel.framework.controls.ShapeLayout;
import net.velrirel.framework.media.DocumentUrlBuilder;
import net.velrirel.framework.sync.MailMessage;
import net.velrirel.framework.sync.ItemBridge;
import net.velrirel.framework.sync.Segment2;
import net.velrirel.framework.withnote.cells.FeedItem;
import net.velrirel.story.recorder.R;

public class FeedItemView extends RelativeLayout implements ItemView {
	
	private FeedItem itemObject;
	
	private RoundImageView mPhotoView;
	private TextView mTextView;
	private ImageView mExpandImage;
	private TextView mDateView;
	private TextView mSubtitleView;
	private TextView mCountView;
		
	private ImageView imageView;
	private ImageView palyImage;
	private TextView mImageWithText;

	private ImageView moreIcon;
	private ShapeLayout likeIcon;
	private ShapeLayout unlikeIcon;
	private ShapeLayout replyIcon;
	
	private LinearLayout rootLayout;	
	private LinearLayout itemLayout;
	private LinearLayout imageLayout;
	private LinearLayout contentLayout;
	
	private PlaceholderView viewTriangle;

	/**
	 * Number of subtitle lines shown while collapsed; it is static, so every row shares it.
	 */
	private static int nViewLines = 5;
	/**
	 * Flips on every SetExpand call; true means the next call collapses the subtitle.
	 */
	private boolean bExpand = false;
	
	/**
	 * Matched against the popup menu item's order, not its id, in popupMenu.
	 */
	private final int COMMENT_UPDATE = 1; 
	private final int COMMENT_DELETE = 2;
	
	public FeedItemView(Context context) {
		this(context,null);
	}

	public FeedItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FeedItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * Shows a positive count as text, and hides the counter for zero or negative values.
	 */
	public void SetCount(int count) {
		if(count > 0 ) {
			mCountView.setText(String.format("%d", count));
			mCountView.setVisibility(View.VISIBLE);
		} else mCountView.setVisibility(View.GONE);
	}
	
	/**
	 * Toggles between a collapsed and a full subtitle. With bExpand true, the text is cut to
	 * nViewLines and the expand icon is shown. With bExpand false, the text gets its full line
	 * count and the collapse icon.
	 */
	public void SetExpand() {
		mExpandImage.setImageResource(bExpand ? R.drawable.expand : R.drawable.collapse);
		mSubtitleView.setLines(bExpand ? nViewLines : mSubtitleView.getLineCount());
		bExpand = !bExpand;
	}
	
	/**
	 * Stores 0 for read and 1 for unread in the item's count, which setObject later passes to
	 * SetCount. The counter view itself is not refreshed here.
	 */
	public void SetRead(boolean bRead) {
		itemObject.count = bRead ? 0 : 1;
	}

	@Override
	public FeedItem getObject() {
		return itemObject;
	}
	
	public void displayScore(int nTotalScore, int nScorePaticiant, int nScore) {
		// a like counts 2 points and an unlike 1 point toward the total score
		int nUnlikes = nScorePaticiant * 2 - nTotalScore;
		// Example: 3 participants and a total of 5 give 6 - 5 = 1 unlike and 3 - 1 = 2 likes,
		// matching 2*2 + 1 = 5.
		int nLikes = nScorePaticiant - nUnlikes;
		// nScore is the current user's own vote: 2 highlights like, 1 highlights unlike, and any
		// other value highlights neither. Zero counts are shown as empty text rather than 0.
		if(nScore == 2) {
			likeIcon.setImageResource(R.drawable.icon_blue_like);
			unlikeIcon.setImageResource(R.drawable.icon_normal_unlike);
		} else if(nScore == 1) {
			likeIcon.setImageResource(R.drawable.icon_normal_like);
			unlikeIcon.setImageResource(R.drawable.icon_blue_unlike);
		} else {
			likeIcon.setImageResource(R.drawable.icon_normal_like);
			unlikeIcon.setImageResource(R.drawable.icon_normal_unlike);
		}
		
		likeIcon.SetText( nLikes > 0 ? String.format("%d", nLikes) : "" );
		unlikeIcon.SetText( nUnlikes > 0 ? String.format("%d", nUnlikes) : "" );
	}
	
	public void displayReplyCount(int nReplyCount) {
		String strCount;
		// With zero replies the label is empty, but the icon still becomes visible.
		if(nReplyCount > 0)
			strCount = String.format("%d", nReplyCount);
		else strCount = "";
		replyIcon.SetText(strCount);
		replyIcon.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Each listener maps a tap to a command number handled in commandAction: photo 2, image 9,
	 * like 3, unlike 4, reply 6. The expand icon toggles the subtitle locally, and the more icon
	 * opens the popup menu. Must run before setObject.
	 */
	public void prepareItemView() {
		
		rootLayout = (LinearLayout)findViewById(R.id.gd_root);
		itemLayout = (LinearLayout)findViewById(R.id.gd_layout);
		
		mPhotoView = (RoundImageView)findViewById(R.id.gd_photo);
		mPhotoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				commandAction(COMMENT_DELETE);
			}
		});
		
		mTextView = (TextView)findViewById(R.id.gd_text);
		
		mDateView = (TextView)findViewById(R.id.gd_date);
		mSubtitleView = (TextView)findViewById(R.id.gd_subtitle);
		mCountView = (TextView)findViewById(R.id.gd_count);
		
		imageLayout = (LinearLayout)findViewById(R.id.gd_attachments);
		imageView = (ImageView)findViewById(R.id.gd_image);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				commandAction(9);
			}
		});
		
		mImageWithText = (TextView)findViewById(R.id.image_view_text);
		palyImage = (ImageView)findViewById(R.id.play_image);
		
		contentLayout = (LinearLayout)findViewById(R.id.gd_content_layout);
		
		mExpandImage = (ImageView)findViewById(R.id.gd_expand);
		mExpandImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SetExpand();
			}
		});
		
		likeIcon = (ShapeLayout)findViewById(R.id.like_icon);
		likeIcon.setImageResource(R.drawable.icon_normal_like);
		likeIcon.setPadding(0, 0, 0, 0);
		likeIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				commandAction(3);
			}
		});
		
		unlikeIcon = (ShapeLayout)findViewById(R.id.unlike_icon);
		unlikeIcon.setImageResource(R.drawable.icon_normal_unlike);
		unlikeIcon.setPadding(0, 0, 0, 0);
		unlikeIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				commandAction(4);
			}
		});

		replyIcon = (ShapeLayout)findViewById(R.id.comment_icon);
		replyIcon.setImageResource(R.drawable.command_feed_gray);
		replyIcon.setPadding(0, 0, 0, 0);
		replyIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				commandAction(6);
			}
		});
	
		moreIcon = (ImageView)findViewById(R.id.more_icon);
		moreIcon.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				moreAction();
			}
		});
	}
	
	private void setAudioItem(FeedItem item) {
		// If the loader returns no bitmap, the photo keeps its previous image. If there is no
		// tasker, the photo falls back to the default user drawable.
		if (item.tasker != null) {
			item.tasker.imageView = mPhotoView;
			NickImageLoader nickLoader = new NickImageLoader (item.tasker, false);
			Bitmap bitmap = nickLoader.loadByUrl(item.tasker.key);
			if(bitmap != null)
				mPhotoView.setImageBitmap(bitmap);
		}
		else {
			Log.d(".........", String.format("IMAGE BULL %d", 0));
			mPhotoView.setImageResource(R.drawable.user);
		}

		mPhotoView.setVisibility(View.VISIBLE);
		
		AudioPlayerView audioPlayer;
		// Requires item.syncTasker, whose fileUrl feeds the player. Any earlier player in
		// contentLayout is removed first, so a reused row never holds two players.
		if(contentLayout.getChildCount() == 0)
			audioPlayer = new AudioPlayerView(getContext());
		else {
			contentLayout.removeAllViews();
			audioPlayer = new AudioPlayerView(getContext());
		}
		audioPlayer.initPlay(item.filename, item.syncTasker.fileUrl);
		contentLayout.addView(audioPlayer);
		
		if(!StringUtils.isEmpty(item.subtitle)) {
			mSubtitleView.setVisibility(View.VISIBLE);
			mSubtitleView.setText(item.subtitle);
		} else mSubtitleView.setVisibility(View.GONE);
	}
	
	private void setBubbleImageItem(FeedItem item) {
		if (item.tasker != null) {
			item.tasker.imageView = mPhotoView;
			NickImageLoader nickLoader = new NickImageLoader (item.tasker, false);
			Bitmap bitmap;
			if(item.tasker.index > 0)
				bitmap = nickLoader.loadNickImage(item.tasker.key, item.tasker.index, item.tasker.url);
			else bitmap = nickLoader.loadNickImageByName(item.tasker.key, item.tasker.url);
			
			if(bitmap != null)
				mPhotoView.setImageBitmap(bitmap);
		}
		else {
			Log.d(".........", String.format("...IMAGE BULL %d", 0));
			mPhotoView.setImageResource(R.drawable.user);
		}
		
		mPhotoView.setVisibility(View.VISIBLE);

		Log.d("............", String.format("..THUMBNAIL IMAGE.. %s %s ...", item.imageExist ? "true" : "false", item.filename));

		WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

		Math.max(wm.getDefaultDisplay().getWidth(), 250);

    	// Only items with an attachment show the image area. Other items hide it with GONE and
    	// show the subtitle text instead.
    	if(item.imageExist) {				
    		item.syncTasker.targetView = imageView;
			if(!StringUtils.isEmpty(item.subtitle)) {
				mSubtitleView.setVisibility(View.VISIBLE);
				mSubtitleView.setText(item.subtitle);
			} else mSubtitleView.setVisibility(View.GONE);
			
			Log.d("............", String.format("..THUMBNAIL.. %s %s", item.filename, item.syncTasker.cacheKey));
			
			AttachmentImageLoader loader = new AttachmentImageLoader (getContext(), imageView);
			loader.setItemBridge(item.syncTasker.selectListener);

			Bitmap bitmap;

			// A positive iconId means a resource icon is used in place of a thumbnail. For the
			// default file icon, the label under it shows the name from getExtendFilename; for
			// other icons the label is empty and invisible. Audio content also gets the inline
			// player here.
			if(item.syncTasker.iconId > 0) {
				bitmap = loader.decodeResource(item.syncTasker.iconId);
				Log.d("............", String.format("..THUMBNAIL.. %s -> %d %d (%d)", bitmap == null ? "NULL" : "NOT NULL", item.drawableId, item.syncTasker.iconId, ItemBridge.DEFAULT_FILE_ATTACHMENT));

				if(item.contentType == ItemBridge.VIDEO) {
					String strName = "";
					mImageWithText.setText(strName);
				} else if(item.contentType == ItemBridge.AUDIO) {
					setAudioItem(item);
					imageLayout.setVisibility(View.GONE);
					contentLayout.setVisibility(View.VISIBLE);
				} else {
					String strName = item.syncTasker.iconId == ItemBridge.DEFAULT_FILE_ATTACHMENT ? DocumentUrlBuilder.getExtendFilename(item.filename) : "";
					mImageWithText.setText(strName);
				}
				mImageWithText.setVisibility(item.syncTasker.iconId == ItemBridge.DEFAULT_FILE_ATTACHMENT ? View.VISIBLE : View.INVISIBLE);
			} else {
				// With no icon, the thumbnail is fetched by URL, filename and cache key, and no
				// label is shown.
				bitmap = loader.getThumbnail(item.syncTasker.fileUrl, item.filename, item.syncTasker.cacheKey);
				mImageWithText.setText("");
				mImageWithText.setVisibility(View.INVISIBLE);
			}
			
			Log.d("............", String.format("..FILENAME URL.. (%d) %s", item.syncTasker.iconId, item.syncTasker.fileUrl));
			Log.d("............", String.format("..FILENAME URL.. %s %s", item.filename, item.syncTasker.cacheKey));
			
	    	// A missing bitmap hides the image area with INVISIBLE, which keeps its space in the
	    	// row, unlike GONE.
	    	if(bitmap != null) {
	    		imageView.setImageBitmap(bitmap);
	    		imageLayout.setVisibility(View.VISIBLE);
			} else imageLayout.setVisibility(View.INVISIBLE);
    	} else {
    		imageLayout.setVisibility(View.GONE);
    		mSubtitleView.setVisibility(View.VISIBLE);
    		mSubtitleView.setText(item.subtitle);
    	}
	}
	
	public void setObject(CellTemplate objData) {
		FeedItem item = (FeedItem) objData;
		// Stored first, so the click handlers and the helpers below see the current item.
		itemObject = item;
		
		// The photo loader reports through item.itemBridge. The helpers called below load the
		// photo again from the same tasker.
		if (item.tasker != null) {
			Log.d("............", String.format("..NICKIMAGE ITEM.. %s (%d)", item.tasker.key, item.tasker.index));
			item.tasker.imageView = mPhotoView;

			NickImageLoader nickLoader = new NickImageLoader (item.tasker, false);
			nickLoader.setListener(item.itemBridge);
			Bitmap bitmap;
			if(item.tasker.index > 0)
				bitmap = nickLoader.loadNickImage(item.tasker.key, item.tasker.index, item.tasker.url);
			else bitmap = nickLoader.loadNickImageByName(item.tasker.key, item.tasker.url);
			
			if(bitmap != null)
				mPhotoView.setImageBitmap(bitmap);
			
			mPhotoView.setVisibility(View.VISIBLE);
		}

		Log.d("............", String.format("..NICKIMAGE ITEM.. %d (%d)", item.contentType, ItemBridge.AUDIO));

		if(item.contentType == ItemBridge.AUDIO) {
			setAudioItem(item);
			imageLayout.setVisibility(View.GONE);
			contentLayout.setVisibility(View.VISIBLE);
		}
		else {
			setBubbleImageItem(item);
			contentLayout.setVisibility(View.GONE);
		}
			
		mTextView.setText(item.text);
		
		mDateView.setText(item.date);
		
		// Set after the helpers, so this step decides the subtitle's final visibility whatever the
		// helpers chose.
		if(!StringUtils.isEmpty(item.subtitle)) {
			mSubtitleView.setText(item.subtitle);
			mSubtitleView.setVisibility(View.VISIBLE);
		} else mSubtitleView.setVisibility(View.GONE);
		
		SetCount(item.count);
		
		// Indents by thread depth: 10 pixels per level plus 5, capped at 55 from depth 5 on. For
		// example, position 2 gives 25, position 8 gives 55, and zero or a negative position gives
		// 5.
		if(item.position > 0) {
			if(item.position > 5)
				rootLayout.setPadding(55, 5, 5, 5);
			else rootLayout.setPadding(10 * item.position + 5, 5, 5, 5);
		} else rootLayout.setPadding(5, 5, 5, 5);
		
		// getLineCount returns 0 until the text has been laid out, and in that case the expand
		// icon is hidden. Otherwise bExpand is primed so that SetExpand collapses text longer than
		// nViewLines and shows shorter text in full.
		int nLines = mSubtitleView.getLineCount();
		if(nLines > 0) {
			bExpand = (nLines > nViewLines) ? true : false;
			mExpandImage.setVisibility(bExpand ? View.VISIBLE : View.GONE);
			SetExpand();
		} else mExpandImage.setVisibility(View.GONE);
		
		// Only the item's owner sees the more menu; INVISIBLE keeps the icon's space in the
		// layout.
		moreIcon.setVisibility(item.bOwner ? View.VISIBLE : View.INVISIBLE);
		displayScore(item.nTotalScore, item.nScorePaticiant, item.nScore);
		
		// Replies, which have a positive nParentId, hide the reply icon; top-level items show
		// their reply count.
		if(item.nParentId > 0)
			replyIcon.setVisibility(View.INVISIBLE);
		else displayReplyCount(item.nReplyCount);
	}
	
	/**
	 * Does nothing when the item has no select listener. The sender's nSerialID is reset to 0 on
	 * every call, so a value from an earlier command does not carry over. Command 5 sets it to the
	 * parent id, and command 6 sets it to the message's server id, which must parse as a long.
	 */
	private void commandAction(int command) {
		if(itemObject.syncTasker.selectListener != null) {
			int nScore = 0;

			MailMessage syncItem = (MailMessage) itemObject.getTag();
			Segment2 from = syncItem.From;

			from.nSerialID = 0;
			
			// Like and unlike act as toggles. If the icon is already highlighted, the score sent
			// is 0; otherwise it is 2 for like or 1 for unlike, matching the weights in
			// displayScore. All other commands send 0.
			if(command == 3) {
				nScore =  likeIcon.getImageResource() != R.drawable.icon_blue_like ? 2 : 0;
			} else if(command == 4) {
				nScore =  unlikeIcon.getImageResource() != R.drawable.icon_blue_unlike ? 1 : 0;
			} else if(command == 5) {
				from.nSerialID = itemObject.nParentId;
			} else if(command == 6) {
				from.nSerialID = Long.parseLong(syncItem.m_key.serverId);
			}

			Log.d("**************", String.format("ATTACHMENT FEEDITEM (%d) -> %s", syncItem.nSerialID, itemObject.tasker != null ? itemObject.tasker.url : null));
			syncItem.nScore = nScore;
			
			itemObject.syncTasker.selectListener.selectView(FeedItemView.this, command);
		}
	}
	
	private void moreAction() {
		popupMenu(moreIcon);
	}
	
    private void popupMenu(View vwView) {
        PopupMenu popup = new PopupMenu(getContext(), vwView);

        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_comment_action, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                // The order COMMENT_DELETE sends command 7 and COMMENT_UPDATE sends command 8.
                // Other entries are ignored but still reported as handled.
                switch(item.getOrder()) {
                case COMMENT_DELETE:
                	commandAction(7);
                	break;
                case COMMENT_UPDATE:
                	commandAction(8);
                	break;
                default: return true;
                }
                return true;
            }
        }); 
        popup.show();
    }
}
