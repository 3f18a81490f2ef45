/*
 * Checks how BallModel.update() handles side walls, paddles and scoring. Each test sets the ball's
 * private position, last bump, speeds and last-update time through TestSupport reflection, runs a
 * single update(), and reads back the position, speeds and the sharp flag. setUp rebuilds the
 * GamesModel singleton in bot context, with a seed-1 ball and paddles at z = 1.5 and z = -1.5.
 */
package de.miteno.virtuballlib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.miteno.virtuballlib.game.model.BallModel;
import de.miteno.virtuballlib.game.model.GamesModel;
import de.miteno.virtuballlib.game.model.PaddleModel;
import de.miteno.virtuclient.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BallModelTest {

    private BallModel mBall;
    private PaddleModel mFarPaddle;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        GamesModel.instance().makeClientVersion();
        GamesModel.instance().setContext(RuntimeEnvironment.getApplication());
        GamesModel.instance().setGameContext(GamesModel.GameContext.bot);
        mBall = new BallModel();
        mBall.setRandomseed(1);
        mBall.init();
        GamesModel.instance().setBallModel(mBall);
        PaddleModel near = new PaddleModel();
        near.init(1.5);
        mFarPaddle = new PaddleModel();
        mFarPaddle.init(-1.5);
        mBall.addPaddleModel(near);
        mBall.addPaddleModel(mFarPaddle);
        set("mRestartAnimOffset", null);
    }

    private void set(String name, Object value) throws Exception {
        TestSupport.set(BallModel.class, mBall, name, value);
    }

    private float get(String name) throws Exception {
        // The fields read this way must hold a Float, or the cast fails.
        return (Float) TestSupport.get(BallModel.class, mBall, name);
    }

    /** flies the ball from the given point with the given speeds (units per ms) for 200 ms */
    private float[] fly(float[] from, float xSpeed, float zSpeed) throws Exception {
        set("mLastBump", from.clone());
        set("mLastXYZ", from.clone());
        set("mXSpeed", xSpeed);
        set("mYSpeed", 0f);
        set("mZSpeed", zSpeed);
        set("mT", System.currentTimeMillis() - 200);
        mBall.update();
        float[] xyz = new float[3];
        mBall.getPosition(xyz);
        return xyz;
    }

    @Test
    public void sideWallTurnsTheBallBack() throws Exception {
        // At 0.001 per ms the ball would reach x = 0.9 in 200 ms; the assertions expect it held at
        // 1 minus its radius, with its x speed reversed and its z speed unchanged.
        float[] xyz = fly(new float[] {0.7f, 0, 0}, 0.001f, -0.0001f);
        assertEquals(1 - mBall.ballRadius(), xyz[0], 1e-6);
        assertTrue(get("mXSpeed") < 0);
        assertEquals(-0.0001f, get("mZSpeed"), 0f);
    }

    @Test
    public void paddleReturnsTheBallAndMakesItSharp() throws Exception {
        // From z = -1.4 at -0.001 per ms the ball would reach -1.6; in front of the far paddle at
        // -1.5 it stops there, turns and becomes sharp.
        float[] xyz = fly(new float[] {0.1f, 0, -1.4f}, 0, -0.001f);
        assertEquals(-1.5f, xyz[2], 0f);
        assertTrue(get("mZSpeed") > 0);
        assertTrue(mBall.sharp());

        // beside the paddle the ball flies on
        xyz = fly(new float[] {0.5f, 0, -1.4f}, 0, -0.001f);
        assertTrue(xyz[2] < -1.5f);
    }

    @Test
    public void endWallScoresOnlyAfterAPaddleHit() throws Exception {
        // A ball that is not sharp is only turned by the near end wall, and player two gets no
        // point.
        fly(new float[] {0, 0, 2.9f}, 0, 0.001f);
        assertEquals(0, GamesModel.instance().pointsPlayerTwo());
        assertTrue(get("mZSpeed") < 0);

        set("mSharp", true);
        // A sharp ball stops at z = 3, player two scores and sharp is cleared; at the far wall,
        // -3, the point goes to player one.
        float[] xyz = fly(new float[] {0, 0, 2.9f}, 0, 0.001f);
        assertEquals(3f, xyz[2], 0f);
        assertEquals(1, GamesModel.instance().pointsPlayerTwo());
        assertFalse(mBall.sharp());

        set("mSharp", true);
        fly(new float[] {0, 0, -2.9f}, 0, -0.001f);
        assertEquals(1, GamesModel.instance().pointsPlayerOne());
    }
}
