/*
 * Runs each job of every listed screen as a user would. Each test first opens the screen by
 * tapping its title in the home list and waits until the screen's recycler holds rows. It then
 * drives views, option items and long-press menu entries, and checks views, dialogs, toasts and
 * started intents. A screen's arrays are found by name, for example "Audio302017_track_titles", so
 * each listed screen needs titles, types, files and descriptions arrays and an "_activity_title"
 * string. Work in the background is awaited with bounded loops of AppHost.idle, and rows are read
 * after a short main-looper idle so the latest change is laid out.
 */
package com.valmelia.wsfdffghhfff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.test.platform.app.InstrumentationRegistry;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of each screen, run from the home screen as a user would: one test a job.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenJobsTest {
    /**
     * One run per screen, labelled with its name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
            {"Audio302017"},
            {"Audio302035"},
            {"Audio302049"},
            {"Audio302056"},
            {"Audio302057"},
            {"Audio302058"},
            {"Audio302059"},
            {"Audio302060"},
            {"Audio302061"},
            {"Audio302062"},
            {"Audio302064"},
            {"Audio302080"},
            {"Audio302083"},
            {"Audio302085"},
            {"Audio302087"}, {"Audio302089"}, {"Audio302090"}, {"Audio302091"}, {"Audio302092"}, {"Audio302094"},
            {"Audio302097"}, {"Audio302098"}, {"Audio302099"}, {"Audio302101"}, {"Audio302102"}, {"Audio302103"}, {"Audio302105"},
            {"Audio302106"}, {"Audio302107"}, {"Audio302108"}, {"Audio302112"}, {"Audio302113"},
            {"Audio302115"}, {"Audio302118"}, {"Audio302120"}, {"Audio302122"}, {"Audio302123"},
            {"Audio302124"}, {"Audio302126"}, {"Audio302127"}, {"Audio302129"}, {"Audio302130"}, {"Audio302131"}, {"Audio302132"},
            {"Audio302133"}, {"Audio302136"}, {"Audio302138"}, {"Audio302139"}, {"Audio302140"},
            {"Audio302145"},
        });
    }

    private final String screen;
    private Activity activity;

    public ScreenJobsTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void openFromHome() throws Exception {
        AppHost.start();
        Activity home = AppHost.open(HomeActivity.class, null);
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        // res returns 0 for a missing name, and getString(0) then throws, failing that run.
        String title = home.getString(res("string", screen + "_activity_title"));
        for (int i = 0; i < list.getCount(); i++) {
            if (title.equals(list.getItemAtPosition(i).toString())) {
                // Every row whose text matches is clicked; the next assertion checks which screen
                // actually opened.
                list.performItemClick(null, i, i);
            }
        }
        activity = AppHost.openNext(home);
        // The opened activity's simple class name must equal the parameter, for example
        // "Audio302017".
        assertEquals(screen, activity.getClass().getSimpleName());
        // With null as old, this waits only for a non-empty adapter.
        awaitRows(null);
    }

    @Test
    public void rowsComeFromTheArraysAndRefreshReexpands() {
        List<String> titles = Arrays.asList(array("titles"));
        // A screen counts as expandable when any entry of its types array is "playlist".
        boolean expandable = Arrays.asList(array("types")).contains("playlist");
        List<String> rows = rowTitles();
        // When nothing expands, the rows must equal the titles array exactly and in order.
        if (!expandable) {
            assertEquals(titles, rows);
            return;
        }
        // the playlist row is replaced by the tracks of its M3U file
        assertTrue(rows.toString(), rows.containsAll(titles.subList(0, titles.size() - 1)) && rows.size() > titles.size());
        AudioItem first = item(0);
        // awaitRows(first) waits until row 0 is a different AudioItem object than before.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
        awaitRows(first);
        assertEquals(rows, rowTitles());
        // assertNotSame checks identity: the titles are the same, but the items are new objects.
        assertNotSame(first, item(0));
    }

    @Test
    public void playPauseStopPreviousAndNext() {
        // Row 1 is played; every screen's second track is expected to last 30 s, which shows as
        // "0:30" with a seek bar max of 30000 ms.
        row(1).performClick();
        AppHost.idle();
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertTrue(isCurrent(1));
        assertEquals("0:30", text(R.id.time_total));
        assertEquals(30000, ((SeekBar) view(R.id.seekbar)).getMax());
        assertTrue(text(R.id.track_title), text(R.id.track_title).contains(array("titles")[1]));

        click(R.id.pause);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // While paused, time_current's visibility must change within 600 ms of main-looper time.
        int visibility = view(R.id.time_current).getVisibility();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNotEquals(visibility, view(R.id.time_current).getVisibility());

        click(R.id.play);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());
        // next from row 1 marks row 2 current, and prev returns to row 1, so each screen needs at
        // least three rows.
        click(R.id.next);
        assertTrue(isCurrent(2));
        click(R.id.prev);
        assertTrue(isCurrent(1));
        // Stop shows play again and resets the current time to "0:00".
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        AppHost.idle();
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenusAreKept() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // The toasts confirm each indicator tap: the first shuffle tap turns shuffle on, and the
        // repeat tap repeats the current song.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // The menu then sets repeat-all and shuffle off, and one more indicator tap turns shuffle
        // back on.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        click(R.id.indicator_shuffle);
        // Opens the screen anew from home; the checked menu items must still show shuffle on and
        // repeat all.
        openFromHome();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Called before reading so the items' checked states reflect the modes.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoOfAnAssetARemoteFileAndAStream() {
        // Registers artist metadata for row 1's file, so its info shows the artist and hides the
        // album heading and the stream text.
        ShadowMediaMetadataRetriever.addMetadata(array("files")[1], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        contextItem(1, R.string.audio_context_menu_track_info);
        assertEquals("Tone Maker", infoText(R.id.artist_text));
        assertEquals(View.GONE, info(R.id.album_heading).getVisibility());
        assertEquals(View.GONE, info(R.id.shoutcast_text).getVisibility());
        closeInfo();

        // Row 0's info shows the title and description from the arrays, without an artist heading.
        contextItem(0, R.string.audio_context_menu_track_info);
        assertEquals(array("titles")[0], infoText(R.id.title_text));
        assertEquals(array("descriptions")[0], infoText(R.id.description_text));
        assertEquals(View.GONE, info(R.id.artist_heading).getVisibility());
        closeInfo();

        contextItem(2, R.string.audio_context_menu_track_info);
        // (?s) lets . match line breaks: the title must be followed by whitespace and then a line
        // starting "tone-".
        assertTrue(infoText(R.id.title_text), infoText(R.id.title_text).matches("(?s)" + array("titles")[2] + "\\s+tone-.*"));
        assertTrue(infoText(R.id.shoutcast_text).startsWith(activity.getString(R.string.metadata_status_online)));
        assertEquals(View.GONE, info(R.id.year_line).getVisibility());
    }

    @Test
    public void setAsRingtoneNotificationAndAlarmSound() {
        // Mounted storage with WRITE_EXTERNAL_STORAGE denied makes the first pass ask for that
        // permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        int[] labels = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound, R.string.audio_context_menu_alarm_sound};
        // The same steps run for each of the three kinds on row 0; storage is granted only on the
        // first pass and stays granted.
        for (int i = 0; i < types.length; i++) {
            // Write-settings is denied before each kind, so every pass shows the prompt that leads
            // to the system page.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
            contextItem(0, labels[i]);
            // the write-settings step: the screen asks, then opens the system page
            clickPositive();
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
            // Write-settings is allowed before the result is delivered, as when returning from the
            // system page.
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
            shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
            AppHost.idle();
            if (i == 0) {
                // the storage step, asked for once: the grant stays
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
                AppHost.idle();
            }
            // A non-null default URI for the type shows the sound was set; the kind's label is the
            // failure message.
            assertTrue(activity.getString(labels[i]), RingtoneManager.getActualDefaultRingtoneUri(activity, types[i]) != null);
        }
    }

    @Test
    public void shareFromTheMenuAndTheShareAction() {
        // The menu's share carries row 1's title, and the share option item after playing row 2
        // carries row 2's title.
        contextItem(1, R.string.audio_context_menu_share);
        assertTrue(sharedText().contains(array("titles")[1]));
        row(2).performClick();
        AppHost.idle();
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertTrue(sharedText().contains(array("titles")[2]));
    }

    @Test
    public void recreatedScreenKeepsTheInfoDialogAndTitle() {
        row(1).performClick();
        AppHost.idle();
        // Read after playing row 1 and compared again after recreation.
        String nowPlaying = text(R.id.track_title);
        contextItem(0, R.string.audio_context_menu_track_info);
        CharSequence title = activity.getTitle();
        // Saves state, builds a new instance with the same intent and state, then idles.
        recreate();
        assertEquals(title.toString(), activity.getTitle().toString());
        assertEquals(nowPlaying, text(R.id.track_title));
        // Row 0's info dialog must still be showing on the new instance.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(array("titles")[0], infoText(R.id.title_text));
    }

    @Test
    public void recreatedWhileTrackInfoIsFetchedShowsIt() {
        // the screen turns before the asset's info is read; an expandable list is still loading
        selectContextItem(0, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        activity = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state).get();
        // the platform shows the progress dialog again, as Robolectric doesn't
        activity.showDialog(3);
        // infoText waits out the progress dialog before reading the title.
        assertEquals(array("titles")[0], infoText(R.id.title_text));
    }

    @Test
    public void screenStoppedBeforeItsServicesConnectUnbindsThem() {
        List<ServiceConnection> bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        // Count of bound connections before a second instance runs its full lifecycle.
        int before = bound.size();
        // create, start, stop and destroy run with no idle in between, and the count must then be
        // back to before.
        Robolectric.buildActivity(activity.getClass(), activity.getIntent()).create().start().stop().destroy();
        assertEquals(before, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    private void recreate() {
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
        // Work queued by the new instance's setup runs here, before the test reads its views.
        activity = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state).get();
        AppHost.idle();
    }

    /**
     * getIdentifier returns 0 when no resource has that name and type.
     */
    private int res(String type, String name) {
        Context context = RuntimeEnvironment.getApplication();
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private String[] array(String kind) {
        // For example, kind "titles" on Audio302017 reads Audio302017_track_titles.
        return activity.getResources().getStringArray(res("array", screen + "_track_" + kind));
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private AudioItem item(int position) {
        return (AudioItem) ((PlaylistAdapter) recycler().getAdapter()).getItem(position);
    }

    /** The manager works on its own thread: waits until the list holds rows other than old's. */
    private void awaitRows(AudioItem old) {
        // Compares by identity; after 100 rounds the loop ends even without rows, and later
        // assertions then fail.
        for (int i = 0; i < 100 && (recycler().getAdapter() == null || recycler().getAdapter().getItemCount() == 0 || item(0) == old); i++) {
            AppHost.idle();
        }
    }

    private List<String> rowTitles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler().getAdapter().getItemCount(); i++) {
            titles.add(item(i).title);
        }
        return titles;
    }

    /** The row's view, after the frame that lays out the list's latest change. */
    private View row(int position) {
        // 20 ms of main-looper time lets the recycler lay out. A row that is not laid out has no
        // view holder, which would give a NullPointerException.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        return recycler().findViewHolderForAdapterPosition(position).itemView;
    }

    private boolean isCurrent(int position) {
        TextView title = (TextView) row(position).findViewById(R.id.row_title);
        // The current row is the one whose row_title is bold; a null typeface counts as not
        // current.
        return title.getTypeface() != null && title.getTypeface().getStyle() == Typeface.BOLD;
    }

    /** Opens the row's long-press menu, picks the entry with the given title and runs the app until it is quiet. */
    private void contextItem(int position, int titleRes) {
        selectContextItem(position, titleRes);
        AppHost.idle();
    }

    private void selectContextItem(int position, int titleRes) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        // Counting matches makes a missing or a duplicated entry fail, with the entry's title as
        // the message.
        int found = 0;
        for (int i = 0; i < menu.size(); i++) {
            if (activity.getString(titleRes).equals(menu.getItem(i).getTitle().toString())) {
                activity.onContextItemSelected(menu.getItem(i));
                found++;
            }
        }
        assertEquals(activity.getString(titleRes), 1, found);
    }

    /** The info dialog, once the lookup in the background has replaced the progress dialog. */
    private View info(int id) {
        // Up to 100 idles while the latest dialog is still the ProgressDialog.
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() instanceof ProgressDialog; i++) {
            AppHost.idle();
        }
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private String infoText(int id) {
        return ((TextView) info(id)).getText().toString();
    }

    /**
     * OK on the info dialog. The platform prepares a managed dialog on every show, Robolectric only
     * on the first: removing it here lets the next show prepare it again, as a device does.
     */
    private void closeInfo() {
        clickPositive();
        activity.removeDialog(2);
    }

    /**
     * The latest dialog must be an appcompat AlertDialog; its positive button is clicked, then the
     * app idles.
     */
    private void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    private String sharedText() {
        // Each call takes the next started intent in turn, so the two share checks read different
        // intents.
        Intent send = shadowOf(activity).getNextStartedActivity();
        // A chooser wraps the SEND intent in EXTRA_INTENT, and that inner intent is what gets
        // checked.
        if (Intent.ACTION_CHOOSER.equals(send.getAction())) {
            send = send.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Each click is followed by AppHost.idle, as contextItem and clickPositive also do.
     */
    private void click(int id) {
        view(id).performClick();
        AppHost.idle();
    }
}
