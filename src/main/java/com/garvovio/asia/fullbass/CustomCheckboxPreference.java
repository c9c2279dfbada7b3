/*
 * Checkbox preference that behaves like the support-library CheckBoxPreference, except that its
 * title view may span several lines.
 */
package com.garvovio.asia.fullbass;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
	/**
	 * Each constructor passes straight through to CheckBoxPreference, so the preference can be
	 * created in code or inflated from XML.
	 */
	public              CustomCheckboxPreference(Context context)
	{
		super(context);
	}

	public              CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public              CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public              CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle, int defRes)
	{
		super(context, attrs, defStyle, defRes);
	}

	/**
	 * Lets the title wrap onto several lines
	 */
	@Override
	public final void onBindViewHolder(android.support.v7.preference.PreferenceViewHolder holder)
	{
		super.onBindViewHolder(holder);

		final TextView title = (TextView) holder.findViewById(android.R.id.title);

		// The title view is found by the platform id and changed only if the bound layout contains
		// one.
		if (title != null) {
			title.setSingleLine(false);
		}
	}
}
