/*
 * Tests MainActivity end to end under Robolectric. Each test gets its own Moquette broker on a
 * free loopback port, an independent client with the ID door, and the real service registered for
 * binding. The broker is stopped after each test. Whatever reaches the page shows up only as
 * javascript: URLs loaded into the WebView, and waitFor records these while it runs the main
 * looper's tasks. Checks on page results must therefore go through waitFor or waitForPage rather
 * than read the WebView once.
 */
package net.pririvia.AutoDoor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebViewClient;

import io.moquette.broker.Server;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

// Starts MainActivity as Android does, with the real service bound and a real broker on this machine;
// the tests play the page's part, calling JSInterface as its script would, and a second client plays the door.
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Server broker = new Server();
    MqttClient door;
    MqttConnectionManagerService service;
    MainActivity activity;
    List<String> urls = new ArrayList<>();

    @Before
    public void start() throws Exception {
        Properties properties = new Properties();
        // Binding port 0 lets the OS pick a free port. The socket is closed again so the broker
        // can take that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            properties.setProperty("port", String.valueOf(socket.getLocalPort()));
        }
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("persistence_enabled", "false");
        broker.startServer(properties);
        // Set before the service is created, because its onCreate builds the client from
        // Config.server.
        Config.server = "tcp://127.0.0.1:" + properties.getProperty("port");
        door = new MqttClient(Config.server, "door", new MemoryPersistence());
        door.connect();
        service = Robolectric.setupService(MqttConnectionManagerService.class);
        // Maps the service's component to this binder, so a bindService from the activity receives
        // this very service instance.
        shadowOf(service.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(service, MqttConnectionManagerService.class), service.onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
    }

    @After
    public void stop() {
        broker.stopServer();
    }

    // Polls, bounded, running the main looper's tasks one by one and noting each URL the WebView loads.
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Runs at most 100 rounds of 100 ms, about ten seconds. The condition is tested before
        // each round, so one that already holds returns at once.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            // Tasks run one at a time and the URL is read after each one. Otherwise several
            // javascript: loads in one drain would leave only the last one visible.
            while (!looper.isIdle()) {
                looper.runOneTask();
                urls.add(shadowOf(activity.wv).getLastLoadedUrl());
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    void waitForPage(String message) throws InterruptedException {
        // For broadcastMessage("c") this matches the loaded URL javascript:broadcastMessage("c").
        waitFor(() -> urls.contains("javascript:" + message));
    }

    void connect() throws Exception {
        activity.JSInterface.MqttClientConnect("u", "p");
        waitFor(() -> service.client.isConnected());
    }

    @Test
    public void opensThePageInTheWebView() {
        assertFalse(activity.getSupportActionBar().isShowing());
        assertTrue(activity.wv.getSettings().getJavaScriptEnabled());
        assertEquals(activity.JSInterface, shadowOf(activity.wv).getJavascriptInterface("JSInterface"));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading. Please wait...", shadowOf(dialog).getMessage());
        assertEquals("http://AutoDoor.pririvia.net/", shadowOf(activity.wv).getLastLoadedUrl());

        Intent intent = new Intent().putExtra("url", "http://home.pririvia.net/");
        MainActivity other = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals("http://home.pririvia.net/", shadowOf(other.wv).getLastLoadedUrl());
    }

    @Test
    public void webClientDismissesTheDialogKeepsPririviaLinksAndShowsErrors() throws Exception {
        WebViewClient client = shadowOf(activity.wv).getWebViewClient();
        client.onPageFinished(activity.wv, "http://AutoDoor.pririvia.net/");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        assertFalse(client.shouldOverrideUrlLoading(activity.wv, "http://home.pririvia.net/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The link's host decides, not its text, so pririvia.net appearing only in the path still
        // opens outside the app through ACTION_VIEW.
        assertTrue(client.shouldOverrideUrlLoading(activity.wv, "http://example.com/pririvia.net"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/pririvia.net", view.getDataString());

        client.onReceivedError(activity.wv, -2, "offline", "http://AutoDoor.pririvia.net/");
        assertEquals("file:///android_asset/error.html", shadowOf(activity.wv).getLastLoadedUrl());
        // Opening the asset fails the test if error.html is not bundled.
        activity.getAssets().open("error.html").close();
    }

    @Test
    public void serviceIsBoundAndStartingItConnectsWithTheSavedLogin() throws Exception {
        assertTrue(activity.mBounded);
        assertEquals(service, activity.MyMQTTService);
        assertEquals(MqttConnectionManagerService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        // No Config.txt has been written yet, so ReConect returns early and the client stays
        // unconnected.
        service.onStartCommand(null, 0, 1);
        assertFalse(service.client.isConnected());

        // Writes a login in the user|pass|server|port layout that ReConect splits, plus one saved
        // topic.
        for (String[] file : new String[][]{{"Config.txt", "u|p|" + Config.server + "|1883"}, {"Subscribe.txt", "door/a"}}) {
            try (Writer writer = new OutputStreamWriter(activity.openFileOutput(file[0], Context.MODE_PRIVATE))) {
                writer.write(file[1]);
            }
        }
        service.onStartCommand(null, 0, 2);
        waitFor(() -> service.client.isConnected());
        // The message is retained, so the broker delivers it on subscribe even if this publish
        // lands before the service's resubscribe finishes.
        door.publish("door/a", "opened".getBytes(), 1, true);
        waitForPage("broadcastMessage(\"opened\")");
    }

    @Test
    public void connectSavesTheLoginAndConnectsThenSubscribesTheUserTopic() throws Exception {
        connect();
        assertEquals("u|p|" + Config.server + "|1883", activity.readFromFile("Config.txt", activity));
        // A second connect while already connected must still tell the page that it succeeded.
        activity.JSInterface.MqttClientConnect("u", "p");
        waitForPage("onConnectedSuccess()");
        // Nothing in this test subscribes to this topic, so its arrival shows that connecting
        // subscribed it.
        door.publish("ujovetran", "closed".getBytes(), 1, false);
        waitForPage("broadcastMessage(\"closed\")");
    }

    @Test
    public void publishSendsToTheDoorAndVibratesOrReconnects() throws Exception {
        List<String> received = new ArrayList<>();
        door.subscribe("door/cmd", (topic, message) -> received.add(message.toString()));
        connect();
        activity.JSInterface.MqttClientPublish("door/cmd", "open");
        waitFor(() -> !received.isEmpty());
        // Drops the service's connection, so door can see "close" only if the next publish
        // reconnects first.
        service.client.disconnect();
        activity.JSInterface.MqttClientPublish("door/cmd", "close");
        waitFor(() -> received.size() == 2);
        assertEquals(List.of("open", "close"), received);
        // The Vibrator shadow keeps the last duration requested, and the test expects 500 ms after
        // a publish.
        assertEquals(500, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void savedTopicsAreFollowedUntilUnsubscribed() throws Exception {
        connect();
        activity.JSInterface.LoadSubscript("door/a|door/b");
        door.publish("door/a", "a \"1\"".getBytes(), 1, false);
        door.publish("door/b", "b1".getBytes(), 1, false);
        // Quotes in the payload must arrive escaped inside the JavaScript string literal.
        waitForPage("broadcastMessage(\"a \\\"1\\\"\")");
        waitForPage("broadcastMessage(\"b1\")");

        activity.JSInterface.UnSubscript("door/a");
        door.publish("door/a", "a2".getBytes(), 1, false);
        door.publish("door/b", "b2".getBytes(), 1, false);
        // a2 was sent before b2 over the same door connection. Once b2 shows, a2 would have shown
        // too if door/a were still followed.
        waitForPage("broadcastMessage(\"b2\")");
        assertFalse(urls.contains("javascript:broadcastMessage(\"a2\")"));
    }

    @Test
    public void subscribedTopicReachesThePage() throws Exception {
        connect();
        activity.JSInterface.MqttClientSubscribe("door/c");
        door.publish("door/c", "c".getBytes(), 1, false);
        waitForPage("broadcastMessage(\"c\")");
    }

    @Test
    public void alertShowsANotificationThatOpensHome() {
        activity.JSInterface.ShowAlert("Door open", "AutoDoor");
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).size());
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("AutoDoor", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Door open", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // Tapping the notification reopens MainActivity with a url extra, which replaces the
        // default page as opensThePageInTheWebView checks.
        assertEquals("http://home.pririvia.net/Home?mobile=1", intent.getStringExtra("url"));
    }
}
