/*
 * Hosts a full-screen WebView that loads the site, either the default page or a page passed in the
 * launch intent, and exposes a JavaScript bridge through which the page drives MQTT and
 * notifications. MQTT work is delegated to MqttConnectionManagerService. The service is started in
 * onResume and bound in onStart, and mConnection fills MyMQTTService once binding completes.
 * Bridge methods rely on that field already being set. Traffic back to the page goes through
 * javascript: URLs posted to the WebView's thread: onConnectedSuccess after a login and
 * broadcastMessage for arbitrary strings.
 */
package net.pririvia.AutoDoor;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    WebView wv;
    /**
     * Default start page; onCreate replaces it with an "url" extra, and hienThiThongBao overwrites
     * it when building a notification.
     */
    String url = "http://AutoDoor.pririvia.net/";
    /**
     * Created once in onCreate and dismissed by myWebClient when a page finishes loading.
     */
    private ProgressDialog mProgress;
    String file;
    /**
     * susername is set by MqttClientConnect and later prefixes the topic subscribed in
     * ConnectonSuccess.
     */
    String susername, sPassword;
    boolean mBounded;
    /**
     * Null until onServiceConnected runs, and reset to null when the service disconnects.
     */
    MqttConnectionManagerService MyMQTTService;
    static MainActivity instance;

    /**
     * Joins all lines without separators, so a file holding "a" and "b" on two lines yields "ab";
     * a missing or unreadable file is only logged and returns "".
     */
    public String readFromFile(String fileName, Context context) {
        String ret = "";
        try {
            InputStream inputStream = context.openFileInput(fileName);
            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }
                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }
        return ret;
    }

    /**
     * MODE_PRIVATE replaces any previous contents; a write failure is only logged, so callers
     * cannot tell it happened.
     */
    private void writeToFile(String fileName, String data) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(openFileOutput(fileName, Context.MODE_PRIVATE));
            outputStreamWriter.write(data);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Binding is asynchronous: MyMQTTService is only available after
     * mConnection.onServiceConnected fires, and BIND_AUTO_CREATE creates the service if needed.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Intent mIntent = new Intent(this, MqttConnectionManagerService.class);
        bindService(mIntent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the bind in onStart; because onResume also started the service, unbinding
        // alone does not stop it.
        unbindService(mConnection);
    }

    @Override
    public void onResume() {
        super.onResume();
        Intent mIntent = new Intent(this, MqttConnectionManagerService.class);
        // Starting, not just binding, keeps the service alive after the activity unbinds in
        // onStop.
        startService(mIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        setContentView(R.layout.activity_main);
        // Must be set before the progress dialog below, which uses it as its context.
        instance = this;
        wv = findViewById(R.id.webview);
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setAllowFileAccess(false);
        JSInterface = new JavaScriptInterface(this);
        // Exposes the @JavascriptInterface methods of the bridge to page scripts as the global
        // object JSInterface.
        wv.addJavascriptInterface(JSInterface, "JSInterface");
        wv.setBackgroundColor(Color.parseColor("#FF6666"));
        // myWebClient decides which links stay inside the WebView and handles load completion and
        // errors.
        wv.setWebViewClient(new myWebClient());
        wv.setWebChromeClient(new WebChromeClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if (("." + Uri.parse(url).getHost()).endsWith(".pririvia.net")) {
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }
            public void onPageFinished(WebView view, String u) {
                if (mProgress.isShowing()) {
                    mProgress.dismiss();
                }
            }
        });
        // The dialog is created and shown only once per activity instance.
        if (mProgress == null) {
            mProgress = new ProgressDialog(instance, R.style.StyledDialog);
            mProgress.setMessage("Loading. Please wait...");
            mProgress.show();
        }
        // An "url" extra, such as the one put by hienThiThongBao's notification intent, chooses
        // the page to open.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String sUrl = extras.getString("url");
            if (sUrl != null) {
                url = sUrl;
            }
        }
        try {
            wv.loadUrl(url);
        } catch (Exception ex) {
            Log.e("Load Url", ex.toString());
        }
    }

    /**
     * Sends at once when the client is connected; otherwise stores the [topic, message] pair in
     * the service's pending list and asks the service to reconnect.
     */
    private void Publish(String topic, String msg) {
        if (MyMQTTService.client.isConnected()) {
            MyMQTTService.Publish(topic, msg);
        } else {
            MyMQTTService.pending.add(new String[]{topic, msg});
            MyMQTTService.ReConect();
        }
    }

    /**
     * Subscribes to the username plus "jovetran", so user "door1" gets topic "door1jovetran", and
     * then tells the page the connection succeeded.
     */
    private void ConnectonSuccess() {
        try {
            MyMQTTService.Subscribe(susername + "jovetran");
            // Bridge calls arrive on a WebView background thread, so the page call is posted to
            // the WebView's own thread.
            wv.post(new Runnable() {
                @Override
                public void run() {
                    wv.loadUrl("javascript:onConnectedSuccess()");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public class myWebClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // The leading "." makes the bare domain match and rejects look-alikes: host
            // "autodoor.pririvia.net" stays in the WebView, while "xpririvia.net" becomes
            // ".xpririvia.net" and is handed to an external app.
            if (("." + Uri.parse(url).getHost()).endsWith(".pririvia.net")) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            if (mProgress.isShowing()) {
                mProgress.dismiss();
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Any reported load error replaces the page with the bundled error.html.
            view.loadUrl("file:///android_asset/error.html");
        }
    }

    /**
     * Each public annotated method is callable from page JavaScript and runs on a background
     * thread, not the UI thread.
     */
    public class JavaScriptInterface {
        Context mContext;
        JavaScriptInterface(Context c) {
            mContext = c;
        }
        String CameraUrl;
        @JavascriptInterface
        public void ShowAlert(String content, String title) {
            hienThiThongBao(content, title);
        }

        @JavascriptInterface
        public void LoadSubscript(String subscript) {
            // The file is replaced before the service is asked to reload its subscriptions.
            writeToFile("Subscribe.txt", subscript);
            MyMQTTService.LoadSubscribe();
        }
        @JavascriptInterface
        public void UnSubscript(String topic) {
            MyMQTTService.UnSubscribe(topic);
        }
        @JavascriptInterface
        public void MqttClientConnect(String username, String pass) throws MqttException {
            // For user "u1" and password "p1" this stores "u1|p1|", then Config.server, then
            // "|1883".
            String config = username + "|" + pass + "|" + Config.server + "|1883";
            writeToFile("Config.txt", config);
            // Must be assigned before ConnectonSuccess, which builds its topic from it.
            susername = username;
            if (MyMQTTService.client.isConnected()) {
                ConnectonSuccess();
            } else {
                MyMQTTService.ReConect();
            }
        }

        @JavascriptInterface
        public void MqttClientPublish(String topic, String message) {
            // Publishes or queues through Publish, then vibrates for 500 ms as tactile feedback.
            Publish(topic, message);
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(500);
        }

        @JavascriptInterface
        public void MqttClientSubscribe(String topic) {
            // Calls the service directly, with no check of the connection state.
            MyMQTTService.Subscribe(topic);
        }

    }

    private void customVibratePatternNoRepeat() {
        // 0 : Start without a delay
        // 300 : Vibrate for 300 milliseconds
        // 100 : Pause for 100 milliseconds
        // 400 : Vibrate for 400 milliseconds
        long[] mVibratePattern = new long[]{0, 300, 100, 400};
    }

    public void broadcastMessage(final String send) {
        try {
            // post queues the call on the WebView's thread, so this method can be called from any
            // thread.
            wv.post(new Runnable() {
                @Override
                public void run() {
                    // Quote the message as a JavaScript string literal so it cannot break out of the call
                    wv.loadUrl("javascript:broadcastMessage(" + JSONObject.quote(send) + ")");
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    JavaScriptInterface JSInterface;

    private void hienThiThongBao(String content, String title) {
        // Tapping the notification reopens this activity on the home page; CLEAR_TOP reuses an
        // existing instance instead of stacking a new one.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        url = "http://home.pririvia.net/Home?mobile=1";
        notificationIntent.putExtra("url", url);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets the pending intent fire only once.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(defaultSound)
                .setContentIntent(contentIntent);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The fixed id 0 makes each new alert replace the previous notification, which plays the
        // alarm ringtone sound.
        mNotificationManager.notify(0, mBuilder.build());
    }

    ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            MyMQTTService = null;
        }
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBounded = true;
            MqttConnectionManagerService.LocalBinder mLocalBinder = (MqttConnectionManagerService.LocalBinder)service;
            // The cast assumes the service returns its LocalBinder, which holds only for a service
            // bound within the same process.
            MyMQTTService = mLocalBinder.getServerInstance();
        }
    };
}
