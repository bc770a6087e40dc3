/*
 * Shows the HTTP server's stored settings from the SharedPreferences named by ServerSettings. On
 * Start it writes the edited values back to those keys and then starts HttpServerService; Stop
 * sends the same service an intent carrying the stop extra. The status line reads the service's
 * static running flag, Wi-Fi address and port on resume and again one second after either button.
 */
package org.jalvovia.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.net.InetAddress;

import org.dalvero.zipperplus7.R;
import org.test.flashtest.customview.MyAppCompatActivity;

/**
 * Starts and stops the phone's HTTP file server (HttpServerService) and edits its settings: the
 * port, whether it serves over Wi-Fi, and whether the screen stays on. While it runs, the address
 * to open in a browser is shown.
 */
public class HttpServerActivity extends MyAppCompatActivity implements View.OnClickListener {
    public static final String TAG = "HttpServer";

    private EditText portEt;
    private CheckBox allowWifiCb, stayAwakeCb;
    private TextView statusTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.http_server_activity);
        portEt = (EditText) findViewById(R.id.portEt);
        allowWifiCb = (CheckBox) findViewById(R.id.allowWifiCb);
        stayAwakeCb = (CheckBox) findViewById(R.id.stayAwakeCb);
        statusTv = (TextView) findViewById(R.id.statusTv);
        findViewById(R.id.startBtn).setOnClickListener(this);
        findViewById(R.id.stopBtn).setOnClickListener(this);
        // Stores the application context, not the activity, in GlobalContext's static field.
        GlobalContext.set(getApplicationContext());
        SharedPreferences prefs = getSharedPreferences(ServerSettings.getPrefsName(), ServerSettings.getPrefsMode());
        // These key names must match those written in onClick; with nothing stored, the port is
        // ServerSettings' default of 8080.
        portEt.setText(String.valueOf(prefs.getInt("portNum", ServerSettings.getDefaultPort())));
        allowWifiCb.setChecked(prefs.getBoolean("allowWifi", true));
        stayAwakeCb.setChecked(prefs.getBoolean("stayAwake", false));
    }

    @Override
    protected void onResume() {
        super.onResume();
        showStatus();
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(this, HttpServerService.class);
        if (v.getId() == R.id.startBtn) {
            int port;
            try {
                // Text that is not a number, such as an empty field, stores port 0.
                port = Integer.parseInt(portEt.getText().toString().trim());
            } catch (NumberFormatException e) {
                port = 0;
            }
            getSharedPreferences(ServerSettings.getPrefsName(), ServerSettings.getPrefsMode()).edit()
                    .putInt("portNum", port)
                    .putBoolean("allowWifi", allowWifiCb.isChecked())
                    .putBoolean("stayAwake", stayAwakeCb.isChecked())
                    .apply();
            // The settings are put into the preferences before the service is started; apply()
            // updates the in-memory values at once.
            startService(intent);
        } else {
            intent.putExtra("stop", true);
            startService(intent);
        }
        // startService returns before the service has started or stopped, so the status is read
        // again a second later.
        statusTv.postDelayed(new Runnable() {
            @Override
            public void run() {
                showStatus();
            }
        }, 1000);
    }

    private void showStatus() {
        if (!HttpServerService.isRunning()) {
            statusTv.setText(R.string.httpserver_stopped);
            return;
        }
        InetAddress ip = HttpServerService.getWifiIp();
        String host = ip != null ? ip.getHostAddress() : "127.0.0.1";
        statusTv.setText("http://" + host + ":" + HttpServerService.getPort());
    }
}
