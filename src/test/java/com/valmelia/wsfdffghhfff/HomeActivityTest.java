/*
 * Checks the home screen under Robolectric. Its list must show, in the order the package manager
 * reports the activities, the title string of every declared activity whose simple name starts
 * with "Audio302". Tapping a row must open that screen, and the screen's Up item must start
 * HomeActivity again and finish. The expected titles are looked up by reflection on R.string, so
 * each such activity needs a string named after it with the "_activity_title" suffix.
 */
package com.valmelia.wsfdffghhfff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @Test
    public void listsTheScreensByTitle() throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        List<String> expected = new ArrayList<>();
        // The activities come back in the order the package manager lists them, and assertEquals
        // on lists compares order, so the rows must follow that same order.
        for (ActivityInfo info : home.getPackageManager().getPackageInfo(home.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
            // Keeps the simple class name: lastIndexOf finds the last dot and +1 starts just after
            // it; a name with no dot gives -1 + 1 = 0, which keeps the whole name.
            String screen = info.name.substring(info.name.lastIndexOf('.') + 1);
            if (screen.startsWith("Audio302")) {
                // getField throws NoSuchFieldException when a matching screen has no title string,
                // so the test fails instead of skipping that screen.
                expected.add(home.getString(R.string.class.getField(screen + "_activity_title").getInt(null)));
            }
        }
        // The list is taken as the first child of the content frame, so it must be the root view
        // the activity sets.
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            shown.add(list.getItemAtPosition(i).toString());
        }
        // Without this guard, two empty lists would pass the equality check below.
        assertFalse(expected.isEmpty());
        assertEquals(expected, shown);
    }

    @Test
    public void tappingARowOpensThatScreenAndUpReturnsHome() throws Exception {
        AppHost.start();
        HomeActivity home = AppHost.open(HomeActivity.class, null);
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // The last row is the one tapped; for example, row 49 when the list holds 50.
        int row = list.getCount() - 1;
        shadowOf(list).performItemClick(row);
        Activity screen = AppHost.openNext(home);
        assertEquals(list.getItemAtPosition(row).toString(), screen.getTitle().toString());

        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up does more than finish: it also starts HomeActivity, and the screen is then finishing.
        assertEquals(HomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
