/*
 * Bridges native game code to Android Bluetooth RFCOMM so one device hosts a room and others join
 * it. A host calls startServerSocket, which opens one listening slot per UUID in UUID_CODE. Each
 * slot accepts a single client, stores a ConnectedThread for it in mapConnectedThread under the
 * client's MAC address, and then closes. A joining device lists bonded or discovered devices whose
 * names carry APP_ID in the second colon-separated field. Its ClientThread then tries the UUID
 * slots in order until one connects, and runs one ConnectedThread. Every ConnectedThread passes
 * incoming text to onMessageReceived and reports its end through onPlayerDisconnect; all shared
 * state is static, and initActivity must run before the methods that use the activity or handler.
 */
package com.zenlavex.wrapper;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.keong.ulartanggasnakeladder.AppActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Only static members are used, so there is a single set of connections per process, and the
 * native side drives it through these static calls.
 */
public class CreativeBluetooth extends AppActivity {
    /**
     * The native callbacks are invoked from worker threads (ClientThread and ConnectedThread), not
     * from the thread that started the connection, except onConnectingToServer, which runs on the
     * caller's thread.
     */
    public static native void onConnectingResult(boolean success);
    public static native void onConnectingToServer(boolean success, String roomName);
    public static native void onMessageReceived(String message, String macAddress);
    public static native void onPlayerDisconnect(String macAddress);

    public static native void nativeLog(String msg);

    /**
     * Both stay null until initActivity runs; startDiscovery needs activity for the permission
     * request, and showRoomList and hideRoomList need handler.
     */
    private static Activity activity;
    private static Handler handler;

    public static void initActivity(Activity ac, Handler handle) {
        activity = ac;
        handler = handle;
    }

    /**
     * Writes to logcat under APP_NAME as the tag and mirrors the text to the native side; it is
     * called from worker threads as well as callers.
     */
    public static void log(String msg) {
        Log.d(APP_NAME, msg);
        nativeLog(msg);
    }

    /**
     * The native side receives only a flattened string of the message, the exception message and
     * its cause, since the throwable itself is not passed across.
     */
    public static void log(String msg, Exception ex) {
        Log.d(APP_NAME, msg, ex);
        nativeLog(msg + " | " + ex.getMessage() + " | " + ex.getCause());
    }

    /**
     * APP_ID is the marker that scanning code requires as the second ':'-separated field of a
     * device name; APP_NAME is both the log tag and the service name given to
     * listenUsingRfcommWithServiceRecord.
     */
    private static String APP_ID = "7L127G6AA";
    private static String APP_NAME = "UlarTangga";

    public static String getAppId() { return APP_ID; }
    public static String getAppName() { return APP_NAME; }

    /**
     * New values only affect later calls, so a ServerThread that is already listening keeps the
     * service name it was created with.
     */
    public static void setAppId(String appId) { APP_ID = appId; }
    public static void setAppName(String appName) { APP_NAME = appName; }

    /**
     * On API 23 and above this reports the GPS provider state; on older versions it returns true.
     * startDiscovery asks for location permission on the same API 23+ range.
     */
    public static boolean isLocationEnabled() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return true;
    }

    // BLUETOOTH CODE
    private static final int BT_DISCOVERABLE_DURATION = 5 * 60;

    /**
     * Message codes posted to the handler from initActivity; BT_PERMISSION_LOCATION is the request
     * code sent with the location permission request so its result can be matched.
     */
    public static final int BT_SHOW_ALERT_DIALOG =      0x20B;
    public static final int BT_HIDE_ALERT_DIALOG =      0x20C;
    public static final int BT_PERMISSION_LOCATION =   7377;

    /**
     * There is one UUID per server slot, and each ServerThread accepts one client, so with three
     * entries a host takes at most three clients at once; ClientThread tries them in index order
     * 0, 1, 2.
     */
    private static final String[] UUID_CODE = new String[] {
        "4ce77c88-fa70-11e6-bc64-92361f002671",
        "4ce77ed6-fa70-11e6-bc64-92361f002671",
        "4ce77fda-fa70-11e6-bc64-92361f002671"
    };
    /**
     * This is null on hardware without Bluetooth; only enableBluetooth, setDiscoverableBluetooth
     * and isBluetoothEnabled check for that, and the other methods require an adapter.
     */
    private static BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Entries are {String full device name, BluetoothDevice}. listRoomName runs parallel to
     * listDiscoveredDevices: broadcastReceiver appends to both at once and startDiscovery clears
     * both, so index i of each refers to the same device.
     */
    private static List<Object[]> listPairedDevices =   new LinkedList<>();
    private static List<Object[]> listDiscoveredDevices = new LinkedList<>();
    public  static List<String>   listRoomName =         new ArrayList<>();

    /**
     * serverThread is non-null only while hosting; clientThread holds the attempt in progress;
     * connectedThread is the client's single link to its server.
     */
    private static ServerThread[] serverThread =     null;
    private static ClientThread clientThread =      null;
    private static ConnectedThread connectedThread =    null;

    /* SERVER USED THIS */
    private static Map<String, ConnectedThread> mapConnectedThread = null;
    /**
     * Both this list and mapConnectedThread (client MAC to its ConnectedThread) are created in
     * startServerSocket and cleared in resetConnection.
     */
    private static List<Object[]> listPlayerRoom = null;

    /**
     * Returns false only when there is no adapter. True means Bluetooth was already on or the
     * system enable prompt was launched, not that it is on yet.
     */
    public static boolean enableBluetooth() {
        if (bluetoothAdapter != null) {
            if (!bluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                getContext().startActivity(enableBtIntent);
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Launches the system prompt every time it is called, asking for BT_DISCOVERABLE_DURATION
     * seconds; true only means the request was started.
     */
    public static boolean setDiscoverableBluetooth() {
        if (bluetoothAdapter != null) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, BT_DISCOVERABLE_DURATION);
            getContext().startActivity(discoverableIntent);
        } else {
            return false;
        }

        return true;
    }

    public static boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Other devices see this name when they scan, and they accept a host only if its name split on
     * ':' has APP_ID as the second field, for example "host:<APP_ID>:Lobby:ab12".
     */
    public static void setBluetoothName(String name) {
        bluetoothAdapter.setName(name);
    }

    public static String getBluetoothName() {
        return bluetoothAdapter.getName();
    }

    public static String getBluetoothAddress() {
        return bluetoothAdapter.getAddress();
    }

    /**
     * Tears everything down before a new role is set up. Closing each socket makes its blocked
     * accept, connect or read throw, which ends that thread. A ConnectedThread ended this way
     * still calls onPlayerDisconnect. Nulling the fields makes isServer and isConnectedToServer
     * false.
     */
    public static void resetConnection() {
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        if (serverThread != null) {
            for (int i = 0; i < serverThread.length; i++) {
                if (serverThread[i] != null) {
                    serverThread[i].cancel();
                    serverThread[i] = null;
                }
            }
            serverThread = null;
        }

        if (clientThread != null) {
            clientThread.cancel();
            clientThread = null;
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if (mapConnectedThread != null) {
            // The slot threads have already been cancelled above, and ConcurrentHashMap iteration
            // does not throw if an entry is added concurrently.
            for (Map.Entry<String, ConnectedThread> entry : mapConnectedThread.entrySet()) {
                entry.getValue().cancel();
            }
            mapConnectedThread.clear();
            mapConnectedThread = null;
        }

        if (listPlayerRoom != null) {
            listPlayerRoom.clear();
            listPlayerRoom = null;
        }
    }

    /**
     * Always resets first, so calling this while connected as a client drops that link.
     */
    public static void startServerSocket() {
        resetConnection();
        // One slot per UUID, which gives three listeners with the current table.
        serverThread = new ServerThread[UUID_CODE.length];

        // Created before the slots start, so an accepted client always has a map to be stored in.
        // Slot threads add to it while other threads iterate it.
        mapConnectedThread = new ConcurrentHashMap<>();
        listPlayerRoom = new LinkedList<>();

        // Each ServerThread constructor opens its listening socket right here on the caller's
        // thread. A slot whose listen fails is marked closed, and its run returns immediately.
        for (int i = 0; i < serverThread.length; i++) {
            log("Starting server socket-" + (i + 1));
            serverThread[i] = new ServerThread(UUID.fromString(UUID_CODE[i]));
            serverThread[i].start();
        }
    }

    /**
     * Stays true after every slot has accepted a client and closed, because the array and map are
     * only cleared by resetConnection.
     */
    public static boolean isServer() {
        return serverThread != null || mapConnectedThread != null;
    }

    /**
     * Restarts only the slots whose isClosed is true, which covers both slots that already
     * accepted a client and slots that failed to listen. For example, after a client joins slot 0,
     * slot 0 listens again on the same UUID while that client keeps talking through its
     * ConnectedThread. It requires startServerSocket first, which fills every array element.
     */
    public static void reopenServerSocket() {
        if (serverThread != null && serverThread.length > 0) {
            for (int i = 0; i < serverThread.length; i++) {
                if (serverThread[i].isClosed()) {
                    serverThread[i].cancel();
                    // cancel releases the old listening socket if it is still open before a new
                    // one is opened on the same UUID.
                    serverThread[i] = new ServerThread(UUID.fromString(UUID_CODE[i]));
                    serverThread[i].start();
                }
            }
        }
    }

    /**
     * The list is rebuilt only when at least one bonded device exists; with zero bonded devices,
     * the previous contents stay and their size is returned. contains is a quick filter, and the
     * exact chunks[1] check then rejects names where APP_ID appears in another field.
     */
    public static int getNumPairedDevices() {
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        if (pairedDevices.size() > 0) {
            listPairedDevices.clear();

            for (BluetoothDevice device : pairedDevices) {
                String deviceName = device.getName();

                if (deviceName != null && deviceName.contains(APP_ID)) {
                    String[] chunks = deviceName.split(":");

                    if (chunks.length > 1 && chunks[1].equals(APP_ID)) {
                        Object[] objects = new Object[2];
                        objects[0] = deviceName;
                        objects[1] = device;

                        listPairedDevices.add(objects);
                    }
                }
            }
        }

        return listPairedDevices.size();
    }

    /**
     * Returns the whole device name rather than just the room field, and "" when index is past the
     * end; index must be zero or more.
     */
    public static String getPairedDevicesByIndex(int index) {
        if (index < listPairedDevices.size()) {
            return (String) listPairedDevices.get(index)[0];
        }

        return "";
    }

    // CLIENT CODE
    public static void startDiscovery() {
        // Both lists are cleared together to keep their indexes aligned. Results arrive later, one
        // ACTION_FOUND at a time, through broadcastReceiver.
        listDiscoveredDevices.clear();
        listRoomName.clear();

        // On API 23+ with the permission denied, only the permission request is made and discovery
        // is not started, so startDiscovery has to be called again after the user grants it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION);

            if (permissionCheck == PackageManager.PERMISSION_DENIED) {
                log("Permission denied");
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, BT_PERMISSION_LOCATION);
            } else if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                bluetoothAdapter.startDiscovery();
            }
        } else {
            bluetoothAdapter.startDiscovery();
        }
    }

    public static boolean isDiscovering() {
        return bluetoothAdapter.isDiscovering();
    }

    public static void stopDiscovery() {
        bluetoothAdapter.cancelDiscovery();
    }

    /**
     * Posts a bare message code to the handler from initActivity, so the dialog work runs on that
     * handler's thread rather than the caller's.
     */
    public static void showRoomList() {
        log("try show room list");
        handler.obtainMessage(BT_SHOW_ALERT_DIALOG, -1, -1, null).sendToTarget();
    }

    public static void hideRoomList() {
        log("try hide room list");
        handler.obtainMessage(BT_HIDE_ALERT_DIALOG, -1, -1, null).sendToTarget();
    }

    public static int getNumDiscoveredDevices() {
        return listDiscoveredDevices.size();
    }

    public static String getDiscoveredDevicesByIndex(int index) {
        if (index < listDiscoveredDevices.size()) {
            return (String) listDiscoveredDevices.get(index)[0];
        }

        return "";
    }

    /**
     * Searches paired devices first, comparing the fourth name field without regard to case, and
     * returns on the first match. Discovered devices are searched only if no paired device
     * matched, and there the comparison is case-sensitive. For example, roomCode "AB12" matches
     * paired "h:<APP_ID>:Lobby:ab12" but needs a discovered name ending exactly in ":AB12". Names
     * with fewer than four fields are skipped.
     */
    public static void connectToServer(String roomCode) {
        resetConnection();

        for (Object[] objects: listPairedDevices) {
            String deviceName = (String) objects[0];
            String[] chunks = deviceName.split(":");

            if (chunks.length < 4) { // skip
                continue;
            }

            log("roomName: " + roomCode + " | chunks: " + chunks[3]);

            if (roomCode.toLowerCase().equals(chunks[3].toLowerCase())) {
                BluetoothDevice device = (BluetoothDevice) objects[1];

                log("Starting connection to server");
                clientThread = new ClientThread(device);
                clientThread.start();

                return;
            }
        }

        for (Object[] objects: listDiscoveredDevices) {
            String deviceName = (String) objects[0];
            String[] chunks = deviceName.split(":");

            if (chunks.length < 4) { // skip
                continue;
            }

            log("roomName: " + roomCode + " | chunks: " + chunks[3]);

            if (roomCode.equals(chunks[3])) {
                BluetoothDevice device = (BluetoothDevice) objects[1];

                log("Starting connection to server");
                clientThread = new ClientThread(device);
                clientThread.start();
                break;
            }
        }
    }

    /**
     * Runs only the paired half of connectToServer, matching the fourth name field without regard
     * to case and starting at most one ClientThread.
     */
    public static void connectToServerFromPaired(String roomCode) {
        resetConnection();

        for (Object[] objects: listPairedDevices) {
            String deviceName = (String) objects[0];
            String[] chunks = deviceName.split(":");

            log("paired: " + deviceName);

            if (chunks.length < 4) { // skip
                continue;
            }

            log("roomName: " + roomCode + " | chunks: " + chunks[3]);

            if (roomCode.toLowerCase().equals(chunks[3].toLowerCase())) {
                BluetoothDevice device = (BluetoothDevice) objects[1];

                log("Starting connection to server");
                clientThread = new ClientThread(device);
                clientThread.start();
                break;
            }
        }
    }

    /**
     * Runs only the discovered half of connectToServer; the room code must match the fourth name
     * field exactly, including case.
     */
    public static void connectToServerFromDiscovered(String roomCode) {
        resetConnection();

        for (Object[] objects: listDiscoveredDevices) {
            String deviceName = (String) objects[0];
            String[] chunks = deviceName.split(":");

            log("discovered: " + deviceName);

            if (chunks.length < 4) { // skip
                continue;
            }

            log("roomName: " + roomCode + " | chunks: " + chunks[3]);

            if (roomCode.equals(chunks[3])) {
                BluetoothDevice device = (BluetoothDevice) objects[1];

                log("Starting connection to server");
                clientThread = new ClientThread(device);
                clientThread.start();
                break;
            }
        }
    }

    /**
     * An address that fails the format check does nothing at all, not even a reset. The check
     * requires upper-case hex in the form "00:11:22:33:AA:BB", so lower-case letters are rejected.
     */
    public static void connectToServerUsingMAC(String address) {
        if (BluetoothAdapter.checkBluetoothAddress(address)) {
            resetConnection();
            // just assume that this bluetooth device paired
            try {
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                clientThread = new ClientThread(device);
                clientThread.start();
            } catch (IllegalArgumentException ex) {
                log("mac address invalid: " + address, ex);
            }
        }
    }

    /**
     * index comes from the discovered list, and listRoomName shares its order. An index out of
     * range throws IndexOutOfBoundsException before anything is reset.
     */
    public static void connectToServerUsingDeviceIndex(int index) {
        log("select index: " + index);
        log("room code: " + listDiscoveredDevices.get(index)[0]);

        resetConnection();
        clientThread = new ClientThread((BluetoothDevice)listDiscoveredDevices.get(index)[1]);
        clientThread.start();

        String deviceName = (String) listDiscoveredDevices.get(index)[0];
        String[] elements = deviceName.split(":");
        // Reports success with the room name (third field) as soon as the thread starts, before
        // the connection resolves; the real outcome arrives later through onConnectingResult.
        // elements[2] exists because broadcastReceiver stores only names with more than two
        // fields.
        onConnectingToServer(true, elements[2]);
    }

    /**
     * Only a client sets connectedThread, after a successful ClientThread, so this is false on a
     * host.
     */
    public static boolean isConnectedToServer() {
        return connectedThread != null;
    }

    /**
     * A host sends to every client through relayMessage; "I-AM-SERVER" matches no MAC key, so no
     * client is skipped. A client writes on its one link, and with neither role active the message
     * is dropped.
     */
    public static void sendMessage(String msg) {
        if (isServer()) {
            relayMessage(msg, "I-AM-SERVER");
        } else if (connectedThread != null) {
            log("Sending mesage: " + msg);
            connectedThread.write(msg.getBytes());
        }
    }

    /**
     * Sends to one client by its MAC key and only when hosting; an unknown address just logs the
     * keys that are known.
     */
    public static void sendMessage(String msg, String address) {
        if (isServer()) {
            if (mapConnectedThread.containsKey(address)) {
                log("Sending mesage: " + msg);
                mapConnectedThread.get(address).write(msg.getBytes());
            } else {
                log("we don't have that client ( " + address + " )");
                for (String key : mapConnectedThread.keySet()) {
                    log("MAC: " + key);
                }
            }
        }
    }

    /**
     * Forwards to every client except the one stored under senderAddress, so a message a host
     * received from one client reaches the others. Each write runs on the caller's thread.
     */
    public static void relayMessage(String msg, String senderAddress) {
        if (mapConnectedThread != null) {
            log("Relay message: " + msg);

            for (Map.Entry<String, ConnectedThread> entry : mapConnectedThread.entrySet()) {
                log("COMP: " + senderAddress + " | " + entry.getKey());

                if (!senderAddress.equals(entry.getKey())) {
                    log("Relay message to :" + entry.getKey());
                    entry.getValue().write(msg.getBytes());
                }
            }
        }
    }

    /**
     * Keeps a found device only when its name split on ':' has APP_ID second and at least three
     * fields; the third field becomes its room name. A three-field name such as "h:<APP_ID>:Lobby"
     * can be used by connectToServerUsingDeviceIndex, while the room-code methods skip it because
     * they need a fourth field.
     */
    public static BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // When discovery finds a device

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                // The name can be null when the remote name is not known yet, which the check
                // below covers.
                String deviceName = device.getName();

                log("GET " + deviceName);

                if (deviceName != null && deviceName.contains(APP_ID)) {
                    String[] chunks = deviceName.split(":");

                    if (chunks.length > 1 && chunks[1].equals(APP_ID)) {
                        if (chunks.length > 2) {
                            log("FOUND ==> " + deviceName);
                            Object[] objects = new Object[2];
                            objects[0] = deviceName;
                            objects[1] = device;

                            listDiscoveredDevices.add(objects);
                            listRoomName.add(chunks[2]);
                        }
                    }
                }
            }
        }
    };

    // CLIENT PART
    public static class ClientThread extends  Thread {
        /**
         * serverSocket holds the socket of the slot being tried now so cancel can close it.
         * cancelled is volatile because resetConnection sets it from another thread while run
         * reads it.
         */
        private final BluetoothDevice device;
        private BluetoothSocket serverSocket = null;
        private volatile boolean cancelled = false;

        ClientThread(BluetoothDevice serverDevice) {
            device = serverDevice;
        }

        public void run() {
            // stop discovery before connecting
            stopDiscovery();

            BluetoothSocket socket = null;
            // slot only increases, so each UUID is tried at most once per thread.
            int slot = 0;
            boolean success;

            // try each slot until a socket is created and connected
            do {
                // A failure to create a socket moves straight on to the next slot. If every slot
                // fails here, success is false and the outer loop is left by the break below.
                do {
                    try {
                        log("Create socket to server on slot:" + slot);
                        socket = device.createRfcommSocketToServiceRecord(UUID.fromString(UUID_CODE[slot]));
                        success = true;
                    } catch (IOException e) {
                        log("Cannot create socket to server on slot:" + slot);
                        slot++;
                        success = false;
                    }
                } while (!success && slot < UUID_CODE.length);

                if (!success) {
                    break;
                }

                // After a create failure and then a success, slot already points at the slot whose
                // socket was made, so the log and connect refer to that slot.
                log("Created socket to server on slot:" + slot);
                serverSocket = socket;

                try {
                    log("Connecting to server socket slot: " + slot);
                    // Connect to the remote device through the socket. This call blocks
                    // until it succeeds or throws an exception.
                    serverSocket.connect();
                } catch (IOException e) {
                    // Unable to connect on this slot; try the next one.
                    log("Connection to server failed", e);
                    // A connect fails when, for example, that server slot has already taken a
                    // client and closed its listener. In that case slot 0 failing and slot 1
                    // connecting ends with success true and slot 1.
                    slot++;
                    success = false;

                    try {
                        serverSocket.close();
                    } catch (IOException closeError) {
                        log("Could not close the client socket", closeError);
                    }
                }
            } while (!success && !cancelled && slot < UUID_CODE.length);


            // Leaving the loop with success false means all three slots failed or cancel
            // interrupted the attempt.
            if (success) {
                log("Connected to server: " + serverSocket.getRemoteDevice().getName() + "@" + slot);

                // Any older link is closed before the new one replaces it, since a client keeps
                // exactly one connectedThread.
                if (connectedThread != null) {
                    connectedThread.cancel();
                    connectedThread =  null;
                }

                // Started before onConnectingResult(true), so the read loop is already running
                // when the native side is told of the connection.
                connectedThread = new ConnectedThread(serverSocket);
                connectedThread.start();

                onConnectingResult(true);

            } else {
                // Runs after all slots failed or the thread was cancelled. Each failed socket was
                // closed when its connect failed.
                log("Slot on server FULL, try different server");

                onConnectingResult(false);
            }
        }

        /**
         * Closing the socket makes a blocked connect() throw, and the flag then stops the loop
         * from moving on to the next slot.
         */
        void cancel() {
            cancelled = true;

            try {
                log("Closing socket...");
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) { log("Could not close the client socket", e); }
        }
    }

    // SERVER PART
    public static class ServerThread extends Thread {
        /**
         * serverSocket is null when listening failed. closed is true from then on, or once this
         * slot has accepted a client or been cancelled; reopenServerSocket tests it.
         */
        private final BluetoothServerSocket serverSocket;
        private boolean closed = false;
        private UUID uuid;

        /**
         * Opens the listening record under APP_NAME with this slot's UUID on the constructing
         * thread. A failure leaves serverSocket null and closed true, so reopenServerSocket
         * retries the slot.
         */
        ServerThread(UUID id) {
            BluetoothServerSocket tmp = null;
            uuid = id;

            try {
                tmp = bluetoothAdapter.listenUsingRfcommWithServiceRecord(APP_NAME, uuid);
            } catch (IOException e) {
                log("Socket's listen() method failed", e);
                closed = true;
            }

            serverSocket = tmp;
            log("Server socket started");
        }

        public void run() {
            BluetoothSocket socket = null;

            // Listening failed in the constructor: nothing to accept, and the slot is already closed.
            if (serverSocket == null) {
                return;
            }

            // Scanning is stopped before accept() blocks.
            stopDiscovery();

            // Keep listening until a client connects
            while (true) {
                try {
                    log("Accepting client's request");
                    // accept blocks until a client connects; cancel closing the socket makes it
                    // throw, which marks the slot closed and ends the thread.
                    socket = serverSocket.accept();
                } catch (IOException e) {
                    log("Socket's accept() method failed", e);
                    closed = true;
                    break;
                }

                if (socket != null) {
                    // A connection was accepted. Perform work associated with
                    // the connection in a separate thread.

                    log("Connected to client: " + socket.getRemoteDevice().getName() + " @ " + socket.getRemoteDevice().getAddress());

                    ConnectedThread thread = new ConnectedThread(socket);

                    // The client is stored before its thread starts, so sendMessage(msg, address)
                    // finds it as soon as it can read. A client with the same MAC replaces the
                    // earlier entry.
                    mapConnectedThread.put(socket.getRemoteDevice().getAddress(), thread);
                    thread.start();

                    // Closing the listener limits this slot to one client. Setting closed first
                    // lets reopenServerSocket reopen the slot even if close throws.
                    try {
                        log("Closing server socket");
                        closed = true;
                        serverSocket.close();
                    } catch (IOException e) {
                        log("Failed closing server socket", e);
                        closed = true;
                    }

                    break;
                }
            }
        }

        /**
         * closed becomes true whether or not close succeeds.
         */
        void cancel() {
            try {
                log("Closing server socket");
                if (serverSocket != null) {
                    serverSocket.close();
                }
                closed = true;
            } catch (IOException e) {
                closed = true;
                log("Failed closing server socket", e);
            }
        }

        boolean isClosed() { return closed; }
    }

    public static class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final InputStream inputStream;
        private final OutputStream outputStream;
        private byte[] buffer; // buffer store for the stream

        // initialize stream
        ConnectedThread(BluetoothSocket socket) {
            // A stream stays null if fetching it throws.
            this.socket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams; using temp objects because
            // member streams are final
            try {
                log("Creating input stream");
                tmpIn = socket.getInputStream();
            } catch (IOException e) { log("Error occurred when creating input stream", e); }
            try {
                log("Creating output stream");
                tmpOut = socket.getOutputStream();
            } catch (IOException e) { log("Error occurred when creating output stream", e); }

            inputStream = tmpIn;
            outputStream = tmpOut;
            log("Finished preparing connected services");
        }

        public void run() {
            // Each read produces one onMessageReceived call of at most 1024 bytes, decoded with
            // the platform default charset. There is no framing, so one sent message may arrive
            // split over several calls or joined with the next one.
            buffer = new byte[1024]; // buffer store for the stream
            int numBytes; // bytes returned from read()

            // Keep listening to the inputStream until an exception occurs
            while (true) {
                try {
                    // Read from the InputStream
                    numBytes = inputStream.read(buffer);
                    // Pass the obtained bytes to the native side
                    String msgReceived = new String(buffer, 0, numBytes);

                    log("Read: " + msgReceived);
                    // The sender's MAC goes along so the native side can answer it with
                    // sendMessage or pass it to relayMessage to skip it.
                    onMessageReceived(msgReceived, socket.getRemoteDevice().getAddress());
                } catch (IOException e) {
                    // Both a remote drop and a local cancel end up here, so onPlayerDisconnect
                    // fires in either case and the thread ends.
                    log("Input stream was disconnected", e);
                    onPlayerDisconnect(socket.getRemoteDevice().getAddress());
                    break;
                }
            }
        }

        // send data to the remote device
        void write(byte[] bytes) {
            // Runs on the caller's thread; a failed write is only logged, so the caller is not
            // told.
            try {
                log("Sending message");
                outputStream.write(bytes);
            } catch (IOException e) {
                log("Error occurred when sending data", e);
            }
        }

        // shut down the connection
        void cancel() {
            // Closing the streams and socket makes the blocked read in run throw, which ends its
            // loop and reports onPlayerDisconnect.
            try {
                log("Closing socket...");
                inputStream.close();
                outputStream.close();
                socket.close();
            } catch (IOException e) { log("Could not close the connect socket", e); }
        }
    }
}
