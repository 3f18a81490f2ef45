package de.miteno.virtuclient;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.miteno.virtuballlib.game.model.GamesModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShowResultsActivityTest {

    private GamesModel mModel;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        mModel = GamesModel.instance();
        // The model must be the client version with a context before points are scored.
        mModel.makeClientVersion();
        mModel.setContext(RuntimeEnvironment.getApplication());
    }

    /** one game; the loser's points come first, as the winner's last point ends the game */
    private void play(int pointsOne, int pointsTwo) {
        // For example, play(21, 3) runs three rounds where both sides score and then eighteen
        // where only player one scores. That ends at 21:3, with the winner's point last.
        for (int i = 0; i < Math.max(pointsOne, pointsTwo); i++) {
            if (i < Math.min(pointsOne, pointsTwo)) {
                mModel.scorePlayerOne();
                mModel.scorePlayerTwo();
            } else if (pointsOne > pointsTwo) {
                mModel.scorePlayerOne();
            } else {
                mModel.scorePlayerTwo();
            }
        }
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void wonMatchAgainstBotShowsResultSmileAndBanner() {
        mModel.setGameContext(GamesModel.GameContext.bot);
        play(21, 3);
        // No intent is needed, because the screen reads everything from the prepared GamesModel.
        Activity results = Robolectric.buildActivity(ShowResultsActivity.class).setup().get();

        assertEquals("21:3", text(results, R.id.textView0));
        // In a one-game match only the first line is filled, and every other line must be empty.
        for (int id = 1; id < 20; id++) {
            assertEquals("", text(results, idOf(id)));
        }
        assertEquals(":-)", text(results, R.id.fresse));
        assertEquals("Ok", text(results, R.id.ok));
        assertNotNull(results.findViewById(R.id.adView));

        // Ok must finish the results screen.
        results.findViewById(R.id.ok).performClick();
        assertTrue(results.isFinishing());
    }

    @Test
    public void lostMatchAsClientShowsTwoPlayerLayout() {
        mModel.setGameContext(GamesModel.GameContext.client);
        play(7, 21);
        Activity results = Robolectric.buildActivity(ShowResultsActivity.class).setup().get();

        // with few games the lines start at the sixth
        assertEquals("", text(results, R.id.textView0));
        assertEquals("7:21", text(results, R.id.textView5));
        assertEquals(":-(", text(results, R.id.fresse));
        assertNull(results.findViewById(R.id.adView));
    }

    /**
     * Looks up R.id.textView<n> by reflection so lines can be checked by number; a missing field
     * fails the test with an AssertionError.
     */
    private static int idOf(int line) {
        try {
            return R.id.class.getField("textView" + line).getInt(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
