/*
 * Robolectric tests of TitanService driving the SDK. Creating TitanService starts the SDK, whose
 * thread sends a config intent to SupervisorService and then binds it. Destroying TitanService
 * stops the SDK, which unbinds and stops the supervisor. AndroidHost plays Android's side, and
 * sdkSentIntent takes each start together with its bind record, so the tests read the intents in
 * order. The SDK is driven through static calls, so each test leaves it stopped.
 */
package io.obsavex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vip.z4k.android.sdk.service.AndroidHost.app;
import static vip.z4k.android.sdk.service.AndroidHost.sdkSentIntent;

import android.app.NotificationManager;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import vip.z4k.android.sdk.TitanSdk;
import vip.z4k.android.sdk.service.AndroidHost;
import vip.z4k.android.sdk.service.SupervisorService;

@RunWith(RobolectricTestRunner.class)
public class TitanServiceTest {

    @Test
    public void onCreateStartsSdkAndSendsConfigToSupervisor() throws Exception {
        // The supervisor must exist before TitanService is created, so that the bind the SDK makes
        // from its thread is answered with this supervisor's binder.
        ServiceController<SupervisorService> supervisor = AndroidHost.createSupervisor();
        ServiceController<TitanService> titan = Robolectric.buildService(TitanService.class).create();

        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        // Creating TitanService puts it in the foreground with notification id 1 on a channel
        // named "1".
        assertNotNull(notifications.getNotificationChannel("1"));
        assertEquals(1, shadowOf(titan.get()).getLastForegroundNotificationId());

        Intent sent = sdkSentIntent();
        assertEquals(SupervisorService.class.getName(), sent.getComponent().getClassName());
        JSONObject config = new JSONObject(sent.getStringExtra("cust_configs"));
        // 65560 is 0x00010018 in hex, the same digits that end the vendor value.
        assertEquals(65560, config.getInt("customer_id"));
        assertEquals(2000, config.getInt("disk_quota"));
        assertEquals("titan/00010018", config.getString("vendor"));

        // Android's part: the supervisor runs with that intent and its core takes the config.
        AndroidHost.start(supervisor, sent);
        // A non-empty peerId shows that the core loaded, because without a core the binder answers
        // with an empty string.
        assertEquals(0, AndroidHost.remote(supervisor).dataPort());
        assertFalse(AndroidHost.remote(supervisor).peerId().isEmpty());

        // TitanService is destroyed first, so the SDK unbinds and stops the supervisor before the
        // supervisor itself is torn down.
        titan.destroy();
        supervisor.destroy();
    }

    @Test
    public void startRefusesZeroCustomerNullContextAndSecondStart() {
        ShadowApplication host = shadowOf(app());
        // A customer id of 0 makes start refuse. A valid id is then set, so the next start fails
        // only on its null context.
        TitanSdk.setCustomerId(0);
        TitanSdk.start(app());
        TitanSdk.setCustomerId(0x00010018);
        TitanSdk.start(null);
        // A refused start leaves the SDK stopped, so stop has nothing to unbind.
        TitanSdk.stop();
        // Neither refused start sent an intent or bound anything.
        assertNull(sdkSentIntent());
        assertTrue(host.getUnboundServiceConnections().isEmpty());

        TitanSdk.start(app());
        assertNotNull(sdkSentIntent());
        // A second start while the SDK is running sends no new intent.
        TitanSdk.start(app());
        assertNull(sdkSentIntent());
        TitanSdk.stop();
    }

    @Test
    public void onDestroyStopsSdkOnceAndStartWorksAgain() {
        ShadowApplication host = shadowOf(app());
        // Stopping an SDK that never started stops no service.
        TitanSdk.stop();
        assertNull(host.getNextStoppedService());

        ServiceController<TitanService> titan = Robolectric.buildService(TitanService.class).create();
        // Takes the start and bind records, so the next stopped-service record can only come from
        // destroy.
        sdkSentIntent();
        host.getNextStoppedService(); // start stops any running supervisor first
        titan.destroy();
        // Destroying TitanService unbinds exactly once and stops SupervisorService.
        assertEquals(1, host.getUnboundServiceConnections().size());
        assertEquals(SupervisorService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
        // A second stop after destroy does nothing, because the SDK is already marked stopped.
        TitanSdk.stop();
        assertNull(host.getNextStoppedService());

        // After a stop, creating the service starts the SDK again and sends a new intent.
        titan = Robolectric.buildService(TitanService.class).create();
        assertNotNull(sdkSentIntent());
        host.getNextStoppedService();
        // Android's answer when the SDK's thread has not bound yet: the service is stopped anyway.
        host.setUnbindServiceShouldThrowIllegalArgument(true);
        // Even when unbinding throws IllegalArgumentException, destroy still stops the supervisor.
        titan.destroy();
        assertEquals(SupervisorService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
    }
}
