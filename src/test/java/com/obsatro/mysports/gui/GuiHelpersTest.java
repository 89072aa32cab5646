/*
 * Checks three GUI helpers under Robolectric: the dropdown adapter with a trailing hint entry, the
 * Bezier curve LatLongUtil draws between two points, and ExpandAnimation on a hidden layout. Each
 * test builds its own views or points and needs no app state.
 */
package com.obsatro.mysports.gui;

import android.app.Application;
import com.obsatro.mysports.MySportsApplication;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.obsatro.mysports.gui.adapter.DropdownAdapterData;
import com.obsatro.mysports.gui.adapter.DropdownAdapterWithHint;
import com.obsatro.mysports.gui.animation.ExpandAnimation;
import com.obsatro.mysports.util.LatLongUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
@Config(application = MySportsApplication.class)
public class GuiHelpersTest {

    @Test
    public void dropdownShowsItsHintUntilAnEntryIsPicked() {
        Application context = RuntimeEnvironment.getApplication();
        ArrayList<DropdownAdapterData> genders = new ArrayList<DropdownAdapterData>();
        genders.add(new DropdownAdapterData<String>("m", "Male"));
        genders.add(new DropdownAdapterData<String>("f", "Female"));
        DropdownAdapterWithHint<String> adapter = new DropdownAdapterWithHint<String>(context,
                android.R.layout.simple_spinner_item, genders, "Gender");
        Spinner spinner = new Spinner(context);
        spinner.setAdapter(adapter);
        // Selecting position getCount() picks the hint; the count is 2, so the hint sits at
        // position 2, just past the real entries.
        spinner.setSelection(adapter.getCount());

        assertEquals(2, adapter.getCount());
        DropdownAdapterData hint = (DropdownAdapterData) spinner.getSelectedItem();
        // The hint entry has a null id, so code reading the selection can tell that no real value
        // was picked.
        assertNull(hint.getId());
        assertEquals("Gender", ((TextView) adapter.getView(2, null, spinner)).getText().toString());

        spinner.setSelection(1);
        assertEquals("f", ((DropdownAdapterData) spinner.getSelectedItem()).getId());
    }

    @Test
    public void shotCurveRunsFromStartToEnd() {
        LatLng tee = new LatLng(52.0, 4.0);
        LatLng green = new LatLng(52.002, 4.001);
        // With a bend of 0.0 the points lie on the straight line from tee to green.
        ArrayList<LatLng> straight = LatLongUtil.bezier(tee, green, 0.0, true);
        assertEquals(tee.latitude, straight.get(0).latitude, 1e-12);
        assertEquals(green.longitude, straight.get(straight.size() - 1).longitude, 1e-12);
        LatLng middle = straight.get(straight.size() / 2);
        // The point at index size/2 lies half way: 52.0 + 0.002/2 = 52.001 and 4.0 + 0.001/2 =
        // 4.0005.
        assertEquals(52.001, middle.latitude, 1e-9);
        assertEquals(4.0005, middle.longitude, 1e-9);

        // Heading north, a curve bent to the left passes west of the straight line.
        LatLng bentMiddle = LatLongUtil.bezier(tee, new LatLng(52.002, 4.0), 0.25, true).get(10);
        // Here the end point is due north of the tee on the same longitude, so any westward shift
        // at index 10 comes from the 0.25 bend.
        assertEquals(true, bentMiddle.longitude < 4.0);
    }

    @Test
    public void expandShowsTheLayoutAndEndsWrappingItsContent() {
        Application context = RuntimeEnvironment.getApplication();
        LinearLayout parent = new LinearLayout(context);
        LinearLayout login = new LinearLayout(context);
        login.addView(new TextView(context));
        parent.addView(login, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 120));
        login.setVisibility(View.GONE);

        // Constructing the animation already makes the view visible at height 0, so it grows from
        // nothing.
        ExpandAnimation animation = new ExpandAnimation(login);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals(0, login.getLayoutParams().height);
        animation.setDuration(100);
        // A transformation at time 0 starts the animation, and one at 200 ms, twice the 100 ms
        // duration, ends it.
        animation.getTransformation(0, new Transformation());
        animation.getTransformation(200, new Transformation());
        // The final height is WRAP_CONTENT, not a fixed pixel value, so the content sets the size.
        assertEquals(LinearLayout.LayoutParams.WRAP_CONTENT, login.getLayoutParams().height);
    }
}
