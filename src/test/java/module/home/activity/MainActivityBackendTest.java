/*
 * Checks what MainActivity does with the backend when it starts: it caches the SD-card white list,
 * uploads GL shader patch results, and offers the app update again only after the wait that
 * follows a cancel. Each test starts MainActivity one or more times through startMain. It then
 * polls with waitFor, or lets queued work run with idle, before asserting on database rows, on
 * requests recorded by StandIns.backend, or on the dialogs shown so far.
 */
package module.home.activity;

import static module.home.HomeTestSupport.app;
import static module.home.HomeTestSupport.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static standin.Screens.idle;
import static standin.Screens.waitFor;

import android.app.Dialog;
import android.widget.TextView;

import com.zenrinex.madv.R;
import com.zenrinex.madv.model.SDCardWhiteListCache;

import foundation.activeandroid.query.Select;
import foundation.helper.SystemInfo;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendOutage;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainActivityBackendTest {

    /**
     * Reads every cached white-list row ordered by updateTime, so index 2 is the last-updated of
     * the three rows the server sends.
     */
    private static List<SDCardWhiteListCache> cards() {
        return new Select().from(SDCardWhiteListCache.class).orderBy("updateTime").execute();
    }

    /** Each start replaces the cached SD-card white list with the server's; a later start, online or not, keeps it. */
    @Test
    public void whiteListCachedAcrossStarts() throws Exception {
        startMain();
        // Polls instead of asserting at once, because the white list arrives asynchronously after
        // the start.
        waitFor("white list", () -> cards().size() == 3);
        assertEquals("SDXC 128GB U3", cards().get(2).sdName);
        startMain();
        idle(1000);
        assertEquals(3, cards().size());
        // A start with the backend down must not wipe the cache, so the row count is still 3
        // afterwards.
        BackendOutage.down(() -> {
            startMain();
            idle(1000);
        });
        assertEquals(3, cards().size());
    }

    /** After the GL auto-fix was switched on, the start reports the shader patches that worked and those that did not. */
    @Test
    public void gpuDiagnosisUploaded() throws Exception {
        SystemInfo.setGLAutoFixStarted(true);
        SystemInfo.setGLInfoUploadingAgreed(true);
        SystemInfo.addValidGLShaderFlag(1);
        SystemInfo.addInvalidGLShaderFlag(4);
        // Counts the uploads recorded before this start, so the new upload is the one at index
        // sent even if earlier starts also uploaded.
        int sent = StandIns.backend.received("upload_gpuinfo").size();
        startMain();
        waitFor("upload", () -> StandIns.backend.received("upload_gpuinfo").size() > sent);
        Map<String, String> info = StandIns.backend.received("upload_gpuinfo").get(sent);
        JSONArray patches = new JSONArray(info.get("patch_results"));
        assertEquals(2, patches.length());
        // One valid flag (1) and one invalid flag (4) give two entries; the invalid one is sent
        // with works "0", and both values are strings.
        assertTrue(patches.toString().contains("{\"patch\":\"4\",\"works\":\"0\"}"));
        assertTrue(info.get("uuid").length() > 0);
    }

    /**
     * Collects every dialog shown so far whose tv_title matches the update title; ShadowDialog
     * keeps earlier dialogs, so the count grows by one with each prompt.
     */
    private static List<Dialog> updatePrompts() {
        String title = app().getString(R.string.soft_update_title);
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.tv_title) != null
                && title.equals(((TextView) d.findViewById(R.id.tv_title)).getText().toString())).collect(Collectors.toList());
    }

    /** A cancelled app update is offered again only on a later day and more than 6 h after the cancel. */
    @Test
    public void updatePromptWaitsAfterCancel() throws Exception {
        startMain();
        waitFor("update prompt", () -> updatePrompts().size() == 1);
        updatePrompts().get(0).findViewById(R.id.tv_cancel).performClick();
        startMain();
        idle(1000);
        // Still one, because the start right after the cancel shows no new prompt.
        assertEquals(1, updatePrompts().size());
        // Moves the cancel time back 30 hours (30 * 3600 * 1000 ms), which is both a different day
        // and more than 6 hours ago, so the next start prompts again and makes two prompts in
        // total.
        SystemInfo.setLatestCancelDownloadTime(app(), new Date(System.currentTimeMillis() - 30 * 3600 * 1000L));
        startMain();
        waitFor("prompt again", () -> updatePrompts().size() == 2);
    }
}
