/*
 * TextView for titles that allows line breaks after underscores and dashes by inserting zero-width
 * spaces through one shared stateless transformation, and ends overflowing text with an ellipsis.
 * During measurement it lays out the transformed text itself. If a visible line other than the
 * last ends mid-word, it lowers the effective line limit to that line, so an ellipsis appears
 * instead of a split word. The requested limit stays in maxLines, and only the effective one
 * reaches TextView.
 */
package org.zenvovel.library.bookshelf.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.text.BreakIterator;

public final class BookTitleView extends TextView {
	public BookTitleView(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.textViewStyle);
	}

	public BookTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setTransformationMethod(transformation);
		setEllipsize(TextUtils.TruncateAt.END);
		if (Build.VERSION.SDK_INT >= 23) {
			// Simple breaking with no hyphenation matches the layout built in onMeasure, so its
			// line ends agree with the drawn ones.
			setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
			setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
		}
	}

	// Вставляет \u200b после '_' и тире, чтобы разрешить перенос строки в этих местах.
	private static final TransformationMethod transformation = new TransformationMethod() {
		@Override
		public CharSequence getTransformation(CharSequence source, View view) {
			if (source == null) {
				return null;
			}

			SpannableStringBuilder workSource = null; // Создаётся только при первой вставке.

			// Scans backwards from the second-to-last character, so an insertion never shifts an
			// index still to be visited. No break is added after the final character, and text
			// shorter than two characters comes back as is.
			for (int idx = source.length() - 2; idx >= 0; --idx) {
				final char ch = source.charAt(idx);
				if (ch =='_' ||
						(Character.getType(ch) == Character.DASH_PUNCTUATION && ch != 0x2011)) {
					if (source.charAt(idx + 1) == '\u200b') {
						// Разрыв уже вставлен.
						continue;
					}
					if (workSource == null) {
						workSource = new SpannableStringBuilder(source);
					}
					workSource.insert(idx + 1, "\u200b");
				}
			}

			if (workSource != null) {
				return workSource;
			} else {
				return source;
			}
		}

		@Override
		public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {
			// do nothing
		}
	};

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// The line cap in onMeasure depends on the text, so new text must force a fresh measure.
		requestLayout();
	}

	private int maxLines;

	@Override
	public void setMaxLines(int maxLines) {
		this.maxLines = maxLines;
		super.setMaxLines(maxLines);
	}

	{
		// Runs after the TextView constructor, so maxLines starts from the limit that constructor
		// applied.
		maxLines = getMaxLines();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int horizontalPadding = getCompoundPaddingLeft() + getCompoundPaddingRight();
		final int rawWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int measuredWidth = rawWidth - horizontalPadding;
		int newMaxLines = maxLines;

		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED &&
				measuredWidth > 0 &&
				maxLines > 1 &&
				!TextUtils.isEmpty(getText())) {
			final CharSequence source = transformation.getTransformation(getText(), this);

			StaticLayout layout;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				layout = StaticLayout.Builder.obtain(source, 0, source.length(), getPaint(), measuredWidth)
						.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
						.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE)
						.setTextDirection(getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? TextDirectionHeuristics.FIRSTSTRONG_RTL : TextDirectionHeuristics.FIRSTSTRONG_LTR)
						.setMaxLines(maxLines)
						.build();
			} else {
				layout = new StaticLayout(source, getPaint(), measuredWidth, Layout.Alignment.ALIGN_NORMAL, 1.f, 0.f, false);
			}

			BreakIterator bounder = BreakIterator.getLineInstance(getTextLocale());
			bounder.setText(source.toString());

			// Если строка разорвана не на границе слова, число строк ограничивается этой строкой.
			for (int idx = 0, max = Math.min(maxLines, layout.getLineCount()) - 1; idx < max; ++idx) {
				if (!bounder.isBoundary(layout.getLineEnd(idx))) {
					newMaxLines = idx + 1;
					break;
				}
			}
		}

		// When the checks above fail, newMaxLines equals the requested maxLines, which lifts any
		// earlier cap; super.setMaxLines leaves the requested value untouched.
		if (getMaxLines() != newMaxLines) {
			super.setMaxLines(newMaxLines);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
