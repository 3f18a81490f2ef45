/*
 * Robolectric tests of the main menu. After setup it must be in landscape and show four labelled
 * buttons with a typeface, two R.drawable.grau antenna images and the ad banner. It must also have
 * loaded the default settings and written them to game.cfg. The Server button must open the
 * full-version notice with its link, and the Bluetooth service must stay idle.
 */
package de.miteno.virtuclient;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import de.miteno.virtuballlib.Bluetooth.BtService;
import de.miteno.virtuballlib.game.model.GamesModel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        // Reset first so that the defaults checked below come from a fresh GamesModel.
        TestSupport.resetSingletons();
    }

    @Test
    public void menuOpensWithButtonsAntennasBannerAndDefaultSettings() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        String[] labels = {"Server", "Client", "Settings", "Start"};
        int[] ids = {R.id.button, R.id.button2, R.id.button3, R.id.button4};
        // Buttons and labels are paired by index: button is Server, button2 Client, button3
        // Settings and button4 Start.
        for (int i = 0; i < 4; i++) {
            Button b = activity.findViewById(ids[i]);
            assertEquals(labels[i], b.getText().toString());
            assertNotNull(b.getTypeface());
        }
        for (int id : new int[] {R.id.imageView0, R.id.imageView1}) {
            ImageView antenna = activity.findViewById(id);
            // The shadow remembers which resource the drawable was created from, so the test
            // checks that resource and not pixels.
            assertEquals(R.drawable.grau, shadowOf(antenna.getDrawable()).getCreatedFromResId());
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adViewMain).getVisibility());

        assertEquals("21", GamesModel.instance().pointsPerGame());
        assertEquals("1", GamesModel.instance().gamesPerMatch());
        // Starting the menu writes game.cfg into the files directory, one "Name:value" line per
        // setting ending with a newline.
        String cfg = new String(Files.readAllBytes(new File(activity.getFilesDir(), "game.cfg").toPath()));
        assertTrue(cfg, cfg.contains("PointsPerGame:21\n") && cfg.contains("GamesPerMatch:1\n"));
    }

    @Test
    public void serverButtonOpensFullVersionNotice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AdServerActivity.class.getName(), intent.getComponent().getClassName());

        // The notice is built from the captured intent, since Robolectric does not start it on its
        // own.
        AdServerActivity notice = Robolectric.buildActivity(AdServerActivity.class, intent).setup().get();
        TextView info = notice.findViewById(R.id.Info);
        assertTrue(info.getText().toString().contains("full version"));
        TextView link = notice.findViewById(R.id.Link);
        // The link text must carry a URLSpan, and the first span holds the store address.
        URLSpan[] spans = ((Spanned) link.getText()).getSpans(0, link.getText().length(), URLSpan.class);
        assertEquals("https://play.google.com/store/apps/details?id=de.acme_studio.virtuball", spans[0].getURL());
        // Opening the notice must leave the Bluetooth service in STATE_NONE.
        assertEquals(BtService.STATE_NONE, BtService.getInstance().getState());
    }
}
