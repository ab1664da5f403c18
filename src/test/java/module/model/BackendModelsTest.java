package module.model;

import static module.home.HomeTestSupport.agreedAndGranted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static standin.Screens.idle;
import static standin.Screens.waitFor;

import android.app.Activity;
import android.view.View;

import com.zenrinex.madv.R;

import foundation.api.Api;
import foundation.fds.HttpResult;
import foundation.network.wrapper.HttpApi;
import foundation.network.wrapper.HttpApiResponse;

import java.util.ArrayList;
import java.util.List;

import module.home.activity.NotificationFirstActivity;
import module.protocol.AdAndSampleEntity;
import module.protocol.NetTestApi;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import plugin.debug.mockserver.MockServer;
import standin.BackendOutage;

@RunWith(RobolectricTestRunner.class)
public class BackendModelsTest {

    /** The network test reaches the backend and reports its rval. */
    @Test
    public void networkTest() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<HttpApi> replies = new ArrayList<>();
        NetTestModel model = new NetTestModel(activity);
        model.testNetwork((HttpApiResponse) replies::add);
        waitFor("reply", () -> replies.size() == 1);
        assertEquals(NetTestApi.class, replies.get(0).getClass());
        assertEquals(0, model.rval);
    }

    /** A reply that is not JSON fails the request: the notices stay empty and no consent change counts as done. */
    @Test
    public void malformedReply() throws Exception {
        agreedAndGranted();
        BackendOutage.replaced("<html>Service temporarily unavailable</html>", () -> {
            Activity notices = Robolectric.buildActivity(NotificationFirstActivity.class).setup().get();
            idle(1000);
            assertEquals(View.VISIBLE, notices.findViewById(R.id.tv_empty).getVisibility());
            HttpResult revoke = Api.getInstance().agreePrivacy(3);
            assertFalse(revoke.isOk());
        });
    }

    /** The debug mock server reads the protocol shipped in the assets and answers a model's request. */
    @Test
    public void mockServerProtocol() throws Exception {
        JSONObject versionCheck = MockServer.getInstance().getResponseObject("/index.php?cmd=versioncheck");
        assertEquals("2.1.0.210301", versionCheck.getJSONObject("result").getJSONObject("soft").getString("version_name"));
    }

    /** A device that decodes at most 1080 lines takes the larger of a sample's fluent streams. */
    @Test
    public void sampleStreamByResolution() throws Exception {
        ShadowBuild.setHardware("mt6752");
        AdAndSampleEntity.HeaderSample sample = new AdAndSampleEntity.HeaderSample(new JSONObject("{\"type\": 1, \"streamlist\": ["
                + "{\"resolution\": \"736x368\", \"videocodec\": \"libx264\", \"fileurl\": \"small.mp4\"},"
                + "{\"resolution\": \"1440x720\", \"videocodec\": \"libx264\", \"fileurl\": \"large.mp4\"}]}"));
        assertEquals("large.mp4", sample.url);
    }
}
