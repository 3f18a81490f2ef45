/*
 * Robolectric tests that start a bot match from the main menu and check four things: that the
 * match ends on the results screen and sends a statistic, that tilting moves the player's paddle,
 * that the ball's buffers are consistent, and that the renderer sets up every item. Before each
 * test, singletons are reset and an HTTP statistics server is started that writes into a temp
 * file. startGameFromMenu cuts points per game to one, clicks Start and builds the game activity
 * from the captured intent. It keeps the controller so tearDown can pause it. Private fields of
 * the activity and renderer are read by reflection through TestSupport.get.
 */
package de.miteno.virtuclient;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;

import com.sun.net.httpserver.HttpServer;
import statistics.StatisticsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.file.Files;
import java.nio.file.Path;

import de.miteno.virtuballlib.game.model.BallModel;
import de.miteno.virtuballlib.game.model.GamesModel;
import de.miteno.virtuballlib.game.model.PaddleModel;
import de.miteno.virtuballlib.game.view.ItemRenderer;
import de.miteno.virtuballlib.game.view.VirtuBallRenderer;
import de.miteno.virtuballlib.game.view.VirtuBallView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BotGameTest {

    /**
     * Receives the statistic the game sends; it is started anew for every test and stopped in
     * tearDown.
     */
    private HttpServer mStatistics;
    /**
     * Temp file the server writes received statistics into; the match test waits until it is
     * non-empty and then reads its first line.
     */
    private Path mStatisticsLog;
    /**
     * Stays null if a test fails before startGameFromMenu builds the game, so tearDown checks it
     * before pausing.
     */
    private ActivityController<VirtuBallActivity> mGame;

    @Before
    public void setUp() throws Exception {
        // Tests rely on GamesModel starting at its defaults, so the singletons are reset before
        // anything reads them.
        TestSupport.resetSingletons();
        mStatisticsLog = Files.createTempFile("statistics", ".log");
        // The port comes from the http.proxyPort system property, and the server writes what it
        // receives into the temp log.
        mStatistics = StatisticsServer.start(Integer.getInteger("http.proxyPort"), mStatisticsLog);
    }

    @After
    public void tearDown() {
        // Only a test that started a game has an activity to pause.
        if (mGame != null) {
            mGame.pause();
        }
        // A delay of zero stops the server without waiting for open exchanges, so the next setUp
        // can start a new one.
        mStatistics.stop(0);
    }

    private VirtuBallActivity startGameFromMenu() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // one point a game, so that the first point ends the match
        GamesModel.instance().decPPG(true);
        // From the default of 21, two large steps down reach the floor of 1 (21, 11, then 1),
        // which matches the ten-point arrows on the settings screen.
        GamesModel.instance().decPPG(true);
        assertEquals("1", GamesModel.instance().pointsPerGame());
        // button4 is the Start button. Robolectric only records the started intent, so the test
        // fetches it from the shadow and builds the activity itself.
        main.findViewById(R.id.button4).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(VirtuBallActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(GamesModel.GameContext.bot, GamesModel.instance().gameContext());
        // setup() takes the activity through create, start and resume, so the game is running when
        // it is returned.
        mGame = Robolectric.buildActivity(VirtuBallActivity.class, intent).setup();
        return mGame.get();
    }

    @Test
    public void matchAgainstBotEndsInResultsAndSendsStatistic() throws Exception {
        VirtuBallActivity game = startGameFromMenu();
        // The ball model is a private field of the activity, so it is read by reflection.
        BallModel ball = (BallModel) TestSupport.get(VirtuBallActivity.class, game, "mBallModel");
        float[] xyz = new float[3];

        // the ball waits at the player's paddle until the finger lifts
        VirtuBallView left = game.findViewById(R.id.VirtuBallViewLeft);
        // A touch down followed by an up on the left view acts as the tap that releases the ball.
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        left.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        // getPosition fills the same array on every poll; the ball counts as flying once its z
        // value drops below 1.0.
        TestSupport.waitFor("the ball to fly", 3000, () -> {
            ball.getPosition(xyz);
            return xyz[2] < 1.0f;
        });

        // With one point a game, player and bot play on their own until one side takes the single
        // point and the one-game match.
        TestSupport.waitFor("the match to end", 120000, () -> GamesModel.instance().isMatchWin());
        String outcome = GamesModel.instance().gamesPlayerOne() + "/" + GamesModel.instance().gamesPlayerTwo();
        // Exactly one game must have been played, whichever side won it.
        assertEquals(1, GamesModel.instance().gamesPlayerOne() + GamesModel.instance().gamesPlayerTwo());

        // After the match the game activity finishes itself and starts the results screen.
        TestSupport.waitFor("the results page", 6000, () -> game.isFinishing());
        Intent results = shadowOf(game).getNextStartedActivity();
        assertEquals(ShowResultsActivity.class.getName(), results.getComponent().getClassName());

        // The statistic arrives asynchronously, so the test polls until the log file has content.
        TestSupport.waitFor("the statistic", 10000, () -> mStatisticsLog.toFile().length() > 0);
        // The statistic is one colon-separated line, and each field is checked by its position.
        String[] fields = Files.readAllLines(mStatisticsLog).get(0).split(":");
        assertEquals("C7", fields[0]);
        assertEquals("B12", fields[1]);
        // Field 2 is the time in whole minutes since the epoch. A difference of one is allowed in
        // case sending and checking fall on either side of a minute boundary.
        assertTrue(Math.abs(Long.parseLong(fields[2]) - System.currentTimeMillis() / 60000) <= 1);
        assertEquals("slow", fields[3]);
        // The fifth field must repeat the games score taken above, in the form
        // "playerOne/playerTwo".
        assertEquals(outcome, fields[4]);
        assertEquals("1", fields[5]);
    }

    @Test
    public void tiltMovesTheNearPaddle() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered on the shadow sensor manager before the game starts, so
        // it exists when the activity looks for it.
        shadowOf(sensors).addSensor(accelerometer);
        VirtuBallActivity game = startGameFromMenu();
        PaddleModel player = (PaddleModel) TestSupport.get(VirtuBallActivity.class, game, "mPlayerPaddleModel");

        // the first reading is the neutral position, then the phone tilts
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0, 0, 9.8f}).build());
        // Gives the first reading time to be taken as neutral; the paddle must still be at x 0.
        Thread.sleep(100);
        assertEquals(0f, player.hitData().x, 0f);
        // Compared with neutral, this reading tilts by 0.5 in x and -1 in y. The paddle must end
        // with both x and y below -0.79.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {0.5f, -1f, 9.7f}).build());
        TestSupport.waitFor("the paddle in its corner", 3000,
                () -> player.hitData().x < -0.79f && player.hitData().y < -0.79f);
    }

    @Test
    public void ballModelOfStartedGameBuildsMatchingBuffers() throws Exception {
        VirtuBallActivity game = startGameFromMenu();
        BallModel ball = (BallModel) TestSupport.get(VirtuBallActivity.class, game, "mBallModel");

        FloatBuffer vertices = ball.vertexBuffer();
        // Each vertex has three floats, so the capacity must divide by three.
        int vertexCount = vertices.capacity() / 3;
        assertEquals(0, vertices.capacity() % 3);
        // Each vertex has four colour floats; for example, 100 vertices need a colour buffer of
        // 400.
        assertEquals(vertexCount * 4, ball.colorBuffer().capacity());
        assertEquals(ball.indexcount(), ball.indexBuffer().capacity());
        // Triangles use three indices each, and the line segments below use two.
        assertEquals(0, ball.indexcount() % 3);
        assertEquals(ball.lineIndexCount(), ball.lineIndexBuffer().capacity());
        assertEquals(0, ball.lineIndexCount() % 2);
        for (ShortBuffer indices : new ShortBuffer[] {ball.indexBuffer(), ball.lineIndexBuffer()}) {
            // The absolute get(i) calls below ignore the position, so the test checks separately
            // that each buffer is left at 0.
            assertEquals(0, indices.position());
            for (int i = 0; i < indices.capacity(); i++) {
                // Every index must point at an existing vertex, 0 to vertexCount - 1.
                assertTrue(indices.get(i) >= 0 && indices.get(i) < vertexCount);
            }
        }
        for (int v = 0; v < vertexCount; v++) {
            // Every vertex must lie on a sphere of radius close to 1 (above 0.99, below 1.02); the
            // ball's size then comes from scale.
            float r = (float) Math.sqrt(vertices.get(v * 3) * vertices.get(v * 3)
                    + vertices.get(v * 3 + 1) * vertices.get(v * 3 + 1) + vertices.get(v * 3 + 2) * vertices.get(v * 3 + 2));
            assertTrue(r > 0.99f && r < 1.02f);
        }
        assertEquals(0.16f, ball.scale(), 0f);

        // the other phone builds its ball from the same seed: same colours; another seed differs
        BallModel same = new BallModel();
        // The models are rebuilt from seeds. FloatBuffer.equals compares remaining elements, so an
        // equal seed must give the same colours and the next seed different ones.
        same.setRandomseed(ball.randomseed());
        BallModel other = new BallModel();
        other.setRandomseed(ball.randomseed() + 1);
        assertTrue(same.colorBuffer().equals(ball.colorBuffer()));
        assertFalse(other.colorBuffer().equals(ball.colorBuffer()));
    }

    @Test
    public void rendererDrawsEveryItemOfTheScene() throws Exception {
        VirtuBallActivity game = startGameFromMenu();
        // A separate renderer is given the running game's three models instead of the one the game
        // uses.
        VirtuBallRenderer renderer = new VirtuBallRenderer(game);
        renderer.setLeft(true);
        renderer.setBallModel((BallModel) TestSupport.get(VirtuBallActivity.class, game, "mBallModel"));
        renderer.setPlayerPaddleModel((PaddleModel) TestSupport.get(VirtuBallActivity.class, game, "mPlayerPaddleModel"));
        renderer.setAntiPaddleModel((PaddleModel) TestSupport.get(VirtuBallActivity.class, game, "mAntiPaddleModel"));

        // Null GL arguments are passed. After the surface is created and two frames are drawn,
        // every item renderer must have cleared mNeedsInit.
        renderer.onSurfaceCreated(null, null);
        renderer.onDrawFrame(null);
        renderer.onDrawFrame(null);

        String[] items = {"mFieldRenderer", "mAntiPaddleRenderer", "mPlayerPaddleRenderer", "mBallRenderer",
                "mGoalRenderer", "mShadowRenderer"};
        for (String item : items) {
            ItemRenderer r = (ItemRenderer) TestSupport.get(VirtuBallRenderer.class, renderer, item);
            assertFalse(item, (Boolean) TestSupport.get(ItemRenderer.class, r, "mNeedsInit"));
        }
        // The seven-segment renderer is an array of digit renderers, and each one is checked the
        // same way.
        for (Object digit : (Object[]) TestSupport.get(VirtuBallRenderer.class, renderer, "mSevenSegmentRenderer")) {
            assertFalse((Boolean) TestSupport.get(ItemRenderer.class, digit, "mNeedsInit"));
        }
    }
}
