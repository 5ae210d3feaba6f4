package com.keong.ulartanggasnakeladder;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zenlavex.wrapper.CreativeBluetooth;

/**
 * The activity that Android starts. It joins CreativeBluetooth to Android: it hands itself and a
 * main-thread Handler to initActivity, registers the discovery receiver and shows the room list.
 */
public class AppActivity extends Activity {
    private static Activity context = null;
    private AlertDialog roomList = null;

    public static Activity getContext() {
        return context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        CreativeBluetooth.initActivity(this, new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (msg.what == CreativeBluetooth.BT_SHOW_ALERT_DIALOG) {
                    // Rows follow listRoomName, which is index-aligned with the discovered devices.
                    roomList = new AlertDialog.Builder(AppActivity.this)
                            .setTitle("Rooms")
                            .setItems(CreativeBluetooth.listRoomName.toArray(new String[0]),
                                    (dialog, index) -> CreativeBluetooth.connectToServerUsingDeviceIndex(index))
                            .show();
                } else if (msg.what == CreativeBluetooth.BT_HIDE_ALERT_DIALOG && roomList != null) {
                    roomList.dismiss();
                }
            }
        });

        registerReceiver(CreativeBluetooth.broadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(CreativeBluetooth.broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Discovery does not start while location is denied, so it starts again once it is granted.
        if (requestCode == CreativeBluetooth.BT_PERMISSION_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            CreativeBluetooth.startDiscovery();
        }
    }
}
