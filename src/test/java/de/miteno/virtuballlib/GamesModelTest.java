/*
 * Drives the GamesModel singleton through its scoring, its wrapping settings and the configuration
 * a server sends. The singleton is reset before each test, so every test starts from the same
 * settings.
 */
package de.miteno.virtuballlib;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

import de.miteno.virtuballlib.game.model.GameFinishedListener;
import de.miteno.virtuballlib.game.model.GamesModel;
import de.miteno.virtuballlib.game.model.GamesModel.Score;
import de.miteno.virtuclient.TestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The full version's rules (the client version's clamps are in SettingsTest). */
@RunWith(RobolectricTestRunner.class)
public class GamesModelTest {

    private GamesModel mModel;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mModel = GamesModel.instance();
        mModel.setContext(RuntimeEnvironment.getApplication());
    }

    private void setPoints(int points) {
        // Steps points per game down, wrapping from 0 to 99, until the text matches.
        while (!mModel.pointsPerGame().equals("" + points)) {
            mModel.decPPG(false);
        }
    }

    @Test
    public void gamesEndAtThePointsAndTheMatchAtTheGames() {
        assertEquals("3", mModel.gamesPerMatch());
        setPoints(2);
        AtomicInteger matchEnds = new AtomicInteger();
        mModel.addFinishedListener(new GameFinishedListener() {
            public void onGameFinished() {
            }

            public void onMatchFinished() {
                matchEnds.incrementAndGet();
            }
        });

        // At 2 points a game, 1:2 ends the first game for player two; the next four points give
        // player one two games, each 2:0.
        mModel.scorePlayerOne();
        mModel.scorePlayerTwo();
        assertFalse(mModel.ismGameWin());
        mModel.scorePlayerTwo();
        assertTrue(mModel.ismGameWin());
        assertEquals(0, mModel.gamesPlayerOne());
        assertEquals(1, mModel.gamesPlayerTwo());
        for (int i = 0; i < 4; i++) {
            mModel.scorePlayerOne();
        }
        assertEquals(2, mModel.gamesPlayerOne());
        // Two won games do not end a match of 3; player one's third game does, and the listener is
        // told once.
        assertFalse(mModel.isMatchWin());
        assertEquals(0, matchEnds.get());
        mModel.scorePlayerOne();
        mModel.scorePlayerOne();
        assertTrue(mModel.isMatchWin());
        assertEquals(1, matchEnds.get());
        assertEquals(Score.win, mModel.matchScore());
        // Index 5 returns the first game's 1:2, index 6 a 2:0 game, and index 0 an empty text.
        assertEquals("1:2", mModel.getGameResult(5));
        assertEquals("2:0", mModel.getGameResult(6));
        assertEquals("", mModel.getGameResult(0));
    }

    @Test
    public void digitsAndScoresShowPointsGamesAndTheirOwner() {
        mModel.setGameContext(GamesModel.GameContext.server);
        for (int i = 0; i < 12; i++) {
            mModel.scorePlayerOne();
        }
        mModel.scorePlayerTwo();
        mModel.setBallModel(new de.miteno.virtuballlib.game.model.BallModel());
        assertEquals(1, mModel.resultDigit(0));
        assertEquals(2, mModel.resultDigit(1));
        assertEquals(-1, mModel.resultDigit(2));
        assertEquals(1, mModel.resultDigit(3));
        assertEquals(0, mModel.resultDigit(4));
        // In server context index 2 reads as a loss, but after switching to bot context the same
        // index reads as a draw.
        assertEquals(Score.win, mModel.resultScore(0));
        assertEquals(Score.lose, mModel.resultScore(2));
        assertEquals(Score.draw, mModel.resultScore(5));
        mModel.setGameContext(GamesModel.GameContext.bot);
        assertEquals(Score.draw, mModel.resultScore(2));
    }

    @Test
    public void settingsWrapAround() {
        mModel.decBallType();
        // One step down from the starting type wraps to hard, and one step up from hard wraps to
        // soft.
        assertEquals("hard", mModel.ballTypeName());
        mModel.incBallType();
        assertEquals("soft", mModel.ballTypeName());
        mModel.decBallSpeed();
        mModel.decBallSpeed();
        // Speed wraps both ways between slow-- and fast++; attack and defence run from 0 to 7 with
        // the same wrap.
        assertEquals("fast++", mModel.ballSpeedName());
        mModel.incBallSpeed();
        assertEquals("slow--", mModel.ballSpeedName());
        mModel.decAttack();
        mModel.decAttack();
        assertEquals("7", mModel.botAttack());
        mModel.incAttack();
        assertEquals("0", mModel.botAttack());
        for (int i = 0; i < 6; i++) {
            mModel.incDefense();
        }
        assertEquals("0", mModel.botDefence());
        mModel.decDefense();
        assertEquals("7", mModel.botDefence());

        setPoints(95);
        // The large step up from 95 lands on 0, and the small step wraps from 0 to 99 and back; a
        // large step down from 7 gives 0.
        mModel.incPPG(true);
        assertEquals("0", mModel.pointsPerGame());
        mModel.decPPG(false);
        assertEquals("99", mModel.pointsPerGame());
        mModel.incPPG(false);
        assertEquals("0", mModel.pointsPerGame());
        setPoints(7);
        mModel.decPPG(true);
        assertEquals("0", mModel.pointsPerGame());
        for (int i = 0; i < 7; i++) {
            // Seven steps up from 3 reach 10; one more wraps to 1, and one step down wraps back to
            // 10.
            mModel.incGPM();
        }
        assertEquals("10", mModel.gamesPerMatch());
        mModel.incGPM();
        assertEquals("1", mModel.gamesPerMatch());
        mModel.decGPM();
        assertEquals("10", mModel.gamesPerMatch());
    }

    @Test
    public void configurationFromServerIsTakenOnlyWhenValid() {
        // Each packet breaks one rule: a ball type of 3, 11 games, a speed of 5, or a first byte
        // other than 0. All four are dropped.
        mModel.receiveConfiguration(new byte[] {0, 3, 5, 1, 2, 0, 0, 0});
        mModel.receiveConfiguration(new byte[] {0, 1, 5, 11, 2, 0, 0, 0});
        mModel.receiveConfiguration(new byte[] {0, 1, 5, 1, 5, 0, 0, 0});
        mModel.receiveConfiguration(new byte[] {1, 1, 5, 1, 2, 0, 0, 0});
        assertEquals("soft", mModel.ballTypeName());
        assertEquals("15", mModel.pointsPerGame());
        assertEquals("3", mModel.gamesPerMatch());
        assertEquals("slow", mModel.ballSpeedName());

        // Byte 1 is the ball type, byte 2 the points, byte 3 the games and byte 4 the speed, here
        // 1, 5, 1 and 2.
        mModel.receiveConfiguration(new byte[] {0, 1, 5, 1, 2, 0, 0, 0});
        assertEquals("medium", mModel.ballTypeName());
        assertEquals("5", mModel.pointsPerGame());
        assertEquals("1", mModel.gamesPerMatch());
        assertEquals("medium", mModel.ballSpeedName());
    }
}
