package net.velrirel.framework.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.core.view.inputmethod.EditorInfoCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;

import app.util.StringUtils;
import net.velrirel.framework.sync.Segment2;

/**
 * The comment field. A reply to a member starts with the tag "@name "; the keyboard may commit
 * images, which go to the ContentCommitListener.
 */
public class CommentEditText extends DetectEditText {

	private Segment2 recipient;
	private ContentCommitListener commitListener;

	public CommentEditText(Context context) {
		super(context);
	}

	public CommentEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private String getTag(Segment2 participant) {
		return "@" + (StringUtils.isEmpty(participant.szName) ? participant.szNick : participant.szName) + " ";
	}

	/** Whether the text still starts with the recipient's tag. */
	public boolean IsStartTag() {
		return recipient != null && getText().toString().startsWith(getTag(recipient));
	}

	/** The recipient whose tag starts the text, or null. */
	public Segment2 getRecipient() {
		return IsStartTag() ? recipient : null;
	}

	/** Puts the participant's tag in front of the text, in place of an earlier tag. */
	public void setRecipient(Segment2 participant) {
		String text = getTextString();
		recipient = participant;
		setText(getTag(participant) + text);
		setSelection(getText().length());
	}

	/** The text without the recipient's tag. */
	public String getTextString() {
		String text = getText().toString();
		return IsStartTag() ? text.substring(getTag(recipient).length()) : text;
	}

	public void setCallbackHandler(ContentCommitListener listener) {
		commitListener = listener;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo editorInfo) {
		InputConnection connection = super.onCreateInputConnection(editorInfo);
		if (connection == null)
			return null;
		EditorInfoCompat.setContentMimeTypes(editorInfo, new String[]{"image/png", "image/gif", "image/jpeg"});
		return InputConnectionCompat.createWrapper(connection, editorInfo,
				new InputConnectionCompat.OnCommitContentListener() {
					public boolean onCommitContent(InputContentInfoCompat info, int flags, android.os.Bundle opts) {
						if (commitListener == null)
							return false;
						commitListener.commitContent(info, flags);
						return true;
					}
				});
	}
}
