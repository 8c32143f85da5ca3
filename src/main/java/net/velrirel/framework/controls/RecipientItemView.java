/*
 * A recipient chip: a text view shows a Recipient's display name or email, and the Recipient
 * itself is kept as that view's tag. Clicks and the delete key are reported to a
 * ViewSelectListener set by setBridge, with 0 for a click and -1 for delete; setSelected swaps
 * background and text colour.
 */
package net.velrirel.framework.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.mail.activesync.Recipient;
import app.util.StringUtils;
import net.velrirel.story.recorder.R;

/**
 * 수신자 정보 Item 보여주는 클래스
 *
 */
public class RecipientItemView extends LinearLayout {
	//서브 View Instance
	private TextView linkView;
    
    /**
     * May be null; each event checks it before calling.
     */
    private ViewSelectListener itemBridge;

    /**
     * RecipientItemView 생성자
     * 
     * @param context Context
     */
	public RecipientItemView(Context context) {
        this(context, null);
    }

	/**
	 * RecipientItemView 생성자
	 * 
	 * @param context Context
	 * @param attrs 속성
	 */
	public RecipientItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

	public boolean Compare(Recipient recipient) {
		// A missing recipient or empty address counts as a match, so Compare(null) returns true.
		if(recipient == null || StringUtils.isEmpty(recipient.emailAddress))
			return true;

		Recipient tag = (Recipient)linkView.getTag();
		// Likewise a chip with no tag, such as one filled only by setTitle, matches any recipient.
		if(tag == null || StringUtils.isEmpty(tag.emailAddress))
			return true;
		
		// Otherwise addresses must match exactly, case included: "a@x" against "A@x" gives false.
		return (tag.emailAddress.compareTo(recipient.emailAddress) != 0) ? false : true;
	}
	
	public Recipient getRecipient() {
		// The tag is set only by setRecipient; before that this returns null.
		return (Recipient)linkView.getTag();
	}

	/**
	 * @return 현재 RecipientItemView의 이름
	 */
	public String getText() {
		return linkView.getText().toString();
	}

	/**
	 * @return 현재 RecipientItemView의 너비
	 */
	public int getTextWidth() {
		// Pixel width of the text drawn with the view's paint, without padding or background.
		return (int)linkView.getPaint().measureText(linkView.getText().toString());
	}

	/**
	 * @return RecipientItemView Instance
	 */
	public View getView() {
		return linkView;
	}

	/**
	 * Layout을 Inflate하고 클릭, 터치, 키 이벤트를 설정한다.
	 */
    void init() {
        LayoutInflater inflater =
            (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.with_recipient_item_layout, this, true);

        linkView = (TextView)findViewById(R.id.textview);
        setClickable(true);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
           		if(itemBridge != null) 
           			itemBridge.selectView(linkView, 0);

				InputMethodManager imm =
                    ((InputMethodManager)getContext().getSystemService(android.app.Activity.INPUT_METHOD_SERVICE));

                // The keyboard is requested implicitly, so the system may decline to show it.
                imm.showSoftInput(linkView, InputMethodManager.SHOW_IMPLICIT);
           }
        });
        linkView.setOnTouchListener(new OnTouchListener() {  
            @Override
            public boolean onTouch(View v, MotionEvent event){
            	// Focus is enabled and taken on touch so the text view can receive keys such as
            	// delete; returning false lets the click still happen.
            	linkView.setFocusableInTouchMode(true); 
            	linkView.requestFocus();
            	return false;
            }
        });
        linkView.setOnKeyListener(new View.OnKeyListener() {  
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {  
                // Only the key-down of DEL is reported, so one press calls the listener once.
                if(event.getAction() == KeyEvent.ACTION_DOWN) {
                	if(keyCode == KeyEvent.KEYCODE_DEL) {                		
                		if(itemBridge != null) {
                			itemBridge.selectView(linkView, -1);
                        }
                	}
                }
                // Returning false leaves every key, DEL included, to default handling.
                return false;
            }  
        });
	}

	/**
     * 자식 Item 그리는 함수.
     * 
     * @param canvas Graphic Canvas
     */
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	public void setBridge(ViewSelectListener bridge) {
		this.itemBridge = bridge;
	}	

	/**
	 * Recipient 정보로 View 설정
	 * 
	 * @param recipient Recipient 정보
	 */
	public void setRecipient(Recipient recipient) {
		// A non-empty display name wins, else the email address is shown; recipient must not be
		// null.
		String title = StringUtils.isEmpty(recipient.displayName) ? recipient.emailAddress : recipient.displayName;
		
		linkView.setText(title);
		linkView.setTag(recipient);
	}

	/**
	 * 선택 상태에 따라 배경과 글자색을 설정
	 */
	public void setSelected(boolean bSelected) {
		if(bSelected) {
			linkView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shapeselect));
			linkView.setTextColor(Color.WHITE);
		} 
		else {
			linkView.setBackgroundDrawable(getResources().getDrawable(R.drawable.shapetextview));
			linkView.setTextColor(Color.BLACK);
		}
	}
	
	public void setTitle(String name) {
		linkView.setText(name);
	}
}
