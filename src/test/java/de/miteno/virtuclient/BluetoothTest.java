/*
 * Runs the main menu and the game under Robolectric's Bluetooth shadows, with one bonded, named
 * phone and the adapter switched on, and checks the client and server paths of BtService. Client
 * tests press the client button, pick the phone in DeviceListActivity and hand the result back.
 * They then reach into BtService's private connection for the shadow socket: its feeder plays the
 * server, and its sink collects what the app sent. Connections run on other threads, so states are
 * polled with waitFor. Every test starts from reset singletons, and tearDown cancels the shared
 * BtService.
 */
package de.miteno.virtuclient;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import de.miteno.virtuballlib.Bluetooth.BtFragment;
import de.miteno.virtuballlib.Bluetooth.BtService;
import de.miteno.virtuballlib.DeviceListActivity;
import de.miteno.virtuballlib.game.model.BallModel;
import de.miteno.virtuballlib.game.model.GamesModel;
import de.miteno.virtuballlib.game.model.PaddleModel;
import de.miteno.virtuballlib.game.view.VirtuBallRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {

    private static final String SERVER_PHONE = "00:11:22:33:44:55";

    private BluetoothAdapter mAdapter;
    private ActivityController<MainActivity> mMenu;
    private ActivityController<VirtuBallActivity> mGame;
    /**
     * Collects every byte drained from the socket during one test; JUnit makes a new instance for
     * each test, so it starts empty every time.
     */
    private final ByteArrayOutputStream mSent = new ByteArrayOutputStream();

    @Before
    public void setUp() throws Exception {
        // Reset before the menu is built, so the menu starts from fresh singletons.
        TestSupport.resetSingletons();
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice phone = mAdapter.getRemoteDevice(SERVER_PHONE);
        shadowOf(phone).setName("server phone");
        shadowOf(mAdapter).setBondedDevices(Collections.singleton(phone));
        // Enabled, so the client button goes straight to the device list; the case with Bluetooth
        // off is tested separately.
        shadowOf(mAdapter).setEnabled(true);
        mMenu = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void tearDown() {
        if (mGame != null) {
            // Only tests that start the game set mGame, and the game is paused before the service
            // is cancelled.
            mGame.pause();
        }
        // BtService is a singleton that outlives the test, so it is cancelled here before the next
        // test resets it.
        BtService.getInstance().cancel();
    }

    private BtService service() {
        return BtService.getInstance();
    }

    /** Client button, device list, first phone chosen; returns the socket to the server phone. */
    private BluetoothSocket connectAsClient() throws Exception {
        pickServerPhone();
        // Connecting happens off the test thread, so the state is polled for up to 3 seconds.
        TestSupport.waitFor("the connection", 3000, () -> service().getState() == BtService.STATE_CONNECTED);
        // mConnection and its mmSocket are private; reflection gets the socket whose shadow
        // streams the test reads and writes.
        Object connection = TestSupport.get(BtService.class, service(), "mConnection");
        return (BluetoothSocket) TestSupport.get(connection.getClass(), connection, "mmSocket");
    }

    private void pickServerPhone() throws Exception {
        MainActivity main = mMenu.get();
        // button2 is the client button; with Bluetooth on, it starts the device list for a result.
        main.findViewById(R.id.button2).performClick();
        ShadowActivity.IntentForResult list = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), list.intent.getComponent().getClassName());

        Activity devices = Robolectric.buildActivity(DeviceListActivity.class, list.intent).setup().get();
        // The list activity's only view is its ListView, the first child of the content frame.
        ListView lines = (ListView) ((ViewGroup) devices.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("server phone\n" + SERVER_PHONE, lines.getAdapter().getItem(0));
        BluetoothDevice found = mAdapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(found).setName("found phone");
        devices.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("found phone\n66:77:88:99:AA:BB", lines.getAdapter().getItem(1));
        lines.performItemClick(lines, 0, 0);
        assertTrue(devices.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(devices).getResultCode());

        // Robolectric does not return the result by itself, so the test passes it to the menu the
        // way onActivityResult would receive it.
        shadowOf(main).receiveResult(list.intent, Activity.RESULT_OK, shadowOf(devices).getResultIntent());
    }

    /** The phone connects only when the test lets it; returns the client antenna, now animating. */
    private ImageView pickServerPhoneThatDoesNotAnswer() throws Exception {
        // connect() on this device's socket blocks, so the client stays in STATE_CONNECTING.
        shadowOf(mAdapter.getRemoteDevice(SERVER_PHONE).createRfcommSocketToServiceRecord(UUID.randomUUID())).blockConnect();
        pickServerPhone();
        assertEquals(BtService.STATE_CONNECTING, service().getState());
        return mMenu.get().findViewById(R.id.imageView1);
    }

    @Test
    public void clientConnectsToChosenPhone() throws Exception {
        connectAsClient();
        MainActivity main = mMenu.get();
        BtFragment fragment = (BtFragment) main.getFragmentManager().findFragmentById(0);
        assertTrue(fragment.isClient());
        ImageView clientAntenna = main.findViewById(R.id.imageView1);
        // The client antenna changes to the schwarz image once connected; this is polled because
        // the change comes from another thread. The server antenna stays grau.
        TestSupport.waitFor("the black antenna", 2000,
                () -> shadowOf(clientAntenna.getDrawable()).getCreatedFromResId() == R.drawable.schwarz);
        ImageView serverAntenna = main.findViewById(R.id.imageView0);
        assertEquals(R.drawable.grau, shadowOf(serverAntenna.getDrawable()).getCreatedFromResId());

        // After a pause and resume while connected, the ad view stays invisible.
        mMenu.pause().resume();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.adViewMain).getVisibility());
    }

    @Test
    public void clientTappedAgainWhileConnectingStaysStopped() throws Exception {
        pickServerPhoneThatDoesNotAnswer();
        // A second tap while connecting stops the attempt: the state is NONE and no listener
        // thread is left.
        mMenu.get().findViewById(R.id.button2).performClick();
        assertEquals(BtService.STATE_NONE, service().getState());
        assertNull(TestSupport.get(BtService.class, service(), "mListener"));
    }

    @Test
    public void recreatedMenuStopsTheOldFragmentAndAntennas() throws Exception {
        ImageView oldAntenna = pickServerPhoneThatDoesNotAnswer();
        Object oldFragment = mMenu.get().getFragmentManager().findFragmentById(0);
        // Recreating the menu makes a new fragment; BtService's listener list must drop the old
        // one and hold the new one.
        mMenu.recreate();
        List<?> told = (List<?>) TestSupport.get(BtService.class, service(), "mBtServiceReceiverListenerList");
        assertFalse(told.contains(oldFragment));
        assertTrue(told.contains(mMenu.get().getFragmentManager().findFragmentById(0)));

        // The old antenna's image is read after pending work runs and must be the same a second
        // later, so its animation no longer changes it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.graphics.drawable.Drawable shown = oldAntenna.getDrawable();
        Thread.sleep(1000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertSame(shown, oldAntenna.getDrawable());
    }

    @Test
    public void bluetoothOffIsEnabledFirstAndCancelledListConnectsNothing() throws Exception {
        shadowOf(mAdapter).setEnabled(false);
        MainActivity main = mMenu.get();
        main.findViewById(R.id.button2).performClick();
        ShadowActivity.IntentForResult enable = shadowOf(main).getNextStartedActivityForResult();
        // With Bluetooth off, the client button first asks to enable it; the device list starts
        // only after RESULT_OK.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.intent.getAction());

        shadowOf(mAdapter).setEnabled(true);
        shadowOf(main).receiveResult(enable.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult list = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), list.intent.getComponent().getClassName());

        ActivityController<DeviceListActivity> devices = Robolectric.buildActivity(DeviceListActivity.class, list.intent).setup();
        // Back leaves the list with RESULT_CANCELED, which connects nothing and creates no
        // connector.
        devices.get().onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(devices.get()).getResultCode());
        shadowOf(main).receiveResult(list.intent, Activity.RESULT_CANCELED, shadowOf(devices.get()).getResultIntent());
        assertEquals(BtService.STATE_NONE, service().getState());
        assertNull(TestSupport.get(BtService.class, service(), "mConnector"));
    }

    @Test
    public void linkIsKeptAliveAndDroppedWithoutKeepalive() throws Exception {
        BluetoothSocket socket = connectAsClient();
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // A keepalive is a one-byte message holding 12; the app sends one within a second of
        // connecting.
        TestSupport.waitFor("a keepalive", 1000, () -> messages(drain(sink)).stream().anyMatch(m -> m.length == 1 && m[0] == 12));
        // The test side never writes, so the link survives 3 seconds of silence and must then drop
        // within 6 more seconds.
        Thread.sleep(3000);
        assertEquals(BtService.STATE_CONNECTED, service().getState());
        TestSupport.waitFor("the dropped link", 6000, () -> service().getState() != BtService.STATE_CONNECTED);
    }

    @Test
    public void clientTakesServerSettingsAndMirrorsServer() throws Exception {
        BluetoothSocket socket = connectAsClient();
        java.io.OutputStream server = shadowOf(socket).getInputStreamFeeder();
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // seed 1000, then settings: hard ball, 5 points a game, 1 game, speed fast
        server.write(new byte[] {5, 8, 0, 0, 3, (byte) 0xE8});
        server.write(new byte[] {6, 9, 0, 2, 5, 1, 3});
        server.flush();

        // button4 starts the game in client context; the game activity is built from the intent
        // the menu started.
        mMenu.get().findViewById(R.id.button4).performClick();
        assertEquals(GamesModel.GameContext.client, GamesModel.instance().gameContext());
        mGame = Robolectric.buildActivity(VirtuBallActivity.class, shadowOf(mMenu.get()).getNextStartedActivity()).setup();
        VirtuBallActivity game = mGame.get();
        assertEquals(2, GamesModel.instance().ballType());
        assertEquals("5", GamesModel.instance().pointsPerGame());
        assertEquals("fast", GamesModel.instance().ballSpeedName());
        BallModel ball = (BallModel) TestSupport.get(VirtuBallActivity.class, game, "mBallModel");
        PaddleModel player = (PaddleModel) TestSupport.get(VirtuBallActivity.class, game, "mPlayerPaddleModel");
        PaddleModel anti = (PaddleModel) TestSupport.get(VirtuBallActivity.class, game, "mAntiPaddleModel");
        // The ball takes the server's seed 1000, and the player's paddle takes one more.
        assertEquals(1000, ball.randomseed());
        assertEquals(1001, player.randomSeed());

        // the first frame drawn reports the client ready
        VirtuBallRenderer renderer = new VirtuBallRenderer(game);
        renderer.setBallModel(ball);
        renderer.setPlayerPaddleModel(player);
        renderer.setAntiPaddleModel(anti);
        renderer.onSurfaceCreated(null, null);
        renderer.onDrawFrame(null);
        TestSupport.waitFor("client ready and paddle positions", 2000, () -> {
            List<byte[]> sent = messages(drain(sink));
            // A ready message is type 11 alone; a paddle message is 9 bytes: type 1 and two
            // floats.
            return sent.stream().anyMatch(m -> m[0] == 11) && sent.stream().anyMatch(m -> m[0] == 1 && m.length == 9);
        });

        // the server's paddle is mirrored in x
        ByteBuffer paddle = ByteBuffer.allocate(10).put((byte) 9).put((byte) 1).putFloat(0.5f).putFloat(0.25f);
        server.write(paddle.array());
        server.flush();
        TestSupport.waitFor("the server's paddle", 2000,
                () -> anti.hitData().x == -0.5f && anti.hitData().y == 0.25f);

        // the server's go starts the ball from its mirrored position towards this phone
        assertTrue(ball.restartAnimation());
        // 33 is the type byte plus eight 4-byte floats; the keepalive {1, 12} follows it.
        ByteBuffer go = ByteBuffer.allocate(34).put((byte) 33).put((byte) 10)
                .putFloat(0.2f).putFloat(0.1f).putFloat(-1.5f).putFloat(0).putFloat(0).putFloat(0)
                .putFloat(0.001f).putFloat(0.001f);
        server.write(go.array());
        server.write(new byte[] {1, 12});
        server.flush();
        float[] xyz = new float[3];
        TestSupport.waitFor("the ball to come", 3000, () -> {
            ball.getPosition(xyz);
            // A z beyond 1.6 means the ball has passed the near paddle plane at 1.5, and the
            // restart animation must then be over.
            return xyz[2] > 1.6f;
        });
        assertFalse(ball.restartAnimation());
    }

    @Test
    public void serverAcceptsOnePhoneAndReportsConnected() throws Exception {
        BtFragment fragment = (BtFragment) mMenu.get().getFragmentManager().findFragmentById(0);
        // Synchronized because state callbacks can come from BtService threads while the test
        // reads the list.
        List<Integer> states = Collections.synchronizedList(new ArrayList<>());
        fragment.addConnectedStateListener(states::add);

        // startServer(null) puts BtService into listen mode; the shadow server socket then fakes
        // an incoming connection from the bonded phone.
        fragment.startServer(null);
        assertEquals(BtService.STATE_LISTEN, service().getState());
        Object listener = TestSupport.get(BtService.class, service(), "mListener");
        BluetoothServerSocket serverSocket = (BluetoothServerSocket) TestSupport.get(listener.getClass(), listener, "mmServerSocket");
        shadowOf(serverSocket).deviceConnected(mAdapter.getRemoteDevice(SERVER_PHONE));

        TestSupport.waitFor("the connection", 4000, () -> service().getState() == BtService.STATE_CONNECTED);
        assertTrue(fragment.isServer());
        // The listener must see exactly LISTEN, then CONNECTED.
        assertEquals(List.of(BtService.STATE_LISTEN, BtService.STATE_CONNECTED), states);
    }

    @Test
    public void serverListensAgainAfterAcceptFails() throws Exception {
        BtFragment fragment = (BtFragment) mMenu.get().getFragmentManager().findFragmentById(0);
        fragment.startServer(null);
        // The listener is fetched as a Thread so that it can be interrupted.
        Thread failing = (Thread) TestSupport.get(BtService.class, service(), "mListener");
        // accept() fails as when the adapter is switched off
        failing.interrupt();
        // The failure leaves the state at NONE; start() then opens a new listener, so mListener
        // and its socket are fetched again.
        TestSupport.waitFor("the failure reported", 2000, () -> service().getState() == BtService.STATE_NONE);

        service().start();
        Object listener = TestSupport.get(BtService.class, service(), "mListener");
        BluetoothServerSocket serverSocket = (BluetoothServerSocket) TestSupport.get(listener.getClass(), listener, "mmServerSocket");
        shadowOf(serverSocket).deviceConnected(mAdapter.getRemoteDevice(SERVER_PHONE));
        TestSupport.waitFor("the connection", 4000, () -> service().getState() == BtService.STATE_CONNECTED);
    }

    private ByteArrayOutputStream drain(InputStream in) {
        try {
            // Reads only what is available now and appends it to mSent, so each call inside
            // waitFor sees everything sent so far.
            while (in.available() > 0) {
                mSent.write(in.read());
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return mSent;
    }

    /** splits what the app sent into its messages: a length byte, then that many bytes */
    private static List<byte[]> messages(ByteArrayOutputStream sent) {
        byte[] all = sent.toByteArray();
        List<byte[]> result = new ArrayList<>();
        // The condition i + all[i] < all.length keeps only complete messages: for {1, 12, 9, 1} it
        // yields [12] and stops, since the 9 bytes of the second message are missing.
        for (int i = 0; i < all.length && i + all[i] < all.length; i += all[i] + 1) {
            result.add(java.util.Arrays.copyOfRange(all, i + 1, i + 1 + all[i]));
        }
        return result;
    }
}
