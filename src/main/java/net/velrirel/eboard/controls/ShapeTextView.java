/*
 * Shows a text shape that can be edited in place and replayed over time. In edit mode a
 * TextWatcher turns each change in the EditText into a type 255 ShapeRecord sent through the
 * inherited handler. Each record carries a range, the expected length and a packed character, and
 * handleEvent later feeds such records back through mergeText to rebuild the text. Full text
 * snapshots are kept in textsByKey under int timepoints: commitInput adds one per edit and
 * showTextAt picks the snapshot that applies at a playback time. saveContent and setShapeContent
 * move that map to and from a JSON array in a PageDraw.ContentBlock, and a corner handle resizes
 * the view by drag.
 */
package net.velrirel.eboard.controls;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.file.ItemCallback;
import app.shape.view.SelectableShapeView;
import net.velrirel.story.recorder.R;
import app.transfer.ViewIds;
import app.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import net.velrirel.eboard.ByteUtils;
import net.velrirel.eboard.PageDraw;
import net.velrirel.eboard.ShapeRecord;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relies on the superclass for handler, status, position, scaleX, scaleY, angle, drawBorder and
 * the sendEvent calls made by the resize handle.
 */
public class ShapeTextView extends SelectableShapeView {


    private LinearLayout contentLayout;
    private TextView messageView;
    private EditText editor;
    /**
     * True while the EditText is shown in place of the TextView.
     */
    private boolean editMode = false;
    /**
     * Last text passed to showText, and the text mergeText starts from.
     */
    private String currentText;
    /**
     * Smallest and largest keys seen by showText or setShapeContent; 0 means not yet set.
     */
    private int firstKey = 0;
    private int lastKey = 0;
    /**
     * Key of the last showText call; it starts at -1 so that a first key of 0 is still shown.
     */
    private int currentKey = -1;
    /**
     * Block that saveContent writes the snapshots into and setShapeContent reads them from.
     */
    private PageDraw.ContentBlock shapeContent;
    /**
     * Set by saveContent so that the next setShapeContent with data clears textsByKey before
     * loading.
     */
    private boolean contentDirty = false;
    
    /**
     * Change range written by onTextChanged and read by afterTextChanged in the same edit.
     */
    private int editStart = 0;
    private int editRemoved = 0;
    private int editAdded = 0;
    /**
     * Code of the most recent key event on the editor; it stays until the next key arrives.
     */
    private int lastKeyCode = 0;
    /**
     * Set by a same-length change so that the next insertion is sent from editStart.
     */
    private boolean replacing = false;
    /**
     * Text snapshots pushed at the head by each edit; commitInput keeps the head and drops the
     * rest.
     */
    private LinkedList<String> pendingInputs = new LinkedList<>();
    
    private FrameLayout resizable;
    /**
     * Smallest width, height and handle size, in pixels as LayoutParams use them.
     */
    private int minSize = 48;
    public ItemCallback bridge;

    /**
     * The same view as resizable, kept for its touch listener.
     */
    private View resizeHandle;
    protected boolean dragging;
    /**
     * Press point in the handle's own coordinates, used as the origin of each move offset.
     */
    private float downX, downY;

    /**
     * Snapshot key last chosen by showTextAt, used to skip repeats.
     */
    private int lastDuration;


    /**
     * Timepoint to full text snapshot, iterated in insertion order by floorKey, textAt and
     * saveContent.
     */
    private LinkedHashMap<Integer,String> textsByKey = new LinkedHashMap<>();


    /**
     * Walks textsByKey in insertion order and returns the last key passed before the first key at
     * or above the requested one, or 0 if there is none. With keys 100 and 200, a key of 150 or
     * 200 gives 100, 100 gives 0, and 250 gives 200. The result is the nearest earlier key only
     * while keys were added in ascending order. A key of 0 or below never meets ridx < key, so the
     * loop runs out and returns the last key.
     */
    private int floorKey(int key) {


        int ridx = 0;

        for ( Map.Entry<Integer,String> e : textsByKey.entrySet() ) {

            if ( ridx < key && key <= e.getKey()) {
                break;
            }
            ridx = e.getKey();

        }

        return ridx;

    }

    /**
     * Uses the same search as floorKey but returns that key's stored text. It falls back to
     * currentText when the search ends at 0, as before the first key or on an empty map.
     */
    private String textAt(int key) {

        int ridx = 0;

        for ( Map.Entry<Integer,String> e : textsByKey.entrySet() ) {

            if ( ridx < key && key <= e.getKey()) {
                break;
            }
            ridx = e.getKey();

        }

        if ( ridx > 0 ) {
            return textsByKey.get(ridx);
        }

        return currentText;


    }

    public ShapeTextView(Context context) {
        this(context, null);
    }

    public ShapeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Handler messageHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                messageView.setText((String) message.obj);
                Log.d("....", String.format("...RESULT DRAW TEXT... : -> %s", messageView.getText().toString()));

            }
        };
        
        lastDuration = 0;
        // Inflates the child views and creates the resize handle, which most methods then use
        // without null checks.
        initViews();
    }

    /**
     * Inflates the layout into this view and starts in view mode: the TextView visible, the
     * EditText hidden and disabled, and currentText empty. setupListeners comes last because it
     * needs editor and builds the handle.
     */
    private void initViews() {

        Context context = getContext();
        LayoutInflater inflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View root = inflate.inflate(R.layout.with_text_and_edit_layout, this, true);

        contentLayout = root.findViewById(ViewIds.content_layout);

        messageView = root.findViewById(ViewIds.gd_message);

        editor = root.findViewById(ViewIds.gd_editor);

        editMode = false;

        currentText = "";

        messageView.setText("");
        messageView.setVisibility( View.VISIBLE );
        editor.setVisibility( View.GONE );
        editor.clearFocus();
        editor.setEnabled( false );

        setupListeners();
    }

    /**
     * Unlike sendInputEvent, the message carries no obj. enterEditMode passes 9 and exitEditMode
     * passes 10, and nothing is sent while handler is null.
     */
    private void sendModeEvent( int what ) {

        if ( handler != null ) {

            Message msg = handler.obtainMessage();
            msg.what = 255;
            msg.arg1 = getShapeSequence(); // 도형 id
            msg.arg2 = what; // 이벤트 write type. 9 시작, 10 완료

            handler.sendMessage(msg);
        }
    }


    /**
     * Displays text and makes it currentText; with fixed it also records it in textsByKey under
     * key. firstKey and lastKey widen to cover key. A call whose key equals currentKey changes
     * nothing, so a second call with the same key is skipped, such as the clearing call at the end
     * of mergeText after a branch already showed that key.
     */
    private void showText( String text, int key, boolean fixed ) {

        Log.d("....", String.format("DRAW TEXT : (%d) (%s) (%s)", key, text, currentText));

        if ( key == currentKey ) {
            return;
        }

        currentText = text;

        messageView.setText(text);

        if (fixed) {
            textsByKey.put(key, text);
            Log.d("....", String.format("DRAW TEXT : INPUT (%d) (%s)", key, text));
        }

        if (firstKey == 0 || firstKey > key) {

            firstKey = key;

            if (lastKey == 0) {
                lastKey = key;
            }
        } else if (lastKey < key) {
            lastKey = key;

        }

        currentKey = key;

    }

    /**
     * Wires the editor's TextWatcher and key listener, then builds the resize handle.
     * onTextChanged runs before afterTextChanged for each change, so the range fields it sets are
     * what afterTextChanged reads.
     */
    private void setupListeners() {

        editor.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                String text = s.toString();

                Log.d("........", String.format("EDIT CHANGED => %d %d %d -> (%s)", editStart, editRemoved, editAdded, text));

                // An empty editor sends an event with no range, no length and no character.
                // mergeText reads its zero length and clears the shown text.
                if ( StringUtils.isEmpty(text)  ) {

                    pendingInputs.push(text);
                    sendInputEvent(0, 0, 0, null, 7);

                }else {

                    // By default pathStart is just past the removed part and pathEnd just past the
                    // added part; typing 'x' at 3 (start 3, before 0, count 1) gives 3 and 4.
                    int pathStart = editStart + editRemoved;
                    int pathEnd = editStart + editAdded;

                    if ( editRemoved < editAdded ) { // input



                        // After a same-length change, the next insertion counts from editStart, so
                        // the characters that change touched are sent again.
                        if ( replacing ) {
                            pathStart = editStart;
                            pathEnd = editStart + editAdded;
                        }

                        int max =  text.length();

                        Log.d("........", String.format("<< EDIT CHANGED (%d %d %d) -> %s", pathStart, pathEnd, max, text));

                        int pathMax = Math.min(pathEnd, max);
                        // At most the last two changed characters are sent. A commit with
                        // editStart 0, removed 2 and added 5 on "hello" gives pathMin 3 and
                        // pathMax 5, so char 3 goes as (3, 3) and char 4 as (4, 4).
                        int pathMin = Math.max(pathStart, pathMax-2);;

                        // A snapshot is pushed only when at least one character is sent.
                        if ( pathMin < pathMax ) {

                            pendingInputs.push(text);

                            for ( int p = pathMin ;p < pathMax; p++ ) {

                                String mday = text.substring(p, p + 1);
                                byte[] dv = mday.getBytes();

                                Log.d("........", String.format("< EDIT CHANGED (%d) -> %s", p, mday));
                                // A new character is sent with to = from, which mergeText applies
                                // as an insertion. One still inside the range of a same-length
                                // change has to = from + 1 and replaces the char it re-sends.
                                sendInputEvent(p, p < editStart + editRemoved ? p + 1 : p, text.length(), dv, 7);
                            }
                        }

                        replacing = false;

                    }else  if ( editRemoved == editAdded ) { // replace

                        Log.d("........", String.format("= EDIT CHANGED (%d) -> %d", pathEnd, text.length()));

                        // Clamped so that the substring below stays inside the new text.
                        pathEnd = pathEnd > text.length() ? text.length() : pathEnd;

                        replacing = true;

                        pendingInputs.push(text);

                        if ( pathEnd > 0 ) {

                            Log.d("........", String.format("= EDIT CHANGED (%d) -> %s", pathEnd, text.substring(pathEnd-1, pathEnd)));

                            String mday = text.substring(pathEnd-1, pathEnd);
                            byte[] dv = mday.getBytes();

                            Log.d("........", String.format("EDIT CHANGED (%d -> %d)", pathStart, dv.length) + ":" + mday);
                            sendInputEvent(pathEnd-1, pathEnd, text.length(), dv, 7);
                        }else {
                            sendInputEvent(0, 0, 0,null, 7);
                        }

                    }else  if ( editRemoved > editAdded ) { // delete

                        pathStart = editStart;
                        pathEnd = editStart + editRemoved;

                        pendingInputs.push(text);

                        Log.d("........", String.format("EDIT CHANGED %d %d -> %d", pathStart, pathEnd, text.length()));

                        String mday = editRemoved-editAdded > 2 && editStart < text.length() ? text.substring(editStart, editStart + 1) : "";
                        // After the Delete key the data is 0, which mergeText reads as no
                        // character, so the range is just removed. Otherwise, when more than two
                        // chars went and a char remains at editStart, that char is sent.
                        byte[] dv = lastKeyCode == KeyEvent.KEYCODE_DEL ? ByteUtils.intToBytes(0) : mday.getBytes();

                        sendInputEvent(pathStart, pathEnd, text.length(), dv, 7);

                        Log.d("........", String.format("> EDIT CHANGED (%d) -> %d", editRemoved, editAdded));
                        Log.d("........", String.format("> EDIT CHANGED (%d) -> %s", pathEnd, mday));

                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                // Only logs; the range used comes from onTextChanged.
                Log.d("........", String.format("BEFORE EDIT CHANGED (%d %d %d) %s -> %d", start, count, after, s.toString(), s.length()));

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // A deletion is stored as removed = before - count and added = 0. Deleting one
                // char (start 4, before 1, count 0) gives 4/1/0, so afterTextChanged takes the
                // delete branch.
                if ( before > count ) {
                    editStart = start + count;
                    editRemoved = before - count;
                    editAdded = 0;
                } else {

                    editStart = start;
                    editRemoved = before;
                    editAdded = count;
                }

                Log.d("........", String.format("= EDIT CHANGED = (%d %d %d) -> (%d) %s", start, before, count, s.length(), s.toString()));

            }
        });

        // Records the key code so the delete branch can tell a Delete key press. Returning false
        // lets the editor still handle the key.
        editor.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                lastKeyCode = keyCode;
                return false;
            }
        });



        // Must come before getResizable, which returns null until the handle exists, so the touch
        // listener below could not be set.
        createResizable();



        resizeHandle = getResizable();
        resizeHandle.setOnTouchListener( new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                Log.d(".......", String.format("MotionEvent : %s -> (%d)" , dragging ? "true":"false", event.getAction()));

                    switch (event.getAction()) {


                        // Returning true claims the gesture, so the handle keeps getting MOVE and
                        // UP events.
                        case MotionEvent.ACTION_DOWN:

                            dragging = true;
                            downX = event.getX();
                            downY = event.getY();
                            setStatus(SelectableShapeView.resizingStatus);
                            sendEventStart(event.getX(), event.getY());

                            return true;

                        case MotionEvent.ACTION_MOVE:

                            ViewGroup.LayoutParams lp = getLayoutParams();

                            // getX and getY are relative to the handle, which follows the bottom
                            // right corner, so how far they are from where the handle was pressed
                            // is added as the drag offset, and the int fields truncate the result.
                            // A width of 200, pressed at x 10, with getX -170 gives 20, which is
                            // clamped to minSize 48.
                            if ((lp.width   + event.getX() - downX) > minSize) {
                                lp.width   += event.getX() - downX;
                            }else {
                                lp.width = minSize;
                            }

                            if ((lp.height   + event.getY() - downY) > minSize) {
                                lp.height   += event.getY() - downY;
                            }else {
                                lp.height = minSize;
                            }

                            sendEventMove(event.getX(), event.getY());

                            // Applies the width and height just changed in the view's own
                            // LayoutParams object.
                            requestLayout();

                            break;

                        // A cancelled drag ends like a release: dragging is cleared, the status
                        // goes to selected and sendEventEnd is called.
                        case MotionEvent.ACTION_CANCEL:

                        case MotionEvent.ACTION_UP:

                            dragging = false;
                            setStatus(SelectableShapeView.selectedStatus);
                            sendEventEnd();

                            break;

                        default:
                            break;
                    }

                // Only ACTION_DOWN returns true; every other action ends here with false.
                return false;
            }
        });
    }

	/**
	 * Raises the editor's maxLines by one once the line count has reached it, so one more line
	 * fits.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private void getSize() {

        if (editor.getLineCount() == editor.getMaxLines()) {
            editor.setMaxLines(editor.getLineCount() + 1);
        }
    }
    /**
     * Passes this view and statusValue to the bridge's selectView, and does nothing while no
     * bridge is set.
     */
    private void setStatusEvent( int statusValue ) {
        if ( bridge != null ) {
            bridge.selectView(this, statusValue);
        }
    }
    
    
    // 이벤트 내용 merge
    public void mergeText( ShapeRecord current, int key )  {

        String dataText = StringUtils.isEmpty(currentText) ? "" : currentText;
        String snippet;
        
        if (current.style > 0) {
            snippet = new String(ByteUtils.trimLeadingZeros(ByteUtils.intToBytes(current.style)));
        } else {
            snippet = "";
        }

    	int dataMax = dataText.length();

    	Log.d("....", String.format("DRAW TEXT : CUR (%d %d) (%d %d) %f %f (%f) %s -> %s"
                , key, current.duration, dataText.length(), snippet.length(), current.startX, current.startY, current.endX, snippet, dataText));


    	// When startX is below startY, the range is replaced with the character. For example,
    	// 'abcd' with 1, 3 and 'x' gives 'a' + 'x' + 'd' = 'axd'; with no character the range is
    	// just removed, giving 'ad'.
    	if ( current.startX < current.startY ) {

    	    // 종료 위치까지의 글자를 대체한다. 이전 내용이 reference, 이번 이벤트가 content
            int left = Math.min(dataMax, (int) current.startX);
            int right = Math.min(dataMax, (int) current.startY);

            Log.d("....", String.format("...DRAW TEXT : %d %d (%s) -> %s", left, right, snippet, messageView.getText().toString()));
            Log.d("....", String.format("...DRAW TEXT : -> (%s) -> %d", dataText.substring(0, left), dataText.substring(0, left).length()));
            Log.d("....", String.format("...DRAW DATA : -> (%s) -> %d", snippet, snippet.length()));
            Log.d("....", String.format("...DRAW TEXT : -> (%s) -> %d", dataText.substring(right), dataText.substring(right).length()));

            StringBuilder sb = new StringBuilder(dataText.substring(0, left));
            if ( snippet.length() > 0 ) {
                sb.append(snippet);
            }

            Log.d("....", String.format("...DRAW TEXT... : (%f) (%d %d) %d -> [%s]", current.endX, right, dataMax, sb.length(), sb.toString()));
            Log.d("....", String.format("...DRAW TEXT : %d %d (%d) -> %d", Math.min(dataMax, (int) (current.endX + (current.startY - current.startX) - snippet.length())), (int) (current.startY), (int) (current.endX), dataMax));

            // 이후 내용 추가

            if (dataText.substring(right).length() > 0 ) {
                Log.d("....", String.format("...DRAW TEXT => (%f %f %f) (%d %d) => (%s) => %s [%s] %s", current.startX, current.startY, current.endX, sb.toString().length(), dataText.substring(right).length(), dataText, sb.toString(), snippet, dataText.substring(right)));
                sb.append(dataText.substring(right));
            }

            Log.d("....", String.format("...DRAW TEXT : (%d %d %d) -> (%s) -> %s", (int) (current.startY), left, dataMax, dataText, sb.toString()));

            dataText = sb.toString();

            showText(dataText, key, true);

    	} else if ( current.startX == current.startY  ) {

    	    if (!StringUtils.isEmpty(snippet)) {


                StringBuilder sb = new StringBuilder(dataText);

                int left = Math.min(dataMax, (int) current.startX);

                // 삽입할 곳의 앞 내용 뒤에 삽입한다.
                sb.insert(left, snippet);

                Log.d("....", String.format("1...DRAW TEXT : (%d %d) (%s) -> %s", left, dataMax, snippet, sb.toString()));

                dataText = sb.toString();
                showText(dataText, key, true);
            }

        } else if ( !StringUtils.isEmpty(snippet)) {

            StringBuilder sb = new StringBuilder(dataText);

    	    int left = Math.min(dataMax, (int) current.startX);

            sb.insert(left, snippet);

            Log.d("....", String.format("2...DRAW TEXT : (%d %d) (%s) -> %s", left, dataMax, snippet, sb.toString()));
            dataText = sb.toString();
            showText(dataText, key, true);
        }

    	int textMax = messageView.getText().length();
        Log.d("....", String.format("DRAW TEXT RESULT : (%d %d) -> %s", (int) (current.endX), textMax, messageView.getText().toString()));

    	// A length that differs from the shown text is only logged, unless it is 0, which clears
    	// the text. The empty-editor event reaches that clear this way.
    	if ( current.endX != textMax ) {

    	    if ( current.endX == 0 ) {

                showText("", key, true);

            } else if ( current.endX < textMax  ) {

                Log.d("....", String.format("ERROR DRAW TEXT : %f -> %s", current.endX,
                        messageView.getText().subSequence(0, (int)current.endX).toString()));

            }

            Log.d("....", String.format("ERROR DRAW TEXT : %f %d -> %s", current.endX, textMax, messageView.getText().toString()));
        }

        Log.d("....", String.format("DRAW TEXT : %f %f %s -> %s" , current.startX, current.startY, snippet, currentText ));

    }
    
    /**
     * Shows the snapshot stored before timepoint without recording it. With snapshots at 100 and
     * 200, times 150 and 200 both show the text of 100, and 250 shows the text of 200.
     * lastDuration skips repeats while the same snapshot applies. With an empty map, floorKey
     * gives 0, which equals the initial lastDuration, so nothing is shown.
     */
    public void showTextAt( int timepoint ) {

        Log.d("....", String.format("DRAW TEXT : DURATION (%d) (%d %d) -> %d", timepoint, firstKey, lastKey, textsByKey.size()));

        if ( firstKey <= timepoint ) {

            int duration = floorKey(timepoint);

            if (lastDuration == duration) {
                return;
            }



            Log.d("....", String.format("DRAW TEXT : DURATION (%d) (%d) -> %s", duration, timepoint, textsByKey.get(duration)));

            if ( duration == 0 ) {
                showText("", timepoint, false);
            }else {
                // duration is below timepoint here, so the key passed is the playback time itself
                // and currentKey follows playback.
                showText(textsByKey.get(duration), Math.max(timepoint, duration), false);
            }
            lastDuration = duration;
        } else {

            showText("", timepoint, false);
            lastDuration = timepoint;

        }

    }


    /**
     * Routes a playback record. For type 255 text edits outside edit mode, only the stored
     * snapshots decide what is shown. In edit mode, a snapshot at exactly timepoint wins;
     * otherwise the record is merged onto the text before timepoint. Any other type just shows the
     * snapshot for the time.
     */
    public void handleEvent( ShapeRecord event, int timepoint ) {

        Log.d("....", String.format("DRAW TEXT : (%d) %f %f %f %f -> (%d) (%d) -> %s"
                , timepoint, event.startX, event.endY, event.startY, event.endX, event.duration, event.style, messageView.getText().toString()));

        if ( event.type == 255 ) { // merge text

            // An endX of 9 makes an INVISIBLE view visible again before the record is applied.
            if ( event.endX == 9 && getVisibility() == INVISIBLE ) {
                setVisibility(VISIBLE);
            }

            if ( !isEditMode() ) {

                showTextAt(timepoint);

            } else {

                // data 구간에 있는지 찾도록 한다.
                if ( textsByKey.containsKey(timepoint) ) {

                    Log.d("....", String.format("DRAW TEXT : CONSTRAIN (%d %d) -> %s", timepoint, event.duration, textsByKey.get(timepoint)));
                    showText(textsByKey.get(timepoint), timepoint, false);

                } else {

                    currentText = textAt(timepoint); // 직전 text 로 고정한다.
                    mergeText(event, timepoint);
                }


            }

        } else {

            Log.d("....", String.format("DRAW TEXT : (%d %d) (%d) %f %f %f -> %s"
                    , firstKey, lastKey, event.duration, event.startX, event.startY, event.endX, messageView.getText().toString()));

            showTextAt(timepoint);

        }


    }


    /*
	 * resizable frame layout
	 */
	public void createResizable() {

        resizable = new FrameLayout( getContext() );

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(minSize, minSize);
        lp.gravity = Gravity.BOTTOM | Gravity.RIGHT;

        FrameLayout.LayoutParams param = lp;

        addView(resizable, param);

        resizable.setBackgroundColor(Color.GREEN);
        resizable.bringToFront();
        resizable.setVisibility(INVISIBLE);
        resizable.invalidate();

        status = SelectableShapeView.idleStatus;

    }

	/**
	 * Stores the newest pending snapshot under timepoint cast to int and drops the older ones.
	 * push adds at the head and poll takes the head, so several edits since the last commit are
	 * saved as one snapshot of the latest text. Nothing happens when no edit is pending. put keeps
	 * an existing key's place in the map, so the order floorKey relies on depends on new
	 * timepoints arriving in ascending order.
	 */
	public void commitInput(long timepoint) {

        if (pendingInputs.size() > 0) {

            String text = pendingInputs.poll();

            Log.d("..............", String.format("inputPathDraw (%d) -> %d %s", pendingInputs.size(), timepoint, text));

            if ( textsByKey.containsValue((int)timepoint) ) {
                textsByKey.replace((int) timepoint, text);
            }else {
                textsByKey.put((int) timepoint, text);
            }

            pendingInputs.clear();

        }

    }


    /**
     * Packs an edit into a type 255 ShapeRecord in the fields mergeText reads back. startX is the
     * start of the range, startY its end, endX the full text length after the edit, and style the
     * character bytes as an int, or 0 when data is null. arg1 carries the shape sequence and arg2
     * the type, 7 for every edit from the TextWatcher. Nothing is sent while handler is null.
     */
    protected void sendInputEvent( final int from, int to, int max, byte[] data, int type ) {

        Log.d(".......", String.format("MotionEvent : inputText (%d %d %d)" , from, to, max));

        if ( handler != null ) {

            ShapeRecord event = new ShapeRecord();

            event.type = 255;
            event.startX = from;
            event.endY = 0;
            event.startY = to; // 현재 입력 위치
            event.endX = max;
            event.duration = 0;
            event.style = data != null ? ByteUtils.readIntN(data, 0, data.length) : 0; // 입력위치에 해당하는 글자

            Message msg = handler.obtainMessage();
            msg.what = 255;
            msg.arg1 = getShapeSequence(); // 도형 id
            msg.arg2 = type;

            msg.obj = event;
            handler.sendMessage(msg);


            Log.d(".......", String.format("MotionEvent : eventStart (%d)" , event.type));

        }

    }

    /**
     * Hides the soft keyboard of the window the editor is attached to.
     */
    public void hideKeyboard() {

        Context context = getContext();
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(editor.getWindowToken(), 0);

    }

    /**
     * Writes textsByKey into shapeContent as a JSON array of key and value objects in map order,
     * encoded with the platform default charset, and sets length to the byte count. A block with
     * no filePath gets its id followed by .json, even if the JSON step then fails. contentDirty
     * then makes setShapeContent drop the in-memory map before loading. A JSON failure is logged
     * and leaves data and length as they were.
     */
    public void saveContent(  ) {

        Log.d("resetShapeContent", "resetShapeContent DATA:" );

        if ( shapeContent != null ){


            if (StringUtils.isEmpty(shapeContent.filePath)) {
                shapeContent.filePath = String.format("%s.json", shapeContent.id);
            }

            try {


                JSONArray array = new JSONArray();

                for ( Map.Entry<Integer,String> e : textsByKey.entrySet() ) {

                    JSONObject value = new JSONObject();
                    value.put("key", e.getKey());

                    String text = e.getValue();
                    char code = (char) 0x22;
                    text = text.replace(code, code);
                    value.put("value", text);
                    array.put(value);
                }

                String json = array.toString();
                Log.d("resetShapeContent", "resetShapeContent DATA:" + json);

                shapeContent.data = json.getBytes();
                shapeContent.length = shapeContent.data.length;

                Log.d("..........", String.format("BITMAP CONTENT WHITE POSITION -> %d %d %d", shapeContent.id, shapeContent.offset, shapeContent.length));

                contentDirty = true;

            }catch (Exception e) {
                Log.d("resetShapeContent", "Exeption:" +e.getMessage());
            }
        }


    }


    /**
     * content 편집 모드
     */
    public boolean enterEditMode() {

        Log.d("..............", String.format("... setEditMode ... %s", !editMode ? "FALSE" : "TRUE"));

        // Returns false and changes nothing if already editing.
        if ( editMode ) {
            return false;
        }

        editMode = true;

        String dataText = messageView.getText().toString();

        messageView.setVisibility( View.GONE);
        // setText also runs the TextWatcher, so loading the shown text goes through
        // afterTextChanged like an edit.
        editor.setText(dataText);
        editor.setVisibility( View.VISIBLE);
        editor.setEnabled( true );
        editor.requestFocus();

        editor.setSelection(editor.length(), editor.length());

        sendModeEvent( 9 );


        Log.d("..............", String.format("... setEditMode ... %s", !editMode ? "FALSE" : "TRUE"));
        return true;

    }

    /**
     * content 뷰 모드
     */
    public void exitEditMode() {

        status = SelectableShapeView.idleStatus;

        Log.d("..............", String.format("... setViewMode ... %s", !editMode ? "FALSE" : "TRUE"));

        if ( editMode ) {

            hideKeyboard();

            editMode = false;

            String dataText = editor.getText().toString();

            messageView.setText(dataText);
            messageView.setVisibility( View.VISIBLE);
            editor.setVisibility( View.GONE);
            editor.clearFocus();
            editor.setEnabled( false );

            sendModeEvent( 10 );


            Log.d("..............", String.format("... setViewMode ... %s", !editMode ? "FALSE" : "TRUE"));

        }

        invalidate();
    }

    public FrameLayout getResizable() {
        return resizable;
    }


    @Override
    public void setSelectedState(boolean opened) {

        if ( opened ) {

            resizable.bringToFront();
            resizable.setVisibility(VISIBLE);
            resizable.invalidate();

            status = SelectableShapeView.activeStatus;
            invalidate();

        } else {

            if ( resizable != null ) {
                resizable.setVisibility(INVISIBLE);
                status = SelectableShapeView.idleStatus;
                exitEditMode();
            }
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {

        Log.d("............", String.format("TEXT SIZE (%f %f %f %f) %f -> %f %f"
                , scaleX, getScaleX(), scaleY, getScaleY(), angle, getRotation(), radiansToDegrees(angle) ));


        if ( scaleX != getScaleX() ) {
            setScaleX(scaleX);
        }

        if ( scaleY != getScaleY() ) {
            setScaleY(scaleY);
        }

        if ( getRotation() != radiansToDegrees(angle) ) {
            setRotation(radiansToDegrees(angle));
        }

        Log.d("............", String.format("TEXT SIZE %f %f -> %f %f" , getX(), position.getX(), getY(), position.getY()));

        if ( getX() != position.getX()) {
            setTranslationX(position.getX());
        }

        if ( getY() != position.getY()) {
            setTranslationY(position.getY());
        }


        if ( status != SelectableShapeView.idleStatus ) {

            drawBorder( canvas );
        }
    }



    @Override
    public void setStatus(int newStatus) {

        Log.d("..............", String.format("Text selectStatus STATUS -> %d %d",status, newStatus));

        if (status != newStatus) {

            if  (status ==  activeStatus && newStatus == idleStatus  ) {


                setSelectedState( false );

            } else if ( newStatus == activeStatus ) {

                setSelectedState( true );

                enterEditMode( );
            }

            status = newStatus;
        }
    }


    @Override
    public void setPosition(float x, float y) {

        Log.d("............", String.format("setPosition %f %f -> %f %f",
                x, y, position.getX(), position.getY()));

        if (x == position.getX() && y == position.getY()) {
            return;
        }

        position.set(x, y);
    }




    public boolean isEditMode(){
        return editMode;
    }

    public void setBridge(ItemCallback bridge) {
        this.bridge = bridge;
    }


    /**
     * Keeps the block and loads its JSON snapshots into textsByKey, widening firstKey and lastKey
     * the same way showText does. Entries read before a parse error stay in the map.
     */
    public void setShapeContent(PageDraw.ContentBlock shapeContent) {

        this.shapeContent = shapeContent;

        Log.d("resetShapeContent", "setShapeContent DATA:" + this.contentDirty);

        if ( shapeContent != null ){

            if ( shapeContent.length > 0 && shapeContent.data != null) {

                // After a saveContent, the map is cleared before loading; firstKey and lastKey
                // keep their values.
                if ( this.contentDirty ) {
                    this.textsByKey.clear();
                    this.contentDirty = false;
                }

                String dataText = new String(shapeContent.data);

                Log.d("setShapeContent", "setShapeContent DATA:" + dataText + ":" + shapeContent.data.length);

                try {

                    JSONArray array = new JSONArray(dataText);

                    for( int i = 0; i < array.length(); i++ ) {

                        JSONObject value = array.getJSONObject(i);

                        Integer key = value.getInt("key");
                        String text = value.getString("value");

                        this.textsByKey.put(key, text);

                        if ( firstKey==0 || firstKey > key ) {

                            firstKey = key;

                            if (lastKey == 0) {
                                lastKey = key;
                            }
                        } else if ( lastKey < key ) {
                            lastKey = key;

                        }
                    }



                }catch (Exception e) {

                    Log.d("setShapeContent", "Exeption:" +e.getMessage());

                }


                Log.d("setShapeContent", "setShapeContent DATA:" + firstKey + ":" + lastKey);

            } else {

                // A block without data instead receives the current snapshots.
                this.saveContent();
            }


        }




    }
}
