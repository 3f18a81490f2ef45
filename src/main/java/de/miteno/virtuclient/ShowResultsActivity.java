/*
 * Shows the results of a finished match: twenty result lines, a smiley for win or loss, and an Ok
 * view that closes the screen. onCreate picks the layout from the game context: client games get a
 * two-player layout with no ad, and other contexts get a layout with a banner ad. mAdView stays
 * null in the client case, and onResume, onPause and onDestroy each check it before touching the
 * ad.
 */
package de.miteno.virtuclient;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.miteno.virtuballlib.game.model.GamesModel;
import de.miteno.virtuballlib.game.view.FontManager;

public class ShowResultsActivity extends Activity {
    Vibrator mVibrator;
    AdView mAdView ;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (GamesModel.GameContext.client == GamesModel.instance().gameContext()) {
            setContentView(R.layout.activity_show_results_2player);
            mAdView = null;
        } else {
            setContentView(R.layout.activity_show_results);
            try {
                int adViewId = (int) R.id.class.getField("adView").get(null);
                mAdView = (AdView) this.findViewById(adViewId);
                AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
                adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
                AdRequest adRequest = adRequestBuilder.build();
                mAdView.loadAd(adRequest);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    @Override
    protected void onResume() {
        // The ad is resumed and made visible before super.onResume, and only when onCreate found a
        // banner.
        if ( mAdView != null) {
            mAdView.resume();
            mAdView.setVisibility(View.VISIBLE);
        }

        super.onResume();
        Typeface face = Typeface.createFromAsset(getAssets(), FontManager.fontResourceString());

        // Result lines are textView0 to textView19, each filled with the model's result at the
        // same index. The first missing id ends the loop and skips the smiley and Ok setup below.
        int id = 0;
        try {
            for (id = 0; id < 20; ++id) {
                int viewId = (int) R.id.class.getField("textView" + id).get(null);
                TextView textView = (TextView) findViewById(viewId);
                textView.setTypeface(face);
                textView.setText(GamesModel.instance().getGameResult(id));
                textView.setTextColor(0xFF010101);
            }


            id = (int) R.id.class.getField("fresse").get(null);
            TextView textView = (TextView) findViewById(id);
            textView.setTypeface(face);

            // Any score other than win gets the sad face.
            if (GamesModel.instance().matchScore() == GamesModel.Score.win)
                textView.setText(":-)");
            else
                textView.setText(":-(");

            textView.setTextColor(0xFF010101);

            id = (int) R.id.class.getField("ok").get(null);
            textView = (TextView) findViewById(id);
            textView.setTypeface(face);
            textView.setTextColor(0xFF010101);
            textView.setText("Ok");
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onPause() {
        // The ad is paused before super.onPause and destroyed before super.onDestroy; the null
        // checks cover the client layout, which has no ad.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * Click handler for the Ok view: it vibrates briefly and closes this screen.
     */
    public void ok(View view) {
        mVibrator.vibrate(20);
        finish();
    }
}
