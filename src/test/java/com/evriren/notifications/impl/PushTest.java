/*
 * Builds the FCM service with Robolectric, hands it RemoteMessages directly, then reads the push
 * ids that EngineRecorder got as the first argument of onReceivePushNotification. Each test sets
 * controller, and finish tears it down afterwards.
 */
package com.evriren.notifications.impl;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.torlera.strategy.battle.galaxy.amazon.BFGActivity;

import device.Device;

import engine.EngineRecorder;

import host.Engine;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private ActivityController<BFGActivity> controller;

    @After
    public void finish() {
        Device.finish(controller);
    }

    private static void receive(String pushId) {
        Bundle data = new Bundle();
        data.putString("title", "news");
        if (pushId != null)
            data.putString("push_id", pushId);
        // Each message carries a title and, only for a non-null pushId, a push_id.
        Robolectric.buildService(PushNotification_impl$AMT_FCMService.class).create().get()
                .onMessageReceived(new RemoteMessage(data));
    }

    private List<Object> pushIds() {
        List<Object> ids = new ArrayList<>();
        for (EngineRecorder.Call call : Engine.calls(controller.get(), "onReceivePushNotification"))
            ids.add(call.args[0]);
        return ids;
    }

    @Test
    public void aPushMessageReachesTheEngineOnlyWhileTheAppIsStarted() {
        controller = Engine.start();
        receive("p-1");
        // A message without push_id brings no engine call.
        receive(null);
        assertEquals(List.of("p-1"), pushIds());

        controller.pause().stop();
        // While the app is stopped, p-2 is dropped and never reaches the engine, even after the
        // later intent.
        receive("p-2");
        assertEquals(List.of("p-1"), pushIds());

        controller.newIntent(new Intent().putExtra("remoteNotificationPushId", "p-3"));
        assertEquals(List.of("p-1", "p-3"), pushIds());
    }

    @Test
    public void aLaunchIntentWithAPushIdBringsItToTheEngine() {
        controller = Device.launch(Device.launcherIntent().putExtra("push_id", "p-4"));
        // Clears the launch calls; the launch intent's push id reaches the engine only once the
        // renderer has played.
        EngineRecorder.clear();
        Device.playRenderer(controller.get(), 1080, 1920, 1);
        assertEquals(List.of("p-4"), pushIds());
    }
}
