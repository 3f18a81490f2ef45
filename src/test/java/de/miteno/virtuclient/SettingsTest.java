/*
 * Robolectric tests of the settings screen, which setUp opens through the menu's third button.
 * Each arrow button must step one value and update its label. The ball labels must fit on one line
 * in landscape. Done must save values that the next MainActivity start loads back, and the credits
 * button must change its text while pressed. click presses a button and returns one label's text,
 * so each assertion sees the value right after one press.
 */
package de.miteno.virtuclient;

import android.content.Intent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import de.miteno.virtuballlib.game.model.GamesModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Settings activity built fresh for each test from the intent the menu button started.
     */
    private Settings mSettings;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button3).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        mSettings = Robolectric.buildActivity(Settings.class, intent).setup().get();
    }

    /**
     * Returns the label's text right after the click, which is what each assertion compares.
     */
    private String click(int button, int label) {
        mSettings.findViewById(button).performClick();
        return ((TextView) mSettings.findViewById(label)).getText().toString();
    }

    @Test
    public void arrowsChangeAndShowEveryValue() {
        // Ball type wraps around: up from the default gives medium, then down gives soft, and down
        // again from soft gives hard.
        assertEquals("medium", click(R.id.button001, R.id.textView00));
        assertEquals("soft", click(R.id.button000, R.id.textView00));
        assertEquals("hard", click(R.id.button000, R.id.textView00));
        assertEquals("medium", click(R.id.button101, R.id.textView10));
        assertEquals("slow", click(R.id.button100, R.id.textView10));
        // textView01 and textView11 hold the bot's attack and defence values, stepped by the 01x
        // and 11x arrows.
        assertEquals("2", click(R.id.button011, R.id.textView01));
        assertEquals("1", click(R.id.button010, R.id.textView01));
        assertEquals("3", click(R.id.button111, R.id.textView11));
        assertEquals("2", click(R.id.button110, R.id.textView11));

        // points per game: 21 at most and 1 at least in this client version
        assertEquals("21", click(R.id.button023, R.id.textView02));
        assertEquals("21", click(R.id.button022, R.id.textView02));
        // 020 and 023 step by ten and 021 and 022 by one, clamped to 1..21. The trace is 21, 21,
        // 21, 11, 10, 20, 10, then 1 instead of 0, 1 stays 1, and up one gives 2.
        assertEquals("11", click(R.id.button020, R.id.textView02));
        assertEquals("10", click(R.id.button021, R.id.textView02));
        assertEquals("20", click(R.id.button023, R.id.textView02));
        assertEquals("10", click(R.id.button020, R.id.textView02));
        assertEquals("1", click(R.id.button020, R.id.textView02));
        assertEquals("1", click(R.id.button021, R.id.textView02));
        assertEquals("2", click(R.id.button022, R.id.textView02));
        // one game a match, whatever is clicked
        assertEquals("1", click(R.id.button121, R.id.textView12));
        assertEquals("1", click(R.id.button120, R.id.textView12));
    }

    /**
     * Native graphics and a 640x360 dp landscape screen give real text layout, so getLineCount
     * shows whether a value wraps.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w640dp-h360dp-land")
    public void ballValuesShowWholeOnTheLandscapeScreen() {
        // Five rounds step the ball type and speed upward, checking both labels before each step.
        for (int i = 0; i < 5; i++) {
            for (int label : new int[]{R.id.textView00, R.id.textView10}) {
                TextView value = mSettings.findViewById(label);
                // Layout runs on the main looper, so the looper is idled before the line count is
                // read.
                ShadowLooper.idleMainLooper();
                assertEquals(value.getText().toString(), 1, value.getLineCount());
            }
            click(R.id.button001, R.id.textView00);
            click(R.id.button101, R.id.textView10);
        }
    }

    @Test
    public void valuesAreReadBackAtTheNextStartAndDoneCloses() throws Exception {
        // Each setting moves one step off its default: type to hard, speed to medium, points to
        // 20, attack to 2 and defence to 1.
        click(R.id.button000, R.id.textView00);
        click(R.id.button101, R.id.textView10);
        click(R.id.button021, R.id.textView02);
        click(R.id.button011, R.id.textView01);
        click(R.id.button110, R.id.textView11);
        // Done is pressed through the helper; the label it returns is not used.
        click(R.id.buttonDone, R.id.textView00);
        assertTrue(mSettings.isFinishing());

        // After the reset, the values can only come from what Done saved, and the new MainActivity
        // loads that into GamesModel.
        TestSupport.resetSingletons();
        Robolectric.buildActivity(MainActivity.class).setup();
        GamesModel model = GamesModel.instance();
        assertEquals("hard", model.ballTypeName());
        assertEquals("medium", model.ballSpeedName());
        assertEquals("20", model.pointsPerGame());
        assertEquals("2", model.botAttack());
        assertEquals("1", model.botDefence());
    }

    @Test
    public void creditsButtonShowsVersionWhilePressed() {
        Button c = mSettings.findViewById(R.id.buttonC);
        String credits = c.getText().toString();
        assertTrue(credits, credits.startsWith("c Acme Studio 2011 - "));
        // Pressing shows the version, and releasing restores the credits. The next press shows a
        // different text, so the pressed text changes from one press to the next.
        c.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("Version: 7", c.getText().toString());
        c.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(credits, c.getText().toString());
        c.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals("Background by Alex Doe,Freepik.com", c.getText().toString());
    }
}
