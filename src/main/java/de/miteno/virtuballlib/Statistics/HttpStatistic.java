/*
 * Reports one finished match to a statistics web endpoint on its own thread. The constructor
 * copies the results from GamesModel into strings, and run sends them once as a GET query joined
 * by colons, discarding the response.
 */
package de.miteno.virtuballlib.Statistics;

import de.miteno.virtuballlib.game.model.GamesModel;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpStatistic extends Thread {

    private String mType;
    private String mSpeed;
    private String mOutcome;
    private String mTime;
    private String mPPG;
    private String mVersion;

    public HttpStatistic(String versionskuezel){

        // Type is "C" or "S", or "B" followed by the bot's attack and defence values.
        switch (GamesModel.instance().gameContext()){
            case bot:
                mType = "B" + GamesModel.instance().botAttack() + GamesModel.instance().botDefence();
                break;
            case client:
                mType = "C";
                break;
            case server:
                mType = "S";
                break;
        }

        mSpeed = GamesModel.instance().ballSpeedName();
        mOutcome = GamesModel.instance().gamesPlayerOne() + "/" + GamesModel.instance().gamesPlayerTwo();
        // Minutes since the epoch, for example 120000 ms gives "2".
        mTime = ""+ System.currentTimeMillis()/60000;
        mVersion = versionskuezel;
        mPPG = GamesModel.instance().pointsPerGame();
    }

    @Override
    public void run() {
        try {
            // Fields follow the order version, type, time, speed, outcome, points per game.
            // Opening and closing the input stream makes the request; errors are only printed.
            URL url = new URL("http://www.stats-host.example/virtustatistics.php?match=" + mVersion + ":" + mType + ":" + mTime + ":" + mSpeed + ":" + mOutcome + ":" + mPPG);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.getInputStream().close();
            urlConnection.disconnect();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
