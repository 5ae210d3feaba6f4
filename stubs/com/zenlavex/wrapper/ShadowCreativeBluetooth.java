package com.zenlavex.wrapper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the native game: the C++ engine and game that implement CreativeBluetooth's five
 * native methods over JNI are not part of this project. This Robolectric shadow takes their place;
 * each call is printed and kept in order in calls, so a test can wait for and read what the game
 * was told.
 */
@Implements(CreativeBluetooth.class)
public class ShadowCreativeBluetooth {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<>());

    private static void told(String call) {
        System.out.println("native game: " + call);
        calls.add(call);
    }

    @Implementation
    protected static void onConnectingResult(boolean success) {
        told("onConnectingResult(" + success + ")");
    }

    @Implementation
    protected static void onConnectingToServer(boolean success, String roomName) {
        told("onConnectingToServer(" + success + ", " + roomName + ")");
    }

    @Implementation
    protected static void onMessageReceived(String message, String macAddress) {
        told("onMessageReceived(" + message + ", " + macAddress + ")");
    }

    @Implementation
    protected static void onPlayerDisconnect(String macAddress) {
        told("onPlayerDisconnect(" + macAddress + ")");
    }

    @Implementation
    protected static void nativeLog(String msg) {
        told("nativeLog(" + msg + ")");
    }
}
