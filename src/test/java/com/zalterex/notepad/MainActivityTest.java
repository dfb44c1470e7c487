/*
 * Checks that the started app shows a visible toolbar installed as the support action bar with the
 * same title, and has the container that the other screens are placed in.
 */
package com.zalterex.notepad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithToolbarAsActionBarAndContainer() {
        MainActivity activity = TestSupport.startApp();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertNotNull(activity.getSupportActionBar());
        // String.valueOf makes a null title compare as "null" instead of throwing.
        assertEquals(String.valueOf(toolbar.getTitle()), String.valueOf(activity.getSupportActionBar().getTitle()));
        assertNotNull(activity.findViewById(R.id.container));
    }
}
