/*
 * Robolectric test of the menu activity Activity000. Its list must show one row per entry of
 * R.array.activity_000_classes, and the Email9030 row must carry that activity's title. A click on
 * that row must start a SENDTO intent whose mailto address, recipient array, subject and body all
 * come from the Email9030 string resources.
 */
package com.mivorio.dev130378.app278986;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Activity000Test {

    @Test
    public void listsTheMenuArrayAndSendsTheEmail() {
        Activity000 menu = Robolectric.setupActivity(Activity000.class);
        String[] classes = menu.getResources().getStringArray(R.array.activity_000_classes);
        ListView list = menu.getListView();
        assertEquals(classes.length, list.getAdapter().getCount());
        String[] labels = new String[classes.length];
        for (int i = 0; i < classes.length; i++) {
            labels[i] = (String) list.getAdapter().getItem(i);
        }
        // indexOf gives -1 if the array has no Email9030 entry, and labels[-1] then throws instead
        // of failing an assertion.
        int email = java.util.Arrays.asList(classes).indexOf("Email9030");
        assertEquals(menu.getString(R.string.Email9030_activity_title), labels[email]);

        // The click takes a row position; getNextStartedActivity returns the intent that the click
        // started.
        shadowOf(list).performItemClick(email);
        Intent sent = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:" + menu.getString(R.string.Email9030_address), sent.getDataString());
        assertArrayEquals(new String[]{menu.getString(R.string.Email9030_address)},
                sent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(menu.getString(R.string.Email9030_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(menu.getString(R.string.Email9030_text), sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
