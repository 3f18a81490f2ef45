/*
 * Feeds raw bytes to Communicator.receive as if they came from the link. Each message is a length
 * byte followed by that many bytes, the first of which selects the message type. Messages may be
 * split over several reads or packed together in one. Getters such as clientReady and
 * isBallchanged report their flag once and then clear it.
 */
package de.miteno.virtuballlib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

import de.miteno.virtuballlib.Bluetooth.Communicator;
import de.miteno.virtuclient.TestSupport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommunicatorTest {

    private Communicator mCommunicator;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mCommunicator = Communicator.instance();
    }

    private void receive(byte[] data) {
        mCommunicator.receive(data, data.length, 0);
    }

    @Test
    public void messagesSplitAcrossReadsAreJoined() {
        // Length 5, then 8, 0, 0, 1, 2, spread over three reads; read big-endian, the last four
        // bytes give 0x0102 = 258.
        receive(new byte[] {5, 8, 0});
        receive(new byte[] {0, 1});
        receive(new byte[] {2});
        assertEquals(258, mCommunicator.randomSeed());

        // a read that ends right after a length byte
        receive(new byte[] {6});
        receive(new byte[] {9, 0, 2, 5, 1, 3});
        // The five config bytes come back padded with zeros to eight.
        assertArrayEquals(new byte[] {0, 2, 5, 1, 3, 0, 0, 0}, mCommunicator.gamesConfig());
    }

    @Test
    public void severalMessagesInOneReadAreAllTaken() {
        // These are three messages in 16 bytes: length 9 with two floats, length 1 holding byte
        // 11, and length 3.
        ByteBuffer data = ByteBuffer.allocate(16)
                .put((byte) 9).put((byte) 1).putFloat(0.5f).putFloat(-0.25f)
                .put((byte) 1).put((byte) 11)
                .put((byte) 3).put((byte) 12).put((byte) 7).put((byte) 7);
        receive(data.array());
        assertArrayEquals(new float[] {0.5f, -0.25f}, mCommunicator.updatePaddle(), 0f);
        assertTrue(mCommunicator.clientReady());
        assertFalse(mCommunicator.clientReady());

        ByteBuffer hit = ByteBuffer.allocate(36).put((byte) 33).put((byte) 2);
        for (int i = 0; i < 8; i++) {
            hit.putFloat(i);
        }
        hit.put((byte) 1).put((byte) 11);
        byte[] bytes = hit.array();
        // The split at byte 20 leaves the 34-byte ball message incomplete, so nothing changes
        // until the rest arrives.
        receive(java.util.Arrays.copyOfRange(bytes, 0, 20));
        assertFalse(mCommunicator.isBallchanged());
        receive(java.util.Arrays.copyOfRange(bytes, 20, 36));
        assertTrue(mCommunicator.isBallchanged());
        assertFalse(mCommunicator.isBallchanged());
        assertEquals(7f, mCommunicator.updateBall()[7], 0f);
        assertTrue(mCommunicator.clientReady());
    }

    @Test
    public void nothingIsWrittenWithoutConnection() {
        assertFalse(mCommunicator.write(new byte[] {1}));
    }
}
