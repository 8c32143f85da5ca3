/*
 * Inflates a comment editor bar with a text field, send and attach buttons, a record row and an
 * attach panel that hosts a FileNavigatorControl, and keeps the soft keyboard and the attach panel
 * from showing at the same time. Keyboard visibility is inferred in two places: a global layout
 * listener compares the root view with the visible window frame, and onMeasure compares the
 * offered height with the view's current bottom. The desired panel state (m_bShowPanel), a
 * one-shot refresh flag and a deferred-toggle flag are shared by AttachPanel, resetVitualPanel and
 * onMeasure, which applies the desired state. Each measure pass reports the editor's height,
 * either the panel height or the bar height, to the ItemCallback bridge through selectView.
 */
package net.velrirel.framework.controls;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.file.ItemCallback;
import app.util.StringUtils;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import net.velrirel.framework.sync.Segment2;
import net.velrirel.framework.withnote.framework.CommentListView;
import net.velrirel.main.GlobalVelrirel;
import net.velrirel.story.recorder.R;

public class CommentSimpleEditorControl extends LinearLayout {
    private CommentEditText mEditText;
    private AudioRecordProgress recordView;
    private TextView recordingView;
    private ImageButton sendButton;
    private ImageButton attachButton;
    private LinearLayout editorPanel, attachPanel, recordPanel;
    private CommentListView commentListView;
    private ScrollView scrollView;
    private String szTemporary;

    private FileNavigatorControl fileNavigator;
    /**
     * Only stored here, set by setBridge; the same value is forwarded to the navigator there.
     */
    private  int navigateType = 1;
    /**
     * Desired attach panel state; onMeasure and resetVitualPanel apply it to attachPanel when it
     * differs from the real visibility.
     */
    private boolean m_bShowPanel = false;
    /**
     * Set by AttachPanel so the next onMeasure re-applies m_bShowPanel; cleared at the end of
     * every onMeasure.
     */
    private boolean m_bRefresh = false;

    private ContentCommitListener commitCallback;
    private boolean isKeyboardShown = false;
    /**
     * When true the send button stays active even if the text is blank.
     */
    private boolean bAttached = false;
    /**
     * Receives height reports via selectView(null, height); when set, committed keyboard content
     * is returned to the hosting Activity.
     */
    private ItemCallback itemBridge;
    /**
     * Starts at 230dp in init and is later raised by onMeasure; reported while the panel is
     * visible.
     */
    private int maxHeight = 0;
    private int minHeight = 0;
    private int panelWidth = 0;
    private final int panelDip = 230;
    public boolean IsKeyboardShow() { return isKeyboardShown; }

    public CommentSimpleEditorControl(Context context) {
        this(context, null);
    }


    public CommentSimpleEditorControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * True while AttachPanel has hidden the keyboard and is waiting for resetVitualPanel; during
     * that window onMeasure does not touch the panel's visibility.
     */
    private boolean m_bVirtualPanel = false;
    /**
     * INVISIBLE counts as not shown, so a panel set INVISIBLE by ShowAttachment still reads as
     * hidden here.
     */
    public boolean IsShowPanel() { return attachPanel.getVisibility() == View.VISIBLE; }

    /**
     * Toggles the attach panel: a visible panel is hidden at once; a hidden panel is shown
     * directly if no keyboard is up, otherwise the keyboard is hidden first and the panel is shown
     * 100 ms later by resetVitualPanel.
     */
    private void AttachPanel() {
        boolean bShowPanel = IsShowPanel();
        Log.d(".............", String.format("KEYBOARD ATTACH %s %s -> %d %d", bShowPanel ? "true" : "false", isKeyboardShown ? "true" : "false", minHeight, maxHeight));
        if (bShowPanel) {
            m_bShowPanel = false;
            attachPanel.setVisibility(View.GONE);
            Log.d(".............", String.format("ATTACH %s -> %d %d", "false", minHeight, maxHeight));
        }
        else {
            if (isKeyboardShown) {
                // 키보드 상태인 경우
                m_bShowPanel = !bShowPanel;
                m_bVirtualPanel = true;
                hideKeyboard();
                IsVitualPanel();
                Log.d(".............", String.format("KEYBOARD ATTACH %s -> %d %d", bShowPanel ? "false" : "true", minHeight, maxHeight));
            } else {
                m_bShowPanel = true;
                attachPanel.setVisibility(View.VISIBLE);
                Log.d(".............", String.format("ATTACH %s -> %d %d", "true", minHeight, maxHeight));
            }
        }
        // Forces the next onMeasure to re-apply m_bShowPanel even if it already matches the
        // visibility.
        m_bRefresh = true;

    }

    /**
     * Unwraps ContextWrapper layers until an Activity is found; returns null when the chain ends
     * without one, e.g. for an application context.
     */
    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        return null;
    }

    /**
     * Display width minus 64dp; at density 2.0 the margin is 128 px, so a 1080 px wide display
     * gives 952.
     */
    private int getContentWidth()
    {
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // Horizontal margin of 64dp
        int mMargin = (int)TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        64,
        this.getResources().getDisplayMetrics());
        return display.getWidth() - mMargin;
    }

    /**
     * Returns false only when the read permission was granted but requesting it threw; otherwise
     * returns true, and when a bridge is set the content URI is passed back to the Activity as
     * RESULT_OK and the Activity finishes.
     */
    private boolean onCommitContentInternal(InputContentInfoCompat inputContentInfo, int flags) {
        // flag 1: read permission on the content URI was granted
        if ((flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                inputContentInfo.requestPermission();
            } catch (Exception e) {
                Log.e(".................", "InputContentInfoCompat#requestPermission() failed.", e);
                return false;
            }
        }

        Uri contentUri = inputContentInfo.getContentUri();
        if (itemBridge != null) {
            Intent intent = new Intent();
            intent.setData(contentUri);
            Activity activity = getActivity();
            activity.setResult(Activity.RESULT_OK, intent);
            activity.finish();
        }
        return true;
    }
    private void refreshPanel() {
        invalidate();
    }

    /**
     * Keeps maxHeight equal to the panel's layout height so height reports match the panel.
     */
    private void setHeightLayoutPanel(int nHeight) {
        maxHeight = nHeight;
        attachPanel.getLayoutParams().height = nHeight;
        Log.d(".................", String.format("KEYBOARD HEIGHT PANEL -> %d %d", nHeight, maxHeight));
    }

    private boolean bSkipChange = false;
    public CommentListView getCommentListView() { return commentListView; }
    /**
     * bSkipChange suppresses textChanged while setRecipient edits the text, so neither the send
     * icon nor the comment-list removal check runs for that edit; the attach panel is then
     * requested shown.
     */
    public void addRecipient(Segment2 participant) {
        bSkipChange = true;
        Log.d("..........", String.format("SELECT VIEW %s %s", participant.szName, participant.szNick));
        mEditText.setRecipient(participant);
        mEditText.requestFocus();
        bSkipChange = false;
        ShowAttachment();
        Log.d(".....", String.format("EDIT : %s", mEditText.getText()));
    }

    public boolean IsAttachment() { return bAttached; }
    public void setAttachment(boolean b) {
        bAttached = b;
        Log.d(".............", String.format("setAttachment...... %s -> %s", b ? "true" : "false", getText()));
    }

    /**
     * Keyboard height while the keyboard is flagged, otherwise the panel or bar height depending
     * on panel visibility.
     */
    public int getCurrentHeight() {
        if (isKeyboardShown) {
            return keyboardHeight;
        } else {
            if (IsShowPanel()) return maxHeight;
            else               return minHeight;
        }
    }
    /**
     * Comment list is dropped when the cursor sits at position 0 and the text field reports no
     * start tag.
     */
    private void textChanged(String szValue) {
        if (bAttached) sendButton.setImageResource(R.drawable.send_activated);
        else {
            sendButton.setImageResource(StringUtils.isBlank(szValue) ? R.drawable.send_deactivated : R.drawable.send_activated);
        }
        if (commentListView != null) {
            int nStart = mEditText.getSelectionStart();
            if (nStart == 0 && !mEditText.IsStartTag()) removeCommentListView();
            }
    }

    /**
     * The list and its ScrollView are created and added as a navigator page once; later calls just
     * move to that page, and every call resets options and expands the given command.
     */
    public void addCommentListView(String szCommand, long sendId, ItemCallback itemCallback) {
        Log.d("........", String.format("0addCommentListView COMMAND EXPAND %s -> %d", szCommand, sendId));
        if (commentListView == null) {
            commentListView = new CommentListView(getContext());
            scrollView = new ScrollView(getContext());
            scrollView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            scrollView.addView(commentListView);
            fileNavigator.addPage(scrollView, true);
            Log.d("........", String.format("1addCommentListView COMMAND EXPAND %s -> %d", szCommand, sendId));
            }
        else fileNavigator.movePage(scrollView);
        Log.d("........", String.format("2addCommentListView COMMAND EXPAND %s -> %d", szCommand, sendId));
        commentListView.setOptions(0, itemCallback);
        commentListView.CommentExpand(szCommand, sendId, GlobalVelrirel.commentOption, 0);
    }

    /**
     * No-op when no list exists; otherwise removes its page and returns the navigator to page 0.
     */
    public void removeCommentListView() {
        if (commentListView != null) {
            fileNavigator.removePage(scrollView);
            scrollView = null;
            commentListView = null;
            fileNavigator.setMovePage(0);
            }
    }

    /**
     * bAttached is cleared before setText so the watcher, seeing blank text, switches the send
     * icon to deactivated.
     */
    public void clear() {
        bAttached = false;
        mEditText.setText("");
    }

    public EditText getEditText() {
        return mEditText;
    }

    public void setTemporary(String szTemporary) {
        this.szTemporary = szTemporary;
    }


    public String getTemporary() {
        return szTemporary;
    }

    public void setKeyboardShow(boolean b) {

    }
    /**
     * attachPanel's first child is the fileNavigator added in init; it gets the navigate type but
     * a null bridge.
     */
    public void setBridge(ItemCallback callback, int nNavigateType) {
        itemBridge = callback;
        navigateType = nNavigateType;
        ((FileNavigatorControl) attachPanel.getChildAt(0)).setBridge(null, nNavigateType);
    }

    public void setCollectionId(String collectioId, int organizeId)	 {
        Log.d(".................", String.format("1setCollectionId %s", collectioId));
        ((FileNavigatorControl) attachPanel.getChildAt(0)).setCollectionId(collectioId, organizeId);
    }

    /**
     * Stored and forwarded only when the attach panel already holds the navigator.
     */
    public void setPanelWidth(int width) {
        panelWidth = width;
        Log.d(".........", String.format("COMMENT EDITOR setPanelWidth %d", width));
        if (attachPanel.getChildCount() > 0) {
            ((FileNavigatorControl) attachPanel.getChildAt(0)).setControlWidth(panelWidth);
        }
    }

    /**
     * Clears the keyboard flag immediately instead of waiting for the layout listener to notice.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        isKeyboardShown = false;
    }

    /**
     * When a deferred toggle is pending, schedules resetVitualPanel 100 ms later on a Handler
     * bound to the calling thread's Looper, giving the keyboard time to close.
     */
    public boolean IsVitualPanel() {
        if (m_bVirtualPanel) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetVitualPanel();
                }
            }, 100);
        }
        return m_bVirtualPanel;
    }

    /**
     * Applies the desired panel visibility if it differs from the current one, then clears the
     * deferred flag so onMeasure resumes managing the panel.
     */
    private void resetVitualPanel() {
        boolean bShow = IsShowPanel();
        if (m_bVirtualPanel) {
            if (m_bShowPanel != bShow) {
                attachPanel.setVisibility(m_bShowPanel ? View.VISIBLE : View.GONE);
                m_bShowPanel = bShow;
            }
        }
        m_bVirtualPanel = false;


    }
    /**
     * Pixels of root view below the visible frame, updated by the layout listener.
     */
    private int keyboardHeight = 0;
    /**
     * Layout must be inflated before the findViewById calls, and the navigator must be added
     * before setBridge, setCollectionId and setPanelWidth cast attachPanel's first child.
     */
    void init() {
        Log.d(".........", String.format("COMMENT EDITOR %d", 1));
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.with_comment_editor_control, this, true);
        Log.d(".........", String.format("COMMENT EDITOR %d", 2));
        mEditText = findViewById(R.id.comment_edit);
        mEditText.requestFocus();

        Log.d(".........", String.format("COMMENT EDITOR %d", 3));
        mEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!bSkipChange) textChanged(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        Log.d(".........", String.format("COMMENT EDITOR %d", 4));
        sendButton = findViewById(R.id.sendButton);
        // Starts deactivated because the text is empty.
        sendButton.setImageResource(R.drawable.send_deactivated);
        Log.d(".........", String.format("COMMENT EDITOR %d", 5));
        attachButton = findViewById(R.id.gd_attach);
        attachButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(".............", String.format("...ATTACH %s -> %d %d", IsShowPanel() ? "true" : "false", minHeight, maxHeight));
                AttachPanel();
            }
        });

        editorPanel = findViewById(R.id.editor_layout);
        recordPanel = findViewById(R.id.record_layout);
        recordView = findViewById(R.id.record_progress);
        recordView.showResourceImage(R.drawable.record_progress);
        recordingView = findViewById(R.id.record_text);
        // INVISIBLE keeps the record row's space in the layout.
        recordPanel.setVisibility(View.INVISIBLE);
        Log.d(".........", String.format("COMMENT EDITOR %d (%d)", 6, panelWidth));
        attachPanel = findViewById(R.id.attach_panel);
        fileNavigator = new FileNavigatorControl(getContext());

        attachPanel.addView(fileNavigator);

        // At density 2.0, 230dp is 460 px and the 48dp minimum below is 96 px.
        maxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, panelDip, getResources().getDisplayMetrics());

        minHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());

        Log.d(".................", String.format("KEYBOARD HEIGHT %d", maxHeight));


        // Runs on every layout pass of the editor panel and keeps keyboardHeight and
        // isKeyboardShown current.
        editorPanel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // The part of the root view hidden below the visible frame is taken as the keyboard
                Rect rect = new Rect();
                editorPanel.getWindowVisibleDisplayFrame(rect);

                // Example: root 2400 px and visible bottom 1500 px give 900 px, treated as a
                // keyboard; a bare navigation bar such as 2400 - 2274 = 126 stays below the
                // threshold.
                keyboardHeight = editorPanel.getRootView().getHeight() - rect.bottom;
                Log.d(".................", String.format("KEYBOARD HEIGHT %d %d -> %d %d", editorPanel.getRootView().getHeight(), rect.bottom, keyboardHeight, maxHeight));
                // The 400 threshold is in raw pixels, not dp.
                if (keyboardHeight >= 400) {
                    HideAttachment();
                    isKeyboardShown = true;
                }
                else isKeyboardShown = false;
            }
        });
        Log.d(".........", String.format("COMMENT EDITOR %d", 7));
    }

    /**
     * Sets INVISIBLE rather than VISIBLE and records the wish in m_bShowPanel; the next onMeasure,
     * seeing desired true but panel not shown, makes it VISIBLE unless a shrink or pending
     * deferred toggle intervenes.
     */
    public void ShowAttachment() {
        boolean bShowPanel = IsShowPanel();
        Log.d(".........", String.format("SHOWN.. %s", bShowPanel));
        if (!bShowPanel) {
            attachPanel.setVisibility(View.INVISIBLE);
            isKeyboardShown = false;
            m_bShowPanel = true;
        }
    }

    /**
     * Returns true only if the panel was visible and is now GONE; the bridge is then told the bar
     * height.
     */
    public boolean HideAttachment() {
        boolean bShowPanel = IsShowPanel();
        Log.d(".........", String.format("SHOWN.. %s", bShowPanel));
        if (bShowPanel) {
            attachPanel.setVisibility(View.GONE);
            Log.d(".........", String.format("1SHOWN.. %s", !bShowPanel));
            Log.d(".........", String.format("2SHOWN.. %s", IsShowPanel()));
            if (itemBridge != null) itemBridge.selectView(null, minHeight);
            isKeyboardShown = false;
            m_bShowPanel = false;
            return true;
        }
        return false;
    }

    /**
     * Both setters forward to overloads of the text field's setCallbackHandler.
     */
    public void setEditTextCallback(ContentCommitListener callback) {
        Log.d(".......", String.format("COMMIT CALLBACK2 %d", 1));
        mEditText.setCallbackHandler(callback);
    }

    public void setCallbackHandler(Handler callback) {
        mEditText.setCallbackHandler(callback);
    }

    public String getText() { return mEditText.getTextString(); }

    public void setContent(String szContent) {
        mEditText.setText(szContent);
    }

    /**
     * Back is seen here before the IME consumes it, so the keyboard flag and desired panel state
     * are cleared while the event still continues to super.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            IsShowPanel();
            if (isKeyboardShown) isKeyboardShown = false;
            m_bShowPanel = false;
            Log.d("................", String.format("CONTENT HEIGHT MEASURE & ATTACH EVENT %s", isKeyboardShown ? "true" : "false"));

        }
        return super.dispatchKeyEventPreIme(event);
    }

    /**
     * nH is the height the parent offers, nHeight and tHeight the current laid-out height and
     * bottom; an offer more than 100 px below the current bottom, e.g. 1800 - 1000 = 800, is taken
     * as a keyboard appearing.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int nH = MeasureSpec.getSize(heightMeasureSpec);
        int nHeight = getHeight();
        int tHeight = getBottom();
        boolean bShowPanel;
        // Before the first layout nHeight is 0, so minHeight drops to 0 here and the block at the
        // end then sets it from the next measured height.
        if (minHeight > 0) {
            maxHeight = Math.max(maxHeight, nHeight);
            minHeight = Math.min(minHeight, nHeight);
        }


        int[] location = new int[2];
        getLocationOnScreen(location);
        int y = location[1];
        int currentHeight = getMeasuredHeight();
        Log.d("................", String.format("CONTENT HEIGHT MEASURE & ATTACH %s -> %d %d %d -> %d", isKeyboardShown ? "true" : "false", nHeight, tHeight, nH, getRootView().getHeight()));
        bShowPanel = IsShowPanel();
        if (!bShowPanel) {
            // Panel hidden and space shrunk: keyboard assumed, panel forced hidden and desired
            // state reset to hidden.
            if (tHeight - nH > 100) {
                isKeyboardShown = true;
                HideAttachment();
                m_bShowPanel = bShowPanel;
            }
            else {
                // Re-applies the desired state on refresh or mismatch, but not while AttachPanel's
                // deferred toggle is pending.
                if (m_bRefresh || m_bShowPanel != bShowPanel) {
                    if (!m_bVirtualPanel) {
                        attachPanel.setVisibility(m_bShowPanel ? View.VISIBLE : View.GONE);
                        m_bShowPanel = bShowPanel;
                    }
                }
            }
        }
        else {
            // Panel visible but keyboard flagged and space shrunk: the panel gives way to the
            // keyboard.
            if (isKeyboardShown) {
                if (tHeight - nH > 100) {
                    isKeyboardShown = true;
                    HideAttachment();
                }
           }
            m_bShowPanel = bShowPanel;
        }
        m_bRefresh = false;

        // Example: first pass leaves minHeight 0 and maxHeight 460; a later pass with height 150
        // sets minHeight 150 and maxHeight 610, the bar plus the panel.
        if (minHeight == 0) {
            minHeight = nHeight;
            maxHeight += nHeight;
        }
        Log.d("................", String.format("CONTENT HEIGHT MEASURE & ATTACH %s %s -> %d %d %d -> %d", (bShowPanel) ? "true" : "false", isKeyboardShown ? "true" : "false", nHeight, tHeight, nH, getRootView().getHeight()));
        // Reports using the visibility read before this pass changed anything, so a panel hidden
        // in this pass still reports maxHeight once.
        if (minHeight > 0 && maxHeight > 0) {
             if (itemBridge != null) {
                 Log.d("................", String.format("CONTENT HEIGHT KEYBOARD MEASURE RESULT & ATTACH %s -> %d %d", (bShowPanel) ? "true" : "false", maxHeight, minHeight));
                 itemBridge.selectView(null, (bShowPanel) ? maxHeight : minHeight);
            }
        }

    }

    public String getCaptureFilename ()
    {
        if (fileNavigator == null) return null;
        return fileNavigator.getCaptureFilename();
    }

    /**
     * Same result as getCurrentHeight.
     */
    public int getCommentHeight() {
        if (isKeyboardShown) {
            return keyboardHeight;
        }
        else return (IsShowPanel()) ? maxHeight : minHeight;
    }


    public Segment2 getRecipient () { return mEditText.getRecipient(); }

    public void	setSingleLine (boolean b) { mEditText.setSingleLine(b); }

    /**
     * Read-only only blocks touch focus; the text can still be set programmatically.
     */
    public void setReadonly(boolean b) { mEditText.setFocusableInTouchMode(!b); }

    public void setFocus(boolean b) { mEditText.setFocusable(b); }
    /**
     * createNewFile leaves an existing file in place and FileOutputStream then truncates it;
     * errors are printed rather than thrown, and a failed close turns the result false.
     */
    public boolean WriteToFile(byte[] content, File destfile)
    {
        OutputStream fos = null;
        boolean bResult = false;

        try {
            destfile.createNewFile();
            fos = new FileOutputStream(destfile);
            fos.write(content);
            bResult = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                bResult = false;
            }
        }

        return bResult;
    }
    /**
     * Writes the bitmap as JPEG at quality 100, with the same error handling as WriteToFile.
     */
    public boolean SetBitmapToFile(Bitmap bitmap_profile, File destfile)
    {
        OutputStream fos = null;
        boolean bResult = false;

        try {
            destfile.createNewFile();
            fos = new FileOutputStream(destfile);
            bitmap_profile.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            bResult = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fos != null) fos.close();
            } catch (IOException e) {
                e.printStackTrace();
                bResult = false;
            }
        }

        return bResult;
    }
    }
