/*
 * Builds a clickable bottom-sheet row in code: a 24 dp icon, a single-line label that takes the
 * remaining width, and a switch. The switch stays hidden until setSwitchListener shows it. The
 * icon and text come from the android:src and android:text attributes when the row is inflated
 * from XML, or from the setters.
 */
package com.bravazo.gfolio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

/**
 * One row of a bottom sheet: an icon, a text and a switch shown only when a switch listener is set.
 * In XML: <com.bravazo.gfolio.BottomSheetItem android:id="..." android:src="@drawable/..." android:text="@string/..."/>
 */
public class BottomSheetItem extends LinearLayout
{
	private ImageView m_image = null;
	private TextView m_text = null;
	private SwitchCompat m_switch = null;

	public BottomSheetItem(Context context)
	{
		this(context, null);
	}

	public BottomSheetItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumHeight(dp(48));
		setPadding(dp(16), 0, dp(16), 0);
		setClickable(true);
		setFocusable(true);
		TypedValue background = new TypedValue();
		// The highlight comes from the theme's selectableItemBackground; if the theme lacks it,
		// the row has no background.
		if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true))
			setBackgroundResource(background.resourceId);

		m_image = new ImageView(context);
		LayoutParams imageParams = new LayoutParams(dp(24), dp(24));
		imageParams.setMargins(0, 0, dp(32), 0);
		addView(m_image, imageParams);

		m_text = new TextView(context);
		m_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		m_text.setSingleLine(true);
		// Zero width with weight 1 lets the text fill the space between the icon and the switch.
		addView(m_text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

		m_switch = new SwitchCompat(context);
		m_switch.setVisibility(View.GONE);
		addView(m_switch, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomSheetItem);
			m_image.setImageDrawable(a.getDrawable(R.styleable.BottomSheetItem_android_src));
			m_text.setText(a.getText(R.styleable.BottomSheetItem_android_text));
			a.recycle();
		}
	}

	/**
	 * Converts dp to pixels and truncates: at density 1.5, 48 dp gives 72 px and 3 dp gives 4.
	 */
	private int dp(int value)
	{
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	public void setText(CharSequence text)
	{
		m_text.setText(text);
	}

	public void setImageResource(int resId)
	{
		m_image.setImageResource(resId);
	}

	public void setSwitchListener(CompoundButton.OnCheckedChangeListener listener, boolean checked)
	{
		// The old listener is removed before the state is set, so the initial checked value fires
		// neither it nor the new one.
		m_switch.setOnCheckedChangeListener(null);
		m_switch.setChecked(checked);
		m_switch.setOnCheckedChangeListener(listener);
		m_switch.setVisibility(View.VISIBLE);
	}
}
