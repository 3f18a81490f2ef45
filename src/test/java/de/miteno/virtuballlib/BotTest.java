/*
 * Checks the bot's impulse, which getImpuls writes into the paddle position passed in: zero for a
 * bot with no caps, otherwise the aim point minus that position, clamped per step.
 */
package de.miteno.virtuballlib;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.miteno.virtuballlib.game.Bot;
import de.miteno.virtuballlib.game.model.BallModel;
import de.miteno.virtuclient.TestSupport;

import static org.junit.Assert.assertArrayEquals;

@RunWith(RobolectricTestRunner.class)
public class BotTest {

    private static void place(BallModel ball, float x, float y, float z) throws Exception {
        // Writes mLastXYZ directly, so the ball is placed without running its update.
        TestSupport.set(BallModel.class, ball, "mLastXYZ", new float[] {x, y, z});
    }

    @Test
    public void idleBotWithoutDefenceStandsStill() {
        Bot bot = new Bot();
        bot.setCaps(0, 0);
        float[] xy = {0.3f, 0.3f};
        bot.getImpuls(xy);
        assertArrayEquals(new float[] {0, 0}, xy, 0f);
    }

    @Test
    public void botAimsAtTheImpactPointMirroredAtTheWallAndLimitsItsImpulse() throws Exception {
        BallModel ball = new BallModel();
        TestSupport.set(BallModel.class, ball, "mSharp", true);
        Bot bot = new Bot();
        bot.setCaps(0, 6);
        bot.setZ(-1.5f);
        bot.setBallModel(ball);

        place(ball, 0.1f, 0.05f, -0.5f);
        bot.update();
        float[] xy = {0, 0};
        bot.getImpuls(xy);
        // Starting from (0, 0), the impulse equals the aim point itself, here three times the
        // ball's x and y.
        assertArrayEquals(new float[] {0.3f, 0.15f}, xy, 1e-6f);

        // 0.9 lies beyond the wall less the ball radius and is mirrored to 0.78; the step is 0.6 at most
        place(ball, 0.5f, 0.05f, -1.0f);
        bot.update();
        xy = new float[] {0.1f, 0};
        bot.getImpuls(xy);
        assertArrayEquals(new float[] {0.6f, 0.05f}, xy, 1e-6f);
        xy = new float[] {0.5f, 0.05f};
        bot.getImpuls(xy);
        // In x, the mirrored aim 2 × (1 − radius) − 0.9 minus the current 0.5; in y, 0.05 − 0.05 =
        // 0. This is below the 0.6 cap.
        assertArrayEquals(new float[] {2 - 2 * ball.ballRadius() - 0.9f - 0.5f, 0}, xy, 1e-5f);
    }
}
