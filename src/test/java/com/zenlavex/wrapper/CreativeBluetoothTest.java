/*
 * Each test starts AppActivity with Robolectric, switches the shared adapter on and grants fine
 * location, then drives CreativeBluetooth and checks either the Bluetooth shadows (started
 * intents, bytes written to sockets, listening sockets) or the ordered calls list that
 * ShadowCreativeBluetooth records. CreativeBluetooth keeps its state in statics, so launch clears
 * the recorded calls before each test and leave resets the connection after it. The static helpers
 * play the far ends: phoneJoins connects a phone to a host slot, hostLink prepares the socket a
 * client will dial, send feeds bytes in and written drains bytes out. await polls every 10 ms and
 * fails after 10 s, quoting every call recorded so far.
 */
package com.zenlavex.wrapper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.keong.ulartanggasnakeladder.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * One test a job of CreativeBluetooth, run through AppActivity as Android starts it. Phones and hosts
 * are Robolectric's Bluetooth shadows; what the game is told arrives at ShadowCreativeBluetooth.
 */
@RunWith(RobolectricTestRunner.class)
public class CreativeBluetoothTest {
    /**
     * The three phones differ only in their last byte; the same strings come back as the address
     * the game is told in onMessageReceived and onPlayerDisconnect.
     */
    static final String PHONE_A = "00:11:22:33:44:0A";
    static final String PHONE_B = "00:11:22:33:44:0B";
    static final String PHONE_C = "00:11:22:33:44:0C";

    private AppActivity activity;
    private BluetoothAdapter adapter;

    @Before
    public void launch() {
        // setup runs onCreate, so the main-thread handler and the discovery receiver are in place
        // before any test calls CreativeBluetooth.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // CreativeBluetooth keeps the adapter of the first test for the whole process.
        adapter = ReflectionHelpers.getStaticField(CreativeBluetooth.class, "bluetoothAdapter");
        // One test switches the adapter off, and the adapter is shared across tests, so each test
        // switches it back on here.
        shadowOf(adapter).setEnabled(true);
        // With fine location granted, startDiscovery begins discovery at once; the permission test
        // denies it again itself.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // calls is static and outlives a test, so clearing it keeps awaitCall from matching a line
        // recorded by an earlier test.
        ShadowCreativeBluetooth.calls.clear();
    }

    @After
    public void leave() {
        // Closes whatever role the test left open, so threads and sockets from one test cannot
        // answer in the next.
        CreativeBluetooth.resetConnection();
    }

    static BluetoothDevice device(String address, String name) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        // The name is set on the shadow because BluetoothDevice offers no setter; it is the name
        // the room filters read.
        shadowOf(device).setName(name);
        return device;
    }

    static String room(String name, String code) {
        // Fields split on ':' are prefix, app id, room name and code; for example room("Lobby",
        // "ab12") gives "X:" then the app id then ":Lobby:ab12".
        return "X:" + CreativeBluetooth.getAppId() + ":" + name + ":" + code;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each sleep, so a condition already true costs no wait;
        // after 1000 sleeps of 10 ms waited reaches 10000 and the assertion fails.
        for (int waited = 0; !done.getAsBoolean(); waited += 10) {
            assertTrue("timed out; the game was told " + ShadowCreativeBluetooth.calls, waited < 10000);
            Thread.sleep(10);
        }
    }

    static void awaitCall(String call) throws InterruptedException {
        // contains on the synchronized list takes its lock, so it can run while
        // CreativeBluetooth's threads append calls.
        await(() -> ShadowCreativeBluetooth.calls.contains(call));
    }

    static CreativeBluetooth.ServerThread slot(int index) {
        // The private static array holds one thread per host slot; the tests use indexes 0 to 2.
        CreativeBluetooth.ServerThread[] slots = ReflectionHelpers.getStaticField(CreativeBluetooth.class, "serverThread");
        return slots[index];
    }

    static BluetoothServerSocket listening(int slot) {
        // The slot's listening socket, whose shadow can make its accept return a connection from a
        // given phone.
        return ReflectionHelpers.getField(slot(slot), "serverSocket");
    }

    /** A phone connects to the host's slot, and the host's end of that link is returned. */
    static BluetoothSocket phoneJoins(int slot, BluetoothDevice phone) throws InterruptedException {
        // deviceConnected hands the phone to the slot's accept and returns the host's end of the
        // new link.
        BluetoothSocket link = shadowOf(listening(slot)).deviceConnected(phone);
        // Sending before the slot has taken the phone would find it empty; the tests treat
        // isClosed turning true as that slot having taken it.
        await(slot(slot)::isClosed);
        return link;
    }

    /** The socket that the client dials, whose other end is the host. */
    static BluetoothSocket hostLink(BluetoothDevice host) throws IOException {
        // The tests then read and write this socket as the client's link, so each one calls
        // hostLink before it starts connecting.
        BluetoothSocket link = host.createRfcommSocketToServiceRecord(UUID.randomUUID());
        // Android sets a dialled socket's remote device; Robolectric leaves it unset.
        ReflectionHelpers.setField(link, "mDevice", host);
        return link;
    }

    /** The line that the far end of a link writes to this end. */
    static void send(BluetoothSocket link, String line) throws IOException {
        // No line ending is added, so CreativeBluetooth reads exactly the given text.
        shadowOf(link).getInputStreamFeeder().write(line.getBytes());
    }

    /** What this end of a link has written so far. */
    static String written(BluetoothSocket link) throws IOException {
        InputStream sink = shadowOf(link).getOutputStreamSink();
        // available counts what has been written so far and read drains it, so a second call
        // returns only later bytes; the relay test appends such chunks.
        byte[] bytes = new byte[sink.available()];
        sink.read(bytes);
        return new String(bytes);
    }

    /** The host that the client dialled, once the client has finished connecting; null if none. */
    private static BluetoothDevice dialled() throws InterruptedException {
        Thread client = ReflectionHelpers.getStaticField(CreativeBluetooth.class, "clientThread");
        // No client thread means no connection attempt began, which is what the rejection cases
        // expect.
        if (client == null) {
            return null;
        }
        // Joining first means the device field is read after the thread has finished, not while it
        // is still choosing.
        client.join(10000);
        return ReflectionHelpers.getField(client, "device");
    }

    private void found(BluetoothDevice device) {
        // Delivered the way Android reports a found device, to the receiver that AppActivity
        // registered.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Runs the main looper so the receiver has handled the broadcast before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void paired(BluetoothDevice... devices) {
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(devices)));
        // Called for its side effect: the tests call it so that CreativeBluetooth has read the new
        // bonded set before anything looks up a paired room.
        CreativeBluetooth.getNumPairedDevices();
    }

    // 1. Start
    @Test
    public void startReachesAndroidThroughAppActivity() {
        assertSame(activity, AppActivity.getContext());
        assertTrue(CreativeBluetooth.setDiscoverableBluetooth());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, started.getAction());
        // Expects a request to stay discoverable for 300 seconds.
        assertEquals(300, started.getIntExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0));
    }

    // 2. Bluetooth on and visible
    @Test
    public void enableBluetoothAsksOnlyWhileOffAndTheRoomIsAdvertisedInTheName() {
        shadowOf(adapter).setEnabled(false);
        assertFalse(CreativeBluetooth.isBluetoothEnabled());
        // While Bluetooth is off, enableBluetooth still returns true but also starts the system
        // request to turn it on.
        assertTrue(CreativeBluetooth.enableBluetooth());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf(adapter).setEnabled(true);
        assertTrue(CreativeBluetooth.isBluetoothEnabled());
        assertTrue(CreativeBluetooth.enableBluetooth());
        // Once Bluetooth is on, enableBluetooth returns true without starting any activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        CreativeBluetooth.setBluetoothName(room("Lobby", "ab12"));
        // The literal also fixes the value of getAppId, so changing the app id breaks this check
        // as well as every advertised room name.
        assertEquals("X:7L127G6AA:Lobby:ab12", CreativeBluetooth.getBluetoothName());
        shadowOf(adapter).setAddress(PHONE_A);
        assertEquals(PHONE_A, CreativeBluetooth.getBluetoothAddress());
    }

    // 3. Location check
    @Test
    public void isLocationEnabledFollowsGps() {
        LocationManager location = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is toggled; the expected result follows it alone.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(CreativeBluetooth.isLocationEnabled());
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(CreativeBluetooth.isLocationEnabled());
    }

    // 4. Host a room, and 10. messages between the host and its phones
    @Test
    public void hostKeepsAPhoneInEachOfThreeSlotsByAddress() throws Exception {
        // Hosting opens three listening slots, and each phoneJoins below fills one of them.
        CreativeBluetooth.startServerSocket();
        assertTrue(CreativeBluetooth.isServer());
        BluetoothSocket a = phoneJoins(0, device(PHONE_A, "A"));
        BluetoothSocket b = phoneJoins(1, device(PHONE_B, "B"));
        BluetoothSocket c = phoneJoins(2, device(PHONE_C, "C"));

        send(c, "roll 6");
        // A line from the third phone reaches the game tagged with that phone's address.
        awaitCall("onMessageReceived(roll 6, " + PHONE_C + ")");

        // Worked trace: "start" goes to all three phones, " your turn" to B only, " lost" to no
        // one because no phone has that address, and the relay " moved" to everyone but A; with no
        // separators added, a holds "start", b holds "start your turn moved" and c holds "start
        // moved".
        CreativeBluetooth.sendMessage("start");
        CreativeBluetooth.sendMessage(" your turn", PHONE_B);
        CreativeBluetooth.sendMessage(" lost", "00:00:00:00:00:00");
        CreativeBluetooth.relayMessage(" moved", PHONE_A);
        assertEquals("start", written(a));
        assertEquals("start your turn moved", written(b));
        assertEquals("start moved", written(c));
    }

    @Test
    public void hostRelaysToEveryPhoneWhileAnotherJoins() throws Exception {
        CreativeBluetooth.startServerSocket();
        BluetoothSocket[] links = {phoneJoins(0, device(PHONE_A, "A")), phoneJoins(1, device(PHONE_B, "B")), null};
        // More than a link holds unread, so the relay waits in its first write until the phone reads.
        String board = "x".repeat(2000);
        // The relay names PHONE_C, whose slot is still empty when the relay starts.
        Thread relay = new Thread(() -> CreativeBluetooth.relayMessage(board, PHONE_C));
        relay.start();
        // TIMED_WAITING shows the relay is held inside a write, so the third phone joins while the
        // relay is in progress.
        await(() -> relay.getState() == Thread.State.TIMED_WAITING);
        links[2] = phoneJoins(2, device(PHONE_C, "C"));

        StringBuilder[] got = {new StringBuilder(), new StringBuilder(), new StringBuilder()};
        // Draining every link each 10 ms lets the held writes finish; the loop ends once the relay
        // thread does.
        do {
            Thread.sleep(10);
            for (int i = 0; i < links.length; i++) {
                got[i].append(written(links[i]));
            }
        } while (relay.isAlive());
        // A and B each get the board exactly once; what C got is not asserted.
        assertEquals(board, got[0].toString());
        assertEquals(board, got[1].toString());
    }

    @Test
    public void closedSlotTakesANewPhoneOnlyAfterReopen() throws Exception {
        CreativeBluetooth.startServerSocket();
        phoneJoins(0, device(PHONE_A, "A"));
        BluetoothDevice b = device(PHONE_B, "B");
        // A second phone reaching slot 0 after it has taken a phone is not kept, so a message to
        // that phone writes nothing.
        BluetoothSocket refused = shadowOf(listening(0)).deviceConnected(b);
        CreativeBluetooth.sendMessage("hi", PHONE_B);
        assertEquals("", written(refused));

        // Reopening lets slot 0 accept again, and the same phone is then kept and reachable by
        // address.
        CreativeBluetooth.reopenServerSocket();
        BluetoothSocket taken = phoneJoins(0, b);
        CreativeBluetooth.sendMessage("hi", PHONE_B);
        assertEquals("hi", written(taken));
    }

    // 5. Rooms among paired devices
    @Test
    public void onlyPairedDevicesWithTheAppIdAtField1AreRooms() {
        // Only the first name has the app id as field 1; the second has it as field 0 and the
        // third has no fields.
        paired(device(PHONE_A, room("Lobby", "ab12")),
                device(PHONE_B, "7L127G6AA:X:Other:cd34"),
                device(PHONE_C, "Headset"));
        assertEquals(1, CreativeBluetooth.getNumPairedDevices());
        assertEquals(room("Lobby", "ab12"), CreativeBluetooth.getPairedDevicesByIndex(0));
        // An index past the end gives an empty string rather than an exception.
        assertEquals("", CreativeBluetooth.getPairedDevicesByIndex(1));
    }

    // 6. Discover rooms
    @Test
    public void discoveryKeepsNamedRoomsOfThisAppOnly() {
        CreativeBluetooth.startDiscovery();
        assertTrue(CreativeBluetooth.isDiscovering());
        // Of these four devices only the first is kept: B has the app id but no room name, C has
        // it at field 2, and D has no name at all.
        found(device(PHONE_A, room("Lobby", "ab12")));
        found(device(PHONE_B, "X:" + CreativeBluetooth.getAppId()));
        found(device(PHONE_C, "Z:other:" + CreativeBluetooth.getAppId() + ":ef56"));
        found(ShadowBluetoothDevice.newInstance("00:11:22:33:44:0D"));
        assertEquals(1, CreativeBluetooth.getNumDiscoveredDevices());
        assertEquals(room("Lobby", "ab12"), CreativeBluetooth.getDiscoveredDevicesByIndex(0));
        assertEquals("", CreativeBluetooth.getDiscoveredDevicesByIndex(1));
        // listRoomName holds only the name field, in the order devices were found.
        assertEquals(Collections.singletonList("Lobby"), CreativeBluetooth.listRoomName);

        String appId = CreativeBluetooth.getAppId();
        // The app id is static and lasts for the process, so it is restored in finally even if a
        // find fails.
        CreativeBluetooth.setAppId("OTHERAPP");
        try {
            found(device(PHONE_C, "Z:OTHERAPP:Garden:ef56"));
            found(device(PHONE_A, "X:" + appId + ":Lobby:ab12"));
        } finally {
            CreativeBluetooth.setAppId(appId);
        }
        // Under the other app id, Garden is added and the second find adds nothing, so the list
        // ends as Lobby then Garden.
        assertEquals(Arrays.asList("Lobby", "Garden"), CreativeBluetooth.listRoomName);

        CreativeBluetooth.stopDiscovery();
        assertFalse(CreativeBluetooth.isDiscovering());
    }

    @Test
    public void discoveryWaitsForTheLocationPermissionItAsksFor() {
        // Both location permissions are denied, so startDiscovery has to ask for them.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        CreativeBluetooth.startDiscovery();
        assertFalse(CreativeBluetooth.isDiscovering());

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // The request code is BT_PERMISSION_LOCATION, the code AppActivity checks before
        // restarting discovery.
        assertEquals(CreativeBluetooth.BT_PERMISSION_LOCATION, asked.requestCode);
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        // The grant is fed in through AppActivity, whose handler starts discovery again.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(CreativeBluetooth.isDiscovering());
    }

    // 7. Room list
    @Test
    public void roomListPicksADiscoveredRoom() throws Exception {
        CreativeBluetooth.startDiscovery();
        found(device(PHONE_A, room("Lobby", "ab12")));
        BluetoothDevice garden = device(PHONE_B, room("Garden", "cd34"));
        found(garden);
        // Prepared before the click so that the client has a link to dial.
        hostLink(garden);

        CreativeBluetooth.showRoomList();
        // Runs the handler message that builds the list dialog on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        assertArrayEquals(new CharSequence[] {"Lobby", "Garden"}, shadowOf(list).getItems());

        // Row 1 is Garden because the rows are index-aligned with the discovered devices.
        shadowOf(list).clickOnItem(1);
        assertSame(garden, dialled());
        // Copying takes a snapshot under the list's lock while the client thread may still append;
        // both connecting calls are expected, in this order.
        assertEquals(Arrays.asList("onConnectingToServer(true, Garden)", "onConnectingResult(true)"),
                new ArrayList<>(ShadowCreativeBluetooth.calls).stream().filter(c -> c.startsWith("onConnecting")).toList());

        CreativeBluetooth.hideRoomList();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(list.isShowing());
    }

    // 8. Join by room code
    @Test
    public void joiningByRoomCodeConnectsToThePairedRoomFirst() throws Exception {
        BluetoothDevice host = device(PHONE_A, room("Lobby", "ab12"));
        paired(host);
        CreativeBluetooth.startDiscovery();
        found(device(PHONE_B, room("Garden", "ab12")));
        hostLink(host);

        // The code matches both the paired Lobby and the discovered Garden, and matches ab12
        // despite its case; the paired host is the one dialled.
        CreativeBluetooth.connectToServer("AB12");
        awaitCall("onConnectingResult(true)");
        assertSame(host, dialled());
        assertTrue(CreativeBluetooth.isConnectedToServer());
    }

    @Test
    public void roomCodeRulesOfEachList() throws Exception {
        BluetoothDevice pairedHost = device(PHONE_A, room("Lobby", "ab12"));
        BluetoothDevice foundHost = device(PHONE_B, room("Garden", "cd34"));
        paired(pairedHost);
        CreativeBluetooth.startDiscovery();
        found(foundHost);
        hostLink(foundHost);

        // Worked rules: "CD34" is refused although cd34 was discovered, so discovered codes must
        // match case; cd34 is not paired and ab12 was not discovered, so both single-list calls
        // refuse; zz99 matches nothing.
        CreativeBluetooth.connectToServer("CD34");
        assertNull(dialled());
        CreativeBluetooth.connectToServerFromPaired("cd34");
        assertNull(dialled());
        CreativeBluetooth.connectToServerFromDiscovered("ab12");
        assertNull(dialled());
        CreativeBluetooth.connectToServer("zz99");
        assertNull(dialled());

        // The exact code dials the discovered host either way, and "AB12" dials the paired host,
        // since paired codes ignore case.
        CreativeBluetooth.connectToServer("cd34");
        assertSame(foundHost, dialled());
        CreativeBluetooth.connectToServerFromDiscovered("cd34");
        assertSame(foundHost, dialled());
        CreativeBluetooth.connectToServerFromPaired("AB12");
        assertSame(pairedHost, dialled());
    }

    // 9. Join by address
    @Test
    public void joiningByAddressTakesOnlyAValidOne() throws Exception {
        // An address with five bytes is refused before any client thread starts.
        CreativeBluetooth.connectToServerUsingMAC("00:11:22:33:44");
        assertNull(dialled());

        BluetoothDevice host = device(PHONE_A, room("Lobby", "ab12"));
        hostLink(host);
        CreativeBluetooth.connectToServerUsingMAC(PHONE_A);
        awaitCall("onConnectingResult(true)");
        // Compared by address rather than by instance.
        assertEquals(PHONE_A, dialled().getAddress());
    }

    @Test
    public void refusedClientTriesEverySlotThenFails() throws Exception {
        // Closing the prepared link makes every connect attempt fail.
        hostLink(device(PHONE_A, room("Lobby", "ab12"))).close();
        CreativeBluetooth.connectToServerUsingMAC(PHONE_A);
        awaitCall("onConnectingResult(false)");
        // Expects a log line for each of the three slots before the failure is reported.
        for (int slot = 0; slot < 3; slot++) {
            assertTrue(ShadowCreativeBluetooth.calls.contains("nativeLog(Connecting to server socket slot: " + slot + ")"));
        }
        assertFalse(CreativeBluetooth.isConnectedToServer());
    }

    @Test
    public void resetWhileConnectingTriesNoOtherSlot() throws Exception {
        // blockConnect holds the first connect attempt so the reset arrives during it.
        shadowOf(hostLink(device(PHONE_A, room("Lobby", "ab12")))).blockConnect();
        CreativeBluetooth.connectToServerUsingMAC(PHONE_A);
        awaitCall("nativeLog(Connecting to server socket slot: 0)");
        Thread client = ReflectionHelpers.getStaticField(CreativeBluetooth.class, "clientThread");
        CreativeBluetooth.resetConnection();
        client.join(10000);
        // After the reset the client does not go on to slot 1.
        assertFalse(ShadowCreativeBluetooth.calls.contains("nativeLog(Connecting to server socket slot: 1)"));
    }

    // 10. Messages
    @Test
    public void clientAndHostExchangeLines() throws Exception {
        BluetoothSocket toHost = hostLink(device(PHONE_A, room("Lobby", "ab12")));
        CreativeBluetooth.connectToServerUsingMAC(PHONE_A);
        awaitCall("onConnectingResult(true)");
        CreativeBluetooth.sendMessage("roll 4");
        // The client's line reaches the host unchanged.
        assertEquals("roll 4", written(toHost));
        send(toHost, "your turn");
        awaitCall("onMessageReceived(your turn, " + PHONE_A + ")");
    }

    // 11. Leaving
    @Test
    public void droppedPhoneIsReportedAndResetEndsEveryRole() throws Exception {
        CreativeBluetooth.startServerSocket();
        // Slot 1's listening socket is kept to show later that the reset closes it too.
        BluetoothServerSocket stillListening = listening(1);
        BluetoothSocket a = phoneJoins(0, device(PHONE_A, "A"));

        // The phone's end of the link dies with the thread that wrote to it.
        Thread phone = new Thread(() -> {
            try {
                send(a, "bye");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        phone.start();
        phone.join();
        // The dropped phone is reported to the game by its address.
        awaitCall("onPlayerDisconnect(" + PHONE_A + ")");

        CreativeBluetooth.resetConnection();
        assertFalse(CreativeBluetooth.isServer());
        assertFalse(CreativeBluetooth.isConnectedToServer());
        // The reset closes the joined link as well as any socket still listening, whose accept
        // then throws.
        assertFalse(a.isConnected());
        assertThrows(IOException.class, stillListening::accept);
    }

    // 12. Logging
    @Test
    public void logReachesAndroidAndTheGame() {
        // The game gets one line joining the message and the exception text with " | ", while
        // Android's log gets the message and the throwable apart, at DEBUG under getAppName.
        CreativeBluetooth.log("hello");
        CreativeBluetooth.log("failed", new IOException("gone"));
        assertTrue(ShadowCreativeBluetooth.calls.containsAll(
                Arrays.asList("nativeLog(hello)", "nativeLog(failed | gone | null)")));
        assertTrue(ShadowLog.getLogsForTag(CreativeBluetooth.getAppName()).stream()
                .anyMatch(entry -> entry.type == Log.DEBUG && entry.msg.equals("hello")));
        assertTrue(ShadowLog.getLogsForTag(CreativeBluetooth.getAppName()).stream()
                .anyMatch(entry -> entry.type == Log.DEBUG && entry.msg.equals("failed") && entry.throwable != null));
    }
}
