/*
 * Keeps one MQTT client for the app inside an Android service that activities bind to and call
 * directly. The client is built in onCreate against Config.server, and every message it receives
 * is decoded as UTF-8 and handed to MainActivity.instance.broadcastMessage. Starting the service
 * reconnects a client that is down, using the login in Config.txt. Once connected, it follows the
 * topics in Subscribe.txt again and then sends the pending messages, in that order. Subscribe,
 * UnSubscribe and Publish act on the same client and only log failures.
 */
package net.pririvia.AutoDoor;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MqttConnectionManagerService extends Service {
    public MqttClient client;
    IBinder mBinder = new LocalBinder();
    /**
     * Pairs of {topic, message}, with the topic at index 0. Only ReConect drains it, after a
     * successful connect, so entries stay queued while connecting fails. The concurrent queue lets
     * the connect thread poll it without a lock.
     */
    final Queue<String[]> pending = new ConcurrentLinkedQueue<>();

    public class LocalBinder extends Binder {
        /**
         * Lets a bound caller in the same process reach this service object and call its public
         * methods.
         */
        public MqttConnectionManagerService getServerInstance() {
            return MqttConnectionManagerService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Gets a fresh random client ID per service instance. Memory persistence keeps
            // in-flight delivery state only as long as the process lives.
            client = new MqttClient(Config.server, MqttClient.generateClientId(), new MemoryPersistence());
        } catch (MqttException e) {
            Log.e("MQTT", e.toString());
        }
        client.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                // Runs on the MQTT client's callback thread, not the main thread. The payload is
                // read as UTF-8, the same encoding Publish writes.
                MainActivity.instance.broadcastMessage(new String(message.getPayload(), StandardCharsets.UTF_8));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated starts while connected leave the session alone. START_NOT_STICKY means a killed
        // service stays down until it is started again.
        if (!client.isConnected()) {
            ReConect();
        }
        return START_NOT_STICKY;
    }

    // Connects with the login that MqttClientConnect saved in Config.txt (user|pass|server|port),
    // off the main thread, then follows again the topics saved in Subscribe.txt and sends what is pending.
    public void ReConect() {
        String[] config = MainActivity.instance.readFromFile("Config.txt", this).split("\\|");
        if (config.length < 3) {
            return;
        }
        final MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(config[0]);
        options.setPassword(config[1].toCharArray());
        // setServerURIs makes connect use this URI instead of the one the client was built with.
        options.setServerURIs(new String[]{config[2]});
        // connect blocks until the broker answers, so it runs off the calling thread and the
        // caller returns before the connection exists.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client.connect(options);
                    // Subscriptions are redone on every connect because the default options ask
                    // for a clean session, so the broker forgets them.
                    LoadSubscribe();
                    // A message whose publish fails here is logged and dropped, not queued again.
                    for (String[] message; (message = pending.poll()) != null; ) {
                        Publish(message[0], message[1]);
                    }
                } catch (MqttException e) {
                    Log.e("MQTT", e.toString());
                }
            }
        }).start();
    }

    public void LoadSubscribe() {
        for (String topic : MainActivity.instance.readFromFile("Subscribe.txt", this).split("\\|")) {
            // Skips the empty pieces that split leaves, as for an empty file or "a||b".
            if (!topic.isEmpty()) {
                Subscribe(topic);
            }
        }
    }

    public void Subscribe(String topic) {
        try {
            client.subscribe(topic);
        } catch (MqttException e) {
            Log.e("MQTT", e.toString());
        }
    }

    public void UnSubscribe(String topic) {
        try {
            client.unsubscribe(topic);
        } catch (MqttException e) {
            Log.e("MQTT", e.toString());
        }
    }

    public void Publish(String topic, String msg) {
        try {
            client.publish(topic, new MqttMessage(msg.getBytes(StandardCharsets.UTF_8)));
        } catch (MqttException e) {
            Log.e("MQTT", e.toString());
        }
    }
}
