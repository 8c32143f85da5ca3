package net.velrirel.framework.controls;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.velrirel.main.PushConstants;
import net.velrirel.story.recorder.R;

/**
 * 메시지 혹은 미디어 View를 보여주는 팝업 클래스
 *
 */
public class MessagePopup extends BasePopup {
	/**
	 * Shows either a short text message that closes itself or a media view that the user closes
	 * with the cancel icon.
	 */
	private LinearLayout contentLayout;
	private ImageView arrowImage;
	private ImageView cancelImage;
    private ViewGroup mTrack;
    private Handler callbackHandler;
    private Thread threadTimer;
    private String uid;
    private String pathname;
    
    /**
     * Sent as Message.what when cancelView() removes content. EMPTY and SEND share the value 1.
     */
    public final static int CLOSE = 0;
    public final static int EMPTY = 1;
    
    public final static int SEND = 1;

	/**
	 * Created with the constructing thread's Looper, so the popup must be built on a Looper
	 * thread. clear() then runs on that thread rather than on the timer thread.
	 */
	final Handler drawHandler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d("............", String.format("DISMISS %d", EMPTY));
			
			clear();
		}
	};

    private long waitDuration = 0;
    
    /**
     * MessagePopup 생성자.
     * 
     * @param context MessagePopup 팝업으로 보여지는 Activity
     */
	public MessagePopup(Context context) {
        this(context, VERTICAL);
    }
    
    /**
     * MessagePopup 생성자.
     * 
     * @param context MessagePopup 팝업으로 보여지는 Activity
     * @param orientation 화면 보여줄 방향
     */
	public MessagePopup(Context context, int orientation) {
        this(context, orientation, null);
    }

    /**
     * 미디어 플레이하는 View Layout을 구현.
     * 
     * @param context MessagePopup 팝업으로 보여지는 Activity
     * @param orientation 화면 보여줄 방향
     * @param filename 음성/사진/동영상 안의 파일
     */
	public MessagePopup(Context context, int orientation, String filename) {
		super(context, orientation, filename);

        init();
	}

    /**
     * 미디어 플레이하는 View Layout을 구현.
     * 
     * @param context MessagePopup 팝업으로 보여지는 Activity
     * @param orientation 화면 보여줄 방향
     * @param filename 음성/사진/동영상 안의 파일
     * @param pathname 환경값에 맞는 이름 정보
     */
	public MessagePopup(Context context, int orientation, String filename, String pathname) {
		super(context, orientation, filename);

		this.pathname = pathname;
		
        init();
	}

    /**
     * 
     * 
     * @param command Command Position 
     * @param arg1 첫번째 값
     * @param arg2 두번째 값
     */
    private void CallbackCommand(int command, int arg1, int arg2) {
        if(callbackHandler == null)
            return;

        Message msg = callbackHandler.obtainMessage();
        msg.what = command;
        msg.arg1 = arg1;
        msg.arg2 = arg2;

        callbackHandler.sendMessage(msg);
    }

	/**
	 * @return Pathfile
	 */
	public String GetPathname() {
		return pathname;
	}

	/**
	 * Thread Timer를 시작한다. 대기 후 팝업을 닫는다.
	 * 
	 * @param period 대기할 시간
	 */
	public void ThreadTimer(long period) {
		// Each call starts a new thread, and earlier timers are not stopped, so each one later
		// calls clear(). An interrupt or a period of 0 or less still closes the popup. The thread
		// reads this field when it runs, so a second call made before then changes the delay of
		// the first.
		waitDuration = period;

		threadTimer = new Thread(new Runnable() {
			public void run() {
				try {
					if(waitDuration > 0)
						Thread.sleep(waitDuration);
				}
				catch (InterruptedException e) {
					Log.d("............", String.format("THREAD TEMINATE %s", e.getMessage()));
				}

				Message msg = drawHandler.obtainMessage();
				msg.obj = null;
				msg.what = PushConstants.DEFAULT;
				drawHandler.sendMessage(msg);
			}
		});
		
		threadTimer.start();

	}
	
	/**
	 * MESSAGE TEXTVIEW를 만들어 추가 
	 * 
	 * @param message 메세지 텍스트
	 */
	public void addMessage(String message) {
		// Replaces any content and hides the cancel icon. The popup fades in from 0.2 to full
		// opacity over 500 ms and closes itself after 2000 ms.
		contentLayout.removeAllViews();
		
		TextView textView = new TextView(getContext());
		
		textView.setText(message);

		contentLayout.addView(textView);
		
		cancelImage.setVisibility(View.INVISIBLE);
		
        AlphaAnimation anim = new AlphaAnimation(0.2f, 1.0f);
        anim.setDuration(500);
        anim.setStartOffset(0);
        anim.setFillAfter(true);

        mRootView.startAnimation(anim);
        
        ThreadTimer(2000);
	}

	/**
	 * 미디어 뷰 안의 View와 처리 
	 */
	public void addView(View view) {
		contentLayout.removeAllViews();
		contentLayout.addView(view);
		
		// Media content can be closed by the user, so the cancel icon is shown.
		cancelImage.setVisibility(View.VISIBLE);
	}

	/**
	 * 현재 연결된 Handler로 동작 
	 */
	public void cancelView() {
		// Only the first child is checked for audio, and playback is stopped before the view is
		// removed. CLOSE is sent only when there was content, but the popup is always dismissed.
		if(contentLayout.getChildCount() > 0) {
			View childView = contentLayout.getChildAt(0);
			if(childView instanceof AudioPlayerView) {
				AudioPlayerView playView = (AudioPlayerView)childView;
				playView.stopPlaying();
			}

			contentLayout.removeAllViews();

			CallbackCommand(CLOSE, 0, 0);
		}
		
		filename = null;

        dismiss();
	}

	/**
	 * 미디어 뷰 안의 Layout 비우기
	 */
	public void clear() {
		// Unlike cancelView(), this sends no callback.
		filename = null;

		if(contentLayout.getChildCount() > 0)
			contentLayout.removeAllViews();

        dismiss();
	}

	/**
	 * @return Context
	 */
	public Context getContext() {
	    return mContext;
	}
	
	/**
	 * @return UID
	 */
	public String getUID() {
		return uid;
	}
	
	/**
	 * 화면에 보여지는 PopupWindow View안의 Layout 설정
	 */
	protected void init() {
		LayoutInflater inflater =
            (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);	
		View root = inflater.inflate(R.layout.with_popup_layout, null, true);
		
		contentLayout = (LinearLayout)root.findViewById(R.id.content_layout);
		
		cancelImage = (ImageView)root.findViewById(R.id.cancel_icon);
		cancelImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelView();	
			}
		});
		
		arrowImage = (ImageView)root.findViewById(R.id.arrow_down);
		arrowImage.setVisibility(View.INVISIBLE);
       
		setContentView(root);
	}
	
	/**
	 * Puts the popup's right edge on the screen's right edge and its bottom offsetHeight above the
	 * screen bottom. Example: screen height 1280, offsetHeight 100, popup 300 gives y = 880. The
	 * sizes read as 0 before any measure. update() is forced.
	 */
	public void refreshShow(View anchor, int offsetHeight) {
		int rootH = mRootView.getMeasuredHeight();
		int rootW = mRootView.getMeasuredWidth();
        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        int screenHeight = mWindowManager.getDefaultDisplay().getHeight();
        int yPos = screenHeight - (offsetHeight + mRootView.getMeasuredHeight());
        
        mWindow.update(screenWidth-rootW, yPos, mWindow.getWidth(), mWindow.getHeight(), true);
	}
	
	/**
	 * Set Callback Handler 
	 * 
	 * @param handler Handler
	 */
	public void setCallbackHandler(Handler handler) {
		this.callbackHandler = handler;
	}
	
	public void setUID(String uid) {
		this.uid = uid;
	}

    /**
     * 화살표를 표시하고 팝업 위치를 갱신하는 함수
     * 
     * @param anchor 기준 View
     * @param offsetHeight 현재 팝업윈도우가 보여질 Bottom와의 거리
     */
    public void showArrow(View anchor, int offsetHeight) {
        int screenWidth = mWindowManager.getDefaultDisplay().getWidth();
        int screenHeight = mWindowManager.getDefaultDisplay().getHeight();

        //PopupWindow의 측정 View
        int rootW = mRootView.getMeasuredWidth();
        int rootH = mRootView.getMeasuredHeight();
        
        //Arrow Image 표시
        arrowImage.setVisibility(View.VISIBLE);

        // The same placement as refreshShow(), applied after the arrow is shown.
        int yPos = screenHeight - (offsetHeight + mRootView.getMeasuredHeight());
        mWindow.update(screenWidth-rootW, yPos, mWindow.getWidth(), mWindow.getHeight(), true);
    }
}
