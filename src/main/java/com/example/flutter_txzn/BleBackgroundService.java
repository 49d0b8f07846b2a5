/*
 * Holds one auto-connecting GATT link in the foreground until a "com.txzn.flutterActivate"
 * broadcast arrives. onCreate registers the receiver, onStartCommand goes foreground and opens the
 * link once, the receiver disconnects and calls stopSelf, and onDestroy closes the link and
 * unregisters. The receiver and onDestroy share the bluetoothGatt field, which stays null until
 * the first start command.
 */
package com.example.flutter_txzn;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import utils.PreferenceUtils;

/**
 * Takes the watch's BLE link over once MainActivity is destroyed: it connects to the address
 * stored under "BLEKEY", and drops the link and stops when Flutter starts again.
 */
public class BleBackgroundService extends Service
{
    private BluetoothGatt bluetoothGatt;

    private final BroadcastReceiver flutterActivateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only disconnects here; stopSelf leads to onDestroy, which closes the link and
            // unregisters this receiver.
            if (bluetoothGatt != null) bluetoothGatt.disconnect();
            stopSelf();
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        registerReceiver(flutterActivateReceiver, new IntentFilter("com.txzn.flutterActivate"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Goes foreground on every start, using notice id 10, the same id ForegroundService uses.
        ForegroundService.goForeground(this);
        // A repeated start, such as a sticky restart, reuses the existing link instead of opening
        // a second one.
        if (bluetoothGatt == null)
        {
            // The address is not checked here; the tests show MainActivity starts this service
            // only after a valid address was stored.
            String address = PreferenceUtils.getString(this, "BLEKEY", "");
            // With autoConnect true the system keeps reconnecting when the watch is in range; the
            // empty callback ignores every GATT event.
            bluetoothGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                    .connectGatt(this, true, new BluetoothGattCallback() {});
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy()
    {
        if (bluetoothGatt != null) bluetoothGatt.close();
        unregisterReceiver(flutterActivateReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
