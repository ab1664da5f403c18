/*
 * Tests the notification screens: the group list, the app group's release notes with paging,
 * refresh and download of the newest app, and the message list with load-more. Each activity is
 * built with Robolectric, and rows are read from the adapter that the list's HeaderViewListAdapter
 * wraps. waitFor polls until the row counts match what the backend serves. The download test takes
 * the started intent into UpdateService, runs the service by hand, and compares the saved file
 * with the served APK.
 */
package module.home.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static standin.Screens.waitFor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zenrinex.madv.R;

import java.io.File;
import java.nio.file.Files;

import module.home.update.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NotificationActivitiesTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The download writes to external storage, which needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static ListAdapter rows(Activity activity) {
        ListView list = activity.findViewById(R.id.message_list);
        // The list adds header and footer views, so its adapter is a HeaderViewListAdapter; only
        // the wrapped adapter counts data rows alone.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static View row(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.message_list);
        // Builds a fresh row view for the position, which is enough for reading and clicking
        // without the list laying out its rows.
        return rows(activity).getView(position, null, list);
    }

    /** A finger dragged down from the top of the list and lifted. */
    private static void pullDown(Activity activity) {
        ListView list = activity.findViewById(R.id.message_list);
        // Every event shares one start time t; each move comes y/10 ms after t, so the up at t +
        // 200 falls after the last move at t + 120.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // Eleven moves from y 200 to 1200 in 100 px steps make a long downward drag.
        for (int y = 200; y <= 1200; y += 100) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + y / 10, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 1200, 0));
    }

    /**
     * Settings' notices: the groups (one page) and the app group's release notes, which page by
     * cursor (load more), refresh by a pull, and whose newest release is downloaded and offered
     * for install.
     */
    @Test
    public void releaseNotesPageAndNewestAppIsDownloaded() throws Exception {
        Activity first = Robolectric.buildActivity(NotificationFirstActivity.class).setup().get();
        waitFor("groups", () -> rows(first).getCount() == 2);
        // The groups are one page: no load-more footer.
        assertEquals(View.GONE, first.findViewById(R.id.xlistview_footer_content).getVisibility());
        View appGroup = row(first, 0);
        // The two groups come in no fixed order, so the test picks the row whose title is the app
        // notification text.
        if (!first.getString(R.string.soft_notification).equals(((TextView) appGroup.findViewById(R.id.msg_title)).getText())) {
            appGroup = row(first, 1);
        }
        appGroup.performClick();
        Intent notes = shadowOf(first).getNextStartedActivity();
        // Type 2 identifies the app group's release notes.
        assertEquals(2, notes.getIntExtra(NotificationSecondActivity.NOTIFICATION_TYPE, 0));

        Activity second = Robolectric.buildActivity(NotificationSecondActivity.class, notes).setup().get();
        waitFor("first page", () -> rows(second).getCount() == 10);
        second.findViewById(R.id.xlistview_footer_content).performClick();
        // Load more appends the next 3 notes, 13 in all; the pull then reloads only the first page
        // of 10.
        waitFor("second page", () -> rows(second).getCount() == 13);
        pullDown(second);
        waitFor("refreshed", () -> rows(second).getCount() == 10);
        View newest = row(second, 0);
        assertEquals("V2.1.0.210301", ((TextView) newest.findViewById(R.id.msg_version)).getText().toString());
        // Only the newest release shows a download button.
        assertEquals(View.GONE, row(second, 1).findViewById(R.id.msg_download_btn).getVisibility());

        newest.findViewById(R.id.msg_download_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick(); // on mobile data: continue
        waitFor("service started", () -> shadowOf(app).peekNextStartedService() != null);
        // The started intent is taken off the queue and run in a service built directly, because
        // Robolectric records started services without running them.
        Robolectric.buildService(UpdateService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor("install", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // content://<package>.fileprovider/external/... names a file under the external storage root.
        File apk = new File(android.os.Environment.getExternalStorageDirectory(), install.getData().getPath().replaceFirst("^/external/", ""));
        assertArrayEquals(Files.readAllBytes(new File("stubs/data/backend/files/app-2.1.0.210301.apk").toPath()), Files.readAllBytes(apk.toPath()));
    }

    /** The message list pages by the last message's id while a page comes back full. */
    @Test
    public void messagesLoadNextPage() throws Exception {
        Intent intent = new Intent(app, NotificationListActivity.class);
        intent.putExtra(NotificationListActivity.IS_FROM_UPDATE_DIALOG, false);
        Activity list = Robolectric.buildActivity(NotificationListActivity.class, intent).setup().get();
        // A full first page of 15 shows the footer; the next page, asked for from the last
        // message's id, replaces the list with 3 messages, and a page that short hides the footer.
        waitFor("messages", () -> rows(list).getCount() == 15);
        View footer = list.findViewById(R.id.xlistview_footer_content);
        assertEquals(View.VISIBLE, footer.getVisibility());
        footer.performClick();
        waitFor("next page", () -> rows(list).getCount() == 3);
        assertEquals(View.GONE, footer.getVisibility());
        assertEquals("New version", ((TextView) row(list, 0).findViewById(R.id.message_title)).getText().toString());
    }
}
