/*
 * Hosts one room from start to finish: it advertises the room in the Bluetooth name, opens the
 * host slots, lets one phone join slot 0, waits for the game to be told that phone's line, answers
 * every phone and resets, printing each step.
 */
package com.zenlavex.wrapper;

import static com.zenlavex.wrapper.CreativeBluetoothTest.awaitCall;
import static com.zenlavex.wrapper.CreativeBluetoothTest.device;
import static com.zenlavex.wrapper.CreativeBluetoothTest.phoneJoins;
import static com.zenlavex.wrapper.CreativeBluetoothTest.send;
import static com.zenlavex.wrapper.CreativeBluetoothTest.written;

import android.bluetooth.BluetoothSocket;

import com.keong.ulartanggasnakeladder.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: Robolectric starts the app, and this does the native game's part for one
 * hosted room. Run it with: mvn -q test -Dtest=HostedRoomExample
 */
@RunWith(RobolectricTestRunner.class)
public class HostedRoomExample {
    @Test
    public void hostOneRoom() throws Exception {
        // Starting the activity runs onCreate, which hands CreativeBluetooth the activity and
        // handler it needs before any other call.
        Robolectric.buildActivity(AppActivity.class).setup();

        CreativeBluetooth.setBluetoothName("X:" + CreativeBluetooth.getAppId() + ":Lobby:ab12");
        System.out.println("example: the room is advertised as " + CreativeBluetooth.getBluetoothName());

        CreativeBluetooth.startServerSocket();
        System.out.println("example: hosting, isServer() = " + CreativeBluetooth.isServer());

        BluetoothSocket phone = phoneJoins(0, device(CreativeBluetoothTest.PHONE_A, "Phone"));
        System.out.println("example: a phone joined from " + CreativeBluetoothTest.PHONE_A);

        send(phone, "hello host");
        // The phone's line is read on another thread, so the example waits for the game to be told
        // before replying.
        awaitCall("onMessageReceived(hello host, " + CreativeBluetoothTest.PHONE_A + ")");
        System.out.println("example: the game was told what the phone sent");

        CreativeBluetooth.sendMessage("welcome to Lobby");
        System.out.println("example: the phone got \"" + written(phone) + "\"");

        // CreativeBluetooth's state is static and outlives this test, so the room is closed before
        // the run goes on.
        CreativeBluetooth.resetConnection();
    }
}
