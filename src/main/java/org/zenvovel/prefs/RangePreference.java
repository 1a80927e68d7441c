/*
 * An integer preference whose row holds a number field plus decrease and increase buttons, bound
 * to a ClampedIntSetting. Each bind moves the summary and an alternate view into a shared
 * FrameLayout, then attaches a new RangeEditor after detaching the one stored in the field's tag.
 * Typed text is written through only while it is in range; losing focus, pressing Done or stepping
 * commits it clamped. The weak editorRef lets detach and collapse finish editing on the current
 * editor only.
 */
package org.zenvovel.prefs;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import java.lang.ref.WeakReference;

import org.zenvovel.md.MdTintHelper;

import prefsui.RangeLayouts;
import prefsui.RangeViewIds;

import settings.ClampedIntSetting;

public class RangePreference extends InlineControlPreference {
	/**
	 * Must be set before the row is bound, since RangeEditor reads its bounds as soon as it is
	 * created.
	 */
	volatile ClampedIntSetting rangeValue;
	private WeakReference<RangeEditor> editorRef = new WeakReference<RangeEditor>(null);

	public RangePreference(Context context, AttributeSet attrs) {
		super(context, attrs, RangeLayouts.rangeControl);
		setSummaryProvider(preference -> provideSummary(preference));
	}

	void setOption(org.zenvovel.library.bookshelf.AppComponent.IntValue value) {
		setRange(value.setting());
	}

	void setOption(ClampedIntSetting setting) {
		setRange(setting);
	}

	void bind(ClampedIntSetting setting) {
		setRange(setting);
	}

	void setRange(ClampedIntSetting setting) {
		rangeValue = setting;
		notifyChanged();
	}

	@Override
	public void onBindViewHolder(PreferenceViewHolder holder) {
		super.onBindViewHolder(holder);
		final TextView summary = (TextView)holder.findViewById(android.R.id.summary);
		final View alternateView = holder.findViewById(RangeViewIds.alternateViewId);
		// The views are moved only the first time; a row that was already rearranged is skipped.
		// The summary keeps its former index and layout params.
		if (alternateView.getParent() != summary.getParent()) {
			final ViewGroup parent = (ViewGroup)summary.getParent();
			final int summaryIndex = parent.indexOfChild(summary);
			final ViewGroup.LayoutParams layoutParams = summary.getLayoutParams();
			parent.removeView(summary);
			final ViewGroup secondary = new FrameLayout(getContext());
			parent.addView(secondary, summaryIndex, layoutParams);
			secondary.addView(
				summary,
				new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_VERTICAL | Gravity.START)
			);
			((ViewGroup)alternateView.getParent()).removeView(alternateView);
			secondary.addView(alternateView);
		}
		// Only one of the summary and the alternate view shows at a time.
		summary.setVisibility(alternateView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

		EditText editText = (EditText)holder.findViewById(RangeViewIds.editTextId);
		// The tag holds the editor last bound to this field. Detaching it removes its text and
		// focus listeners so a recycled row stops driving an old editor; the new editor replaces
		// the button listeners.
		RangeEditor existing = (RangeEditor)editText.getTag();
		if (existing != null) {
			existing.detach();
		}
		RangeEditor editor = new RangeEditor(
			editText,
			summary,
			holder.findViewById(RangeViewIds.decreaseButtonId),
			holder.findViewById(RangeViewIds.increaseButtonId)
		);
		editorRef = new WeakReference<RangeEditor>(editor);
	}

	@Override
	public void onDetached() {
		finishEditing();
		super.onDetached();
	}

	@Override
	void collapse() {
		finishEditing();
		super.collapse();
	}

	protected String formatValue(int value) {
		return String.valueOf(value);
	}

	protected void onRangeChanged() {
	}

	private void finishEditing() {
		RangeEditor editor = editorRef.get();
		// Skips the editor if the field has since been taken over by a newer editor.
		if (editor != null && editor.editText.getTag() == editor) {
			editor.finishInput();
		}
	}

	/**
	 * Empty until a setting is bound.
	 */
	private CharSequence provideSummary(Preference preference) {
		if (rangeValue == null) {
			return "";
		}
		return formatValue(rangeValue.getInt());
	}

	private final class RangeEditor implements TextWatcher {
		final EditText editText;
		final TextView valueView;
		final View decreaseButton;
		final View increaseButton;
		boolean suppressTextChange;
		boolean userEdited;

		RangeEditor(EditText editText, TextView valueView, View decreaseButton, View increaseButton) {
			this.editText = editText;
			this.valueView = valueView;
			this.decreaseButton = decreaseButton;
			this.increaseButton = increaseButton;
			editText.setTag(this);
			// The minus sign can be typed only when the minimum is negative.
			editText.setInputType(InputType.TYPE_CLASS_NUMBER
				| ((rangeValue.minValue < 0) ? InputType.TYPE_NUMBER_FLAG_SIGNED : 0));
			editText.setContentDescription(getTitle());
			updateViews(true);
			editText.addTextChangedListener(this);
			editText.setOnFocusChangeListener(this::onFocusChanged);
			editText.setOnClickListener(v -> editText.setCursorVisible(true));
			editText.setOnEditorActionListener(this::onEditorAction);
			decreaseButton.setOnClickListener(this::onDecreaseClick);
			increaseButton.setOnClickListener(this::onIncreaseClick);
		}

		private void onFocusChanged(View v, boolean hasFocus) {
			editText.setCursorVisible(hasFocus);
			if (!hasFocus) {
				commitText();
			}
		}

		private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if (actionId != EditorInfo.IME_ACTION_DONE) {
				return false;
			}
			finishInput();
			return true;
		}

		private void onDecreaseClick(View v) {
			step(-1);
		}

		private void onIncreaseClick(View v) {
			step(1);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Skips the text changes made by updateViews' own setText calls.
			if (suppressTextChange) {
				return;
			}
			userEdited = true;
			try {
				// With a range of 0..100, typing "150" is not applied and a lone "-" fails to
				// parse. In both cases the text is left as typed, and a later commit settles it.
				int value = Integer.parseInt(s.toString());
				if (value >= rangeValue.minValue && value <= rangeValue.maxValue) {
					setValue(value);
				}
			} catch (NumberFormatException ignored) {
			}
			updateViews(false);
		}

		void step(int diff) {
			finishInput();
			// Commits any pending text first. At value 100 with a maximum of 100, +1 gives 101,
			// which is ignored, and the button stays disabled.
			int value = rangeValue.getInt() + diff;
			if (value >= rangeValue.minValue && value <= rangeValue.maxValue) {
				setValue(value);
			}
			updateViews(true);
		}

		void commitText() {
			if (!userEdited) {
				updateViews(true);
				return;
			}
			try {
				// Parsed as long so an oversized entry still clamps; "99999999999" with a maximum
				// of 100 becomes 100. Non-numeric text changes nothing, and updateViews resets the
				// field.
				long value = Long.parseLong(editText.getText().toString());
				setValue((int)Math.max(rangeValue.minValue, Math.min(rangeValue.maxValue, value)));
			} catch (NumberFormatException ignored) {
			}
			updateViews(true);
		}

		void detach() {
			editText.removeTextChangedListener(this);
			editText.setOnFocusChangeListener(null);
			editText.setOnClickListener(null);
			editText.setOnEditorActionListener(null);
		}

		void finishInput() {
			commitText();
			if (editText.hasFocus()) {
				editText.clearFocus();
				((InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(editText.getWindowToken(), 0);
			}
			editText.setCursorVisible(false);
		}

		void setValue(int value) {
			// Skips values that are unchanged or that the change listener rejects; onRangeChanged
			// runs only after a write.
			if (value == rangeValue.getInt() || !callChangeListener(value)) {
				return;
			}
			rangeValue.setInt(value);
			onRangeChanged();
		}

		/**
		 * With false, the user's partial text is kept and only the summary and buttons are
		 * refreshed. A button is disabled at its bound or when the preference is disabled, and
		 * drawn at 30% alpha.
		 */
		void updateViews(boolean updateEditText) {
			suppressTextChange = true;
			int value = rangeValue.getInt();
			if (updateEditText) {
				editText.setText(String.valueOf(value));
				userEdited = false;
			}
			valueView.setText(formatValue(value));
			decreaseButton.setEnabled(isEnabled() && value > rangeValue.minValue);
			increaseButton.setEnabled(isEnabled() && value < rangeValue.maxValue);
			MdTintHelper.setViewAlpha(decreaseButton, decreaseButton.isEnabled() ? 1f : 0.3f);
			MdTintHelper.setViewAlpha(increaseButton, increaseButton.isEnabled() ? 1f : 0.3f);
			suppressTextChange = false;
		}
	}
}
