/*
 * Checks under Robolectric that binding a CustomCheckboxPreference to a view holder turns off
 * single-line mode on a title TextView, so a long title can wrap. The holder wraps a row built by
 * hand, and the title is asserted single-line before binding so the last assertion shows a change
 * made by the bind.
 */
package com.garvovio.asia.fullbass;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceViewHolder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Constructor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void boundTitleWraps() throws Exception {
        LinearLayout row = new LinearLayout(TestSupport.context());
        TextView title = new TextView(TestSupport.context());
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        row.addView(title);
        Constructor<PreferenceViewHolder> holder =
                PreferenceViewHolder.class.getDeclaredConstructor(View.class);
        // The constructor is reached by reflection and made accessible, so a holder around this
        // exact row can be built even if that constructor is not public.
        holder.setAccessible(true);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(TestSupport.context());
        preference.setTitle("A long title for the bass boost setting");
        assertTrue(title.isSingleLine());

        preference.onBindViewHolder(holder.newInstance(row));

        assertFalse(title.isSingleLine());
    }
}
