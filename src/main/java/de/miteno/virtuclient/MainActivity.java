/*
 * Drives the landscape main menu: it adds a Bluetooth fragment, loads a banner ad, styles four
 * menu buttons and a loading label, and sends taps to the game, the full-version notice, the
 * client connection or settings. onCreate creates the fragment and keeps its id, and onPostCreate
 * passes the fragment two antenna image ids. onResume refreshes fonts, labels and the ad's
 * visibility from the Bluetooth service's connection state. Each tap handler vibrates briefly
 * first, and the handlers that need the fragment look it up again by the stored id.
 */
package de.miteno.virtuclient;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import de.miteno.virtuballlib.Bluetooth.BtFragment;
import de.miteno.virtuballlib.Bluetooth.BtService;
import de.miteno.virtuballlib.game.model.GamesModel;
import de.miteno.virtuballlib.game.view.FontManager;

public class MainActivity extends Activity {

    private Vibrator mVibrator;
    /**
     * Assigned only when onCreate runs without saved state, from the fragment right after its add
     * was committed; every later fragment lookup uses this value.
     */
    private int mBtFragmentId;
    AdView mAdView;
    private TextView mLoading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // On recreation the fragment manager restores added fragments itself, so adding one here
        // again would create a second fragment.
        if (savedInstanceState == null) {
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();

            BtFragment btFragment = new BtFragment();

            // The fragment is added without a container view, under a fixed tag string.
            ft.add(btFragment, "keine Ahnung!");
            ft.commit();

            mBtFragmentId = btFragment.getId();
        }

        try {
            int adViewId = (int) R.id.class.getField("adViewMain").get(null);
            mAdView = (AdView) this.findViewById(adViewId);
            AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
            // Registers the emulator as a test device, so ad requests made there are served as
            // test ads.
            adRequestBuilder.addTestDevice(AdRequest.DEVICE_ID_EMULATOR);
            AdRequest a = adRequestBuilder.build();

            mAdView.loadAd(a);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Switches the shared game model to its client version on every post-create, before the
        // fragment sets up its antennas.
        GamesModel.instance().makeClientVersion();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        BtFragment b = (BtFragment) getFragmentManager().findFragmentById(mBtFragmentId);
        // Holds the ids of imageView0 and imageView1; if a lookup fails, that slot stays 0 and is
        // still passed to createAntenna.
        int[] resId = new int[2];
        for (int i = 0; i < 2; ++i) {
            try {
                resId[i] = (int) R.id.class.getField("imageView" + i).get(null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            }
        }
        b.createAntenna(resId);
    }

    @Override
    protected void onResume() {
        mAdView.resume();
        super.onResume();
        Typeface face = Typeface.createFromAsset(getAssets(), FontManager.fontResourceString());
        // The model receives the application context, which lives longer than this activity.
        GamesModel.instance().setContext(getApplicationContext());
        try {
            int buttonId = (int) R.id.class.getField("button").get(null);
            Button button = (Button) findViewById(buttonId);
            button.setTypeface(face);
            button.setText("Server");

            buttonId = (int) R.id.class.getField("button2").get(null);
            button = (Button) findViewById(buttonId);
            button.setTypeface(face);
            button.setText("Client");

            buttonId = (int) R.id.class.getField("button3").get(null);
            button = (Button) findViewById(buttonId);
            button.setTypeface(face);
            button.setText("Settings");

            buttonId = (int)R.id.class.getField("button4").get(null);
            button = (Button) findViewById(buttonId);
            button.setTypeface(face);
            button.setText("Start");

            buttonId = (int)R.id.class.getField("loading").get(null);
            mLoading = (TextView) findViewById(buttonId);
            mLoading.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
            mLoading.setTextColor(0xFF010101);
            mLoading.setText("");
            mLoading.setTypeface(face);

            // The banner is hidden while a Bluetooth connection is active and shown otherwise;
            // this check runs again on every resume.
            if ( BtService.getInstance().connected() )
                mAdView.setVisibility(View.INVISIBLE);
             else
                mAdView.setVisibility(View.VISIBLE);


        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }

        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // Asks the Bluetooth service to broadcast its current connection state once the views are
        // styled.
        BtService.getInstance().broadcastConnectionState();
    }



    public void startGame(View view) {
        mVibrator.vibrate(20);
        BtFragment b = (BtFragment) getFragmentManager().findFragmentById(mBtFragmentId);
        Intent i = new Intent(this, VirtuBallActivity.class);
        // Defaults to playing against the bot. Client is checked before server, so if the fragment
        // reported both, client wins; if it reports neither, the context stays bot.
        GamesModel.GameContext gamestate = GamesModel.GameContext.bot;
        mLoading.setText("loading..");
        if (b.isClient())
            gamestate = GamesModel.GameContext.client;
        else
        if (b.isServer())
            gamestate = GamesModel.GameContext.server;
        GamesModel.instance().setGameContext(gamestate);
        startActivity(i);
    }

    /**
     * The Server button opens the full-version notice rather than starting a server.
     */
    public void startServer(View view) {
        mVibrator.vibrate(20);
        Intent i = new Intent(this, AdServerActivity.class);
        startActivity(i);
    }

    public void startClient(View view) {
        mVibrator.vibrate(20);
        BtFragment b = (BtFragment) getFragmentManager().findFragmentById(mBtFragmentId);
        // Connection setup is handed to the fragment, which receives the tapped view.
        b.startClient(view);
    }

    public void startSettings(View view) {
        mVibrator.vibrate(20);
        Intent i = new Intent(this, Settings.class);
        startActivity(i);
    }

}
