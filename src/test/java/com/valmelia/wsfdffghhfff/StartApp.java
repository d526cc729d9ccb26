/*
 * Produces a screenshot and a text dump instead of assertions: the opened activity, or the one a
 * clicked home row leads to, is drawn to a PNG and its view tree is walked by printTexts.
 */
package com.valmelia.wsfdffghhfff;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this machine (not one of the tests):
 * {@code mvn -B -q test -Dtest=StartApp [-Dscreen=Audio302017]}. It starts the home screen in
 * Robolectric through AppHost, taps the row of the screen named by -Dscreen, if any, writes
 * target/screenshot.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        AppHost.start();
        Activity shown = AppHost.open(HomeActivity.class, null);
        String screen = System.getProperty("screen", "");
        if (!screen.isEmpty()) {
            // Reflection on R.string turns the screen name into a resource id, so
            // -Dscreen=Audio302017 reads Audio302017_activity_title; an unknown name throws
            // NoSuchFieldException before the list is searched.
            String title = shown.getString(R.string.class.getField(screen + "_activity_title").getInt(null));
            ListView list = (ListView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
            int row = 0;
            // Rows match by their adapter item's toString, which must equal the title exactly;
            // with no match, row ends at getCount.
            while (row < list.getCount() && !title.equals(list.getItemAtPosition(row).toString())) {
                row++;
            }
            if (row == list.getCount()) {
                throw new IllegalArgumentException("the home screen has no row for " + screen);
            }
            // A null view is passed, so only the list's click listener sees the row;
            // AppHost.openNext then yields the screen to capture.
            list.performItemClick(null, row, row);
            shown = AppHost.openNext(shown);
        }
        View root = shown.getWindow().getDecorView();
        // The decor view must already be laid out, because a zero width or height makes
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screenshot.png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + shown.getClass().getSimpleName() + ", screenshot: " + png);
        printTexts(root);
    }

    private static void printTexts(View view) {
        // isShown also skips texts inside any hidden ancestor, and the walk is depth-first in
        // child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
