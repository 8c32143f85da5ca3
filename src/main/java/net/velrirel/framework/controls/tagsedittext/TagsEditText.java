package net.velrirel.framework.controls.tagsedittext;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A field of tags. A word becomes a tag when a separator follows it: a comma, or a space unless
 * tags with spaces are enabled. Suggestions from the adapter end with a separator, so a picked
 * suggestion is a tag at once. Deleting a tag's text removes the tag.
 */
public class TagsEditText extends MultiAutoCompleteTextView {

	public interface TagsListener {
		void onTagsChanged(Collection<String> tags);

		void onEditingFinished();
	}

	private TagsListener listener;
	private boolean tagsWithSpaces = false;
	private List<String> tags = new ArrayList<String>();

	public TagsEditText(Context context) {
		this(context, null);
	}

	public TagsEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTokenizer(new SeparatorTokenizer());
		addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				updateTags(s);
			}
		});
		setOnEditorActionListener(new OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE && listener != null)
					listener.onEditingFinished();
				return false;
			}
		});
	}

	public void setTagsListener(TagsListener listener) {
		this.listener = listener;
	}

	/** With spaces enabled only a comma ends a tag. */
	public void setTagsWithSpacesEnabled(boolean enabled) {
		tagsWithSpaces = enabled;
	}

	public void addTag(String tag) {
		Editable text = getText();
		if (text.length() > 0 && !isSeparator(text.charAt(text.length() - 1)))
			text.append(',');
		text.append(tag.trim()).append(',');
	}

	public List<String> getTags() {
		return new ArrayList<String>(tags);
	}

	private boolean isSeparator(char c) {
		return c == ',' || c == '\n' || (!tagsWithSpaces && c == ' ');
	}

	/** Every word followed by a separator is a tag; the word being typed is not. */
	private void updateTags(Editable s) {
		for (BackgroundColorSpan span : s.getSpans(0, s.length(), BackgroundColorSpan.class))
			s.removeSpan(span);
		List<String> found = new ArrayList<String>();
		int start = 0;
		for (int i = 0; i < s.length(); i++) {
			if (!isSeparator(s.charAt(i)))
				continue;
			String tag = s.subSequence(start, i).toString().trim();
			if (tag.length() > 0) {
				found.add(tag);
				s.setSpan(new BackgroundColorSpan(Color.rgb(0xD6, 0xE6, 0xF7)), start, i,
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			start = i + 1;
		}
		if (!found.equals(tags)) {
			tags = found;
			if (listener != null)
				listener.onTagsChanged(getTags());
		}
	}

	/** Splits the text at the separators, so suggestions are offered for the word being typed. */
	private class SeparatorTokenizer implements Tokenizer {
		public int findTokenStart(CharSequence text, int cursor) {
			int i = cursor;
			while (i > 0 && !isSeparator(text.charAt(i - 1)))
				i--;
			while (i < cursor && text.charAt(i) == ' ')
				i++;
			return i;
		}

		public int findTokenEnd(CharSequence text, int cursor) {
			int i = cursor;
			while (i < text.length() && !isSeparator(text.charAt(i)))
				i++;
			return i;
		}

		public CharSequence terminateToken(CharSequence text) {
			return text + ",";
		}
	}
}
