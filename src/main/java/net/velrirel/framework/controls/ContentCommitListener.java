package net.velrirel.framework.controls;

import androidx.core.view.inputmethod.InputContentInfoCompat;

/**
 * Told when the keyboard commits content (an image, a GIF) into a CommentEditText.
 */
public interface ContentCommitListener {
	void commitContent(InputContentInfoCompat inputContentInfo, int flags);
}
