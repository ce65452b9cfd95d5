/*
 * Checks DeviceLayer under Robolectric. It covers which permissions the essential and per-media
 * checks report as missing and in what order, and how permission results combine. It also covers
 * how network state is read from ConnectivityManager and delivered through NetworkReceiver, the
 * audio focus request, and that release unregisters the network receiver. Each test clears the
 * singleton first, so getInstance builds a fresh layer against that test's application, with one
 * CONNECTIVITY_ACTION receiver registered.
 */
package com.obrenor.minirtcsdk.devicelayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.obrenor.minirtcsdk.MRTCMediaTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceLayerTest {
    private Application app;
    private DeviceLayer deviceLayer;
    private ConnectivityManager connectivityManager;

    @Before
    public void setUp() throws Exception {
        // Cleared because the static instance would otherwise survive from an earlier test.
        MRTCMediaTest.resetStatic(DeviceLayer.class, "deviceLayerInstance");
        app = RuntimeEnvironment.getApplication();
        deviceLayer = DeviceLayer.getInstance(app);
        connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Test
    public void permissionChecksListExactlyTheMissingOnesInOrder() {
        // With only MODIFY_AUDIO_SETTINGS and ACCESS_WIFI_STATE granted, the other four essentials
        // must be listed in their declaration order. Media permissions are checked separately:
        // audio needs RECORD_AUDIO, video needs CAMERA, and asking for neither always succeeds.
        shadowOf(app).grantPermissions(Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.ACCESS_WIFI_STATE);
        DeviceLayerPermissionResult essential = DeviceLayer.checkEssentialPermissions(app);
        assertFalse(essential.isSuccess());
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS),
                essential.getMissingPermissions());

        DeviceLayerPermissionResult media = deviceLayer.hasPermissions(true, true);
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA),
                media.getMissingPermissions());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertEquals(Collections.singletonList(Manifest.permission.CAMERA),
                deviceLayer.hasPermissions(true, true).getMissingPermissions());
        assertTrue(deviceLayer.hasPermissions(true, false).isSuccess());
        assertTrue(deviceLayer.hasPermissions(false, false).isSuccess());
    }

    @Test
    public void permissionResultStaysFailedOnceFailed() {
        DeviceLayerPermissionResult result = new DeviceLayerPermissionResult();
        // Failure sticks: once success has been set false, setting it true is ignored.
        result.setSuccess(false);
        result.setSuccess(true);
        assertFalse(result.isSuccess());

        DeviceLayerPermissionResult other = new DeviceLayerPermissionResult();
        other.getMissingPermissions().add("first");
        DeviceLayerPermissionResult failed = new DeviceLayerPermissionResult();
        failed.setSuccess(false);
        failed.getMissingPermissions().add("second");
        // and merges into the receiver and returns it, appending the other result's missing
        // permissions and taking on its failure.
        assertSame(other, other.and(failed));
        assertFalse(other.isSuccess());
        assertEquals(Arrays.asList("first", "second"), other.getMissingPermissions());
    }

    @Test
    public void currentNetworkStateFollowsConnectivityManager() {
        // Robolectric's default active network reads as connected; clearing it reads as
        // disconnected.
        assertEquals("connected", deviceLayer.getCurrentNetworkState());
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertEquals("disconnected", deviceLayer.getCurrentNetworkState());
    }

    @Test
    public void networkReceiverReportsConnectedAndDisconnectedOnly() {
        List<ENetworkState> states = new ArrayList<>();
        // The receiver gets a null first argument and a listener that collects states. A
        // CONNECTING network must report nothing, so only CONNECTED and DISCONNECTED appear.
        NetworkReceiver receiver = new NetworkReceiver(null, states::add);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver.onReceive(app, intent);
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        receiver.onReceive(app, intent);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTING, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING));
        receiver.onReceive(app, intent);
        assertEquals(Arrays.asList(ENetworkState.CONNECTED, ENetworkState.DISCONNECTED), states);
    }

    @Test
    public void audioFocusIsRequestedAndAbandoned() {
        ShadowAudioManager audioManager = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
        Handler handler = new Handler(Looper.getMainLooper());
        // The focus request must use an AudioFocusListener and ask for full AUDIOFOCUS_GAIN;
        // releasing must record an abandoned request.
        deviceLayer.requestAudioFocus(handler);
        ShadowAudioManager.AudioFocusRequest request = audioManager.getLastAudioFocusRequest();
        assertTrue(request.listener instanceof AudioFocusListener);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);

        deviceLayer.releaseAudioFocus(handler);
        assertTrue(audioManager.getLastAbandonedAudioFocusRequest() != null);
    }

    @Test
    public void releaseStopsListeningOnce() {
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size());
        // Released twice to show that a second release is harmless; afterwards no
        // CONNECTIVITY_ACTION receiver remains.
        deviceLayer.release(app);
        deviceLayer.release(app);
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());

        List<ENetworkState> states = new ArrayList<>();
        // Fetching the instance after release must still give a layer that hears the broadcast
        // exactly once, since a single CONNECTED is expected.
        DeviceLayer.getInstance(app).setNetworkListener(states::add);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList(ENetworkState.CONNECTED), states);
    }
}
