/*
 * Sends game messages over Bluetooth as frames of one length byte, one key byte and a payload, and
 * turns incoming frames back into shared game state. Bytes from the service arrive in receive,
 * which rebuilds frames across calls using mMissing and mBytesRead. Each complete frame goes to
 * forwardBuffer, which dispatches on its key. Ball events, seeds and configs are published under
 * the object lock and read by one-shot flag getters, or by randomSeed and gamesConfig, which wait
 * in 3 ms steps. Once connected, a timer sends a keep-alive every 2 s and cancels the link when
 * none has come back for over 5 s.
 */
package de.miteno.virtuballlib.Bluetooth;

import de.miteno.virtuballlib.game.model.BallUpdater;
import de.miteno.virtuballlib.game.model.PaddleUpdater;

import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

public class Communicator implements
        BtServiceReceiverListener, PaddleUpdater, BallUpdater {

    private BtService mBtService;
    /**
     * Created on the first call of instance(), whose constructor registers it with the Bluetooth
     * service so it starts receiving.
     */
    private static Communicator mInstance = null;
    /**
     * Holds the frame being rebuilt, without its length byte: the key at index 0, then the
     * payload, filled from index mBytesRead.
     */
    private byte[] buffer;

    private float[] mPaddlePosition;

    /**
     * Nine floats, of which forwardBuffer fills the first eight from a ball frame.
     */
    private float[] mBallVector;
    private boolean mBallchanged;
    private boolean mSideBumpUpdate;
    private boolean mGo;

    private Timer mTimer;
    /**
     * Time of the last keep-alive received, or of connecting; the timer task compares it with the
     * current time.
     */
    private long mKeepaliveTimeStamp;

    /**
     * Bytes still expected for the current frame; together with mBytesRead it carries a partial
     * frame from one receive call to the next.
     */
    private int mMissing;
    private int mBytesRead;

    /**
     * Key bytes: the send methods write one of them after the length byte, and forwardBuffer
     * switches on it.
     */
    private final byte mPaddlePositionKey = 1;
    private final byte mBallHitKey = 2;
    private final byte mRandomSeedKey = 8;
    private final byte mSideBumpKey = 4;
    private final byte mGameStartConfigKey = 9;
    private final byte mGoKey = 10;
    private final byte mClientReadyKey = 11;
    private final byte mKeepAliveKey = 12;

    private boolean newRandomSeedAvailable;
    private int mRandomSeed;
    private boolean mGamesConfigReceived;
    private byte[] mGamesConfig;
    private boolean mClientReady;

    public static Communicator instance() {
        // Sicherstellen, dass Singleton (nur) einmalig erzeugt wurde
        if (mInstance == null) {
            mInstance = new Communicator();
        }

        return mInstance;
    }

    private Communicator() {
        // Runs before registering as listener, so the buffer and arrays exist before the first
        // receive.
        reset();
        mBtService = BtService.getInstance();
        mBtService.addReceiverListener(this);
        newRandomSeedAvailable = false;
    }

    /**
     * Clears the buffer, paddle, ball and start flags, and the client-ready flag; mMissing,
     * mBytesRead, the seed and the config are left as they are.
     */
    public void reset() {
        buffer = new byte[256];

        mPaddlePosition = new float[2];
        mPaddlePosition[0] = 0;
        mPaddlePosition[1] = 0;

        mBallVector = new float[9];
        mBallchanged = false;
        mSideBumpUpdate = false;
        mGo = false;

        mClientReady = false;
    }

    /**
     * Only writes while connected, otherwise returns false. It puts the length in front, so {k, a,
     * b} goes out as {3, k, a, b}.
     */
    public boolean write(byte[] out) {
        boolean ok = false;

        if (BtService.STATE_CONNECTED == mBtService.getState()) {
            byte length = (byte) out.length;

            byte[] nachricht = new byte[length + 1];
            nachricht[0] = length;
            for (int i = 0; i < length; i++) {
                nachricht[i + 1] = out[i];
            }
            ok = mBtService.write(nachricht);
        }
        return ok;
    }

    @Override
    public void connected(int state) {
        if (state == BtService.STATE_CONNECTED) {
            mTimer = new Timer();
            mKeepaliveTimeStamp = System.currentTimeMillis();
            // Runs at once and then every 2000 ms. If the last keep-alive received is more than
            // 5000 ms old, about two missed periods, it cancels the service.
            mTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    sendKeepalive();
                    if (System.currentTimeMillis() - mKeepaliveTimeStamp > 5000) {
                        mBtService.cancel();
                    }
                }
            }, 0, 2000);
        } else if (state == BtService.STATE_NONE) {
            // Only STATE_NONE stops the timer; other states leave it running.
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    @Override
    public void receive(byte[] data, int length, int errorcode) {

        int b = 0;

        if (0 != length) {
            boolean fin = false;
            while (false == fin) {
                // Query missing data
                while (mMissing > 0) {
                    // Continues a frame that began in an earlier call.
                    buffer[mBytesRead++] = data[b++];
                    mMissing--;
                    if (b == length) {
                        fin = true;
                        break;
                    }
                }
                // Still incomplete, so it waits for the next call.
                if(mMissing > 0){
                    return;
                }
                // Has no effect when mBytesRead is 0, so this call does nothing when no frame was
                // pending.
                forwardBuffer();
                if(b >= length){
                    return;
                }

                // Read length of the next message
                int len = data[b++];
                mMissing = len;
                // Copies until the frame is complete or the data runs out; any remainder stays in
                // mMissing.
                while(mBytesRead < len && b < length){
                    buffer[mBytesRead++] = data[b++];
                    mMissing--;
                    if (b == length) {
                        fin = true;
                        break;
                    }
                }
                if(mMissing == 0){
                    forwardBuffer();
                }
                if (b == length) {
                    fin = true;
                }
            }
        }
    }

    /**
     * Decodes one complete frame from buffer by its key and ignores unknown keys. It then resets
     * mBytesRead so the next frame starts at index 0.
     */
    public void forwardBuffer() {

        if (mBytesRead != 0) {
            switch (buffer[0]) {
                // Two big-endian floats, x in bytes 1–4 and y in bytes 5–8; they are written into
                // the shared array in place.
                case mPaddlePositionKey: {
                    int i;
                    byte[] b = new byte[4];

                    for (i = 0; i < 4; i++) {
                        b[i] = buffer[i + 1];
                    }
                    mPaddlePosition[0] = toFloat(b);
                    for (i = 0; i < 4; i++) {
                        b[i] = buffer[i + 5];
                    }
                    mPaddlePosition[1] = toFloat(b);
                    break;
                }
                // These three keys share an eight-float payload. k = i*4+1+j, so float 2 comes
                // from buffer[9..12]; only the flag that is set differs.
                case mBallHitKey:
                case mSideBumpKey:
                case mGoKey:{

                    int i, j, k;
                    byte[] b = new byte[4];
                    int vectorsize = 8;
                    // Filled aside and handed over whole, with its flag, under the lock.
                    float[] ballVector = new float[9];

                    for (i = 0; i < vectorsize; i++) {
                        for (j = 0; j < 4; j++) {
                            k = i * 4 + 1 + j;
                            b[j] = buffer[k];
                        }
                        ballVector[i] = toFloat(b);
                    }

                    synchronized (this) {
                        mBallVector = ballVector;
                        if(mSideBumpKey == buffer[0]){
                            mSideBumpUpdate = true;
                        } else if( mBallHitKey == buffer[0]){
                            mBallchanged = true;
                        } else if(mGoKey == buffer[0]){
                            mGo = true;
                        }
                    }

                    break;
                }
                // The int is stored first, and the flag is then set under the lock that randomSeed
                // checks.
                case mRandomSeedKey:{
                    int i;
                    byte[] b = new byte[4];
                    for (i = 0; i < 4; i++) {
                        b[i] = buffer[i + 1];
                    }
                    mRandomSeed = toInt(b);

                    synchronized (this){
                        newRandomSeedAvailable = true;
                    }
                    break;
                }
                // Copies eight config bytes into a new array and then sets the flag that
                // gamesConfig waits for.
                case mGameStartConfigKey:{
                    mGamesConfigReceived = false;
                    synchronized (this) {
                        mGamesConfig = new byte[8];
                        for (int i = 0; i < 8; i++) {
                            mGamesConfig[i] = buffer[i + 1];
                        }
                        mGamesConfigReceived = true;
                    }
                    break;
                }
                case mKeepAliveKey:{
                    // Refreshes the time the keep-alive timer checks.
                    mKeepaliveTimeStamp = System.currentTimeMillis();
                    break;
                }
                case mClientReadyKey:{
                    mClientReady = true;
                    break;
                }
            }
            mBytesRead = 0;
        }
    }

    /**
     * Writes the bytes as they are; each caller builds the length byte itself.
     */
    private void send(byte[] send) {
        mBtService.write(send);
    }

    /**
     * Frame {5, key, four int bytes}: 5 counts the key plus four bytes.
     */
    public void sendRandomSeed(int s) {

        if(mBtService.connected()) {
            byte[] send = new byte[6];
            send[0] = 5;
            send[1] = mRandomSeedKey;
            byte[] b = Communicator.int2ByteArray(s);
            for (int i = 0; i < 4; i++) {
                send[i + 2] = b[i];
            }
            send(send);
        }
    }

    public void sendPaddelPosition(float x, float y) {

        if(mBtService.connected()) {
            // 9 counts the key plus two floats: x in send[2..5] and y in send[6..9], matching
            // forwardBuffer once the length byte is stripped.
            byte len = 9;
            byte[] bx = Communicator.float2ByteArray(x);
            byte[] by = Communicator.float2ByteArray(y);

            byte[] send = new byte[len + 1];
            send[0] = len;
            send[1] = mPaddlePositionKey;
            for (int i = 0; i < 4; i++) {
                send[i + 2] = bx[i];
                send[i + 6] = by[i];
            }
            send(send);
        }
    }

    public enum BallImpuls {
        change, sidebump, go
    };

    /**
     * Sends the first eight floats of f, so f needs at least eight elements. The key depends on
     * impuls and stays the ball-hit key when impuls matches none of the cases.
     */
    public void sendBallHit(float[] f, BallImpuls impuls) {

        if(mBtService.connected()) {
            // 33 counts the key plus 8 × 4 float bytes.
            byte len = 33;
            int vectorsize = 8;

            byte[] send = new byte[len + 1];
            send[0] = len;
            send[1] = mBallHitKey;
            if(impuls == BallImpuls.sidebump){
                send[1] = mSideBumpKey;
            } else if (BallImpuls.change == impuls){
                send[1] = mBallHitKey;
            } else if (BallImpuls.go == impuls){
                send[1] = mGoKey;
            }

            for (int i = 0; i < vectorsize; i++) {

                byte[] b = Communicator.float2ByteArray(f[i]);

                for (int j = 0; j < 4; j++) {
                    send[i * 4 + 2 + j] = b[j];
                }
            }
            send(send);
        }
    }

    /**
     * The length byte is len + 1, covering key and data. The receiver reads eight config bytes, so
     * len 8 gives a 10-byte frame.
     */
    public void sendGameStartConfig(byte[] data, int len){
        if(mBtService.connected()) {
            int num = len + 1;
            byte[] send = new byte[num + 1];
            send[0] = (byte) (num);
            send[1] = mGameStartConfigKey;
            for (int i = 0; i < len; i++) {
                send[i + 2] = data[i];
            }
            send(send);
        }
    }

    public void sendClientReady(){
        sendSingle(mClientReadyKey);
    }

    private void sendKeepalive() {
        sendSingle(mKeepAliveKey);
    }

    /**
     * Frame {1, id}: a key with no payload.
     */
    private void sendSingle(byte id){
        if(mBtService.connected()){
            byte[] send = new byte[2];
            send[0] = 1;
            send[1] = id;
            send(send);
        }
    }

    /**
     * Encodes big-endian with ByteBuffer's default order, for example 1.0f becomes {0x3F, 0x80, 0,
     * 0}; toFloat reverses it.
     */
    public static byte[] float2ByteArray(float value) {
        return ByteBuffer.allocate(4).putFloat(value).array();
    }

    // using java.nio.ByteBuffer
    public static float toFloat(byte[] bytes) {
        return ByteBuffer.wrap(bytes).getFloat();
    }

    public static byte[] int2ByteArray(int val){
        return ByteBuffer.allocate(4).putInt(val).array();
    }

    public static int toInt(byte[] bytes){
        return ByteBuffer.wrap(bytes).getInt();
    }

    @Override
    public float[] updatePaddle() {
        // Returns the live array, which forwardBuffer overwrites in place.
        return mPaddlePosition;
    }

    @Override
    public synchronized boolean isBallchanged() {
        if (mBallchanged) {
            mBallchanged = false;
            return true;
        }
        return mBallchanged;
    }
    @Override
    public synchronized boolean isSideBump(){
        if (mSideBumpUpdate) {
            mSideBumpUpdate = false;
            return true;
        }
        return mSideBumpUpdate;
    }
    @Override
    public synchronized boolean isGo(){
        if (mGo) {
            mGo = false;
            return true;
        }
        return mGo;
    }

    /**
     * Blocks until forwardBuffer flags a new seed, polling every 3 ms, then clears the flag. On
     * interrupt it returns the last stored seed.
     */
    public int randomSeed(){
        do {
            try {
                synchronized (this) {
                    if (newRandomSeedAvailable) {
                        break;
                    }
                }
                Thread.sleep(3);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Keeps the interrupt for the caller and stops waiting.
                Thread.currentThread().interrupt();
                break;
            }
        }while(true);
        newRandomSeedAvailable = false;
        return mRandomSeed;
    }

    /**
     * Waits like randomSeed and clears the flag under the lock. On interrupt it returns the
     * current mGamesConfig, which is null if none has arrived yet.
     */
    public byte[] gamesConfig(){
        do {
            try {
                synchronized (this) {
                    if (mGamesConfigReceived) {
                        mGamesConfigReceived = false;
                        return mGamesConfig;
                    }
                }
                // Sleeps without the lock, so the receiver can store the config meanwhile.
                Thread.sleep(3);
            } catch (InterruptedException e) {
                e.printStackTrace();
                Thread.currentThread().interrupt();
                return mGamesConfig;
            }
        }while(true);
    }

    /**
     * Read-and-clear, so a received client-ready is reported once.
     */
    public boolean clientReady() {
        if (mClientReady) {
            mClientReady = false;
            return true;
        }
        return false;
    }

    @Override
    public synchronized float[] updateBall() {
        return mBallVector;
    }

}
