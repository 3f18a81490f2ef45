/*
 * Shows a screen saying the chosen function needs the full game, followed by a tappable link to
 * get it. onCreate inflates the layout and loads the shared game font from assets. It then finds
 * two text views by field name through reflection on the generated id class and styles both the
 * same way, except for text size.
 */
package de.miteno.virtuclient;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import de.miteno.virtuballlib.game.view.FontManager;

public class AdServerActivity extends Activity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_server);
        Typeface face = Typeface.createFromAsset(getAssets(), FontManager.fontResourceString());

        try {
            // Because the id is resolved by field name, a missing view id throws
            // NoSuchFieldException, which is only printed, so the screen keeps the layout's
            // default text.
            int  textId = (int)R.id.class.getField("Info").get(null);
            TextView txt =  (TextView) findViewById(textId);
            txt.setTypeface(face);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
            txt.setTextColor(0xFF010101);
            txt.setGravity(Gravity.CENTER);
            txt.setText("The selected function is as many others available on the full version of the game, to obtain a copy please click:");

            textId = (int) R.id.class.getField("Link").get(null);
            txt =  (TextView) findViewById(textId);
            txt.setTypeface(face);
            txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 45);
            txt.setTextColor(0xFF010101);
            txt.setGravity(Gravity.CENTER);
            // The link movement method makes the anchor in the HTML text respond to taps; without
            // it the link would render but do nothing.
            txt.setMovementMethod(LinkMovementMethod.getInstance());
            txt.setText(Html.fromHtml("<a href=https://play.google.com/store/apps/details?id=de.acme_studio.virtuball> here! </a>"));

        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }


    }
}
