/*
 * Lazily created shared model that holds the match settings and the running score. setContext
 * loads the settings from a "name:value" text file in the app's files directory; if nothing is
 * read, it writes defaults. Each inc/dec setter rewrites that file. Points go into two 20-slot
 * arrays at the current game index, which scorePlayer advances when a player reaches the
 * points-per-game target; won-game counts come from comparing the slots below that index. Settings
 * also travel to and from a peer as a type-0 byte packet through Communicator. setContext must run
 * before any save, and setBallModel before any points are read.
 */
package de.miteno.virtuballlib.game.model;

import android.content.Context;

import de.miteno.virtuballlib.Bluetooth.Communicator;
import de.miteno.virtuballlib.game.Bot;
import de.miteno.virtuballlib.game.ConfigurationListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

public class GamesModel implements ConfigurationListener
{

	/**
	 * Which role this device plays; fromInteger maps 0, 1, 2 to client, server, bot and returns
	 * null for any other value.
	 */
	public enum GameContext
	{
		client, server, bot;

		public static GameContext fromInteger(int x)
		{
			switch (x)
			{
			case 0:
				return client;
			case 1:
				return server;
			case 2:
				return bot;
			}
			return null;
		}
	}

	/**
	 * Result seen from player one's side; fromInteger maps 0, 1, 2 the same way and returns null
	 * otherwise.
	 */
	public enum Score
	{
		win, draw, lose;

		public static Score fromInteger(int x)
		{
			switch (x)
			{
			case 0:
				return win;
			case 1:
				return draw;
			case 2:
				return lose;
			}
			return null;
		}
	}

	private final byte mVersion = 0;

	/**
	 * One slot per game, sized 20 by reset; slot mGameIndex holds the game in progress.
	 */
	private int mPointsPlayerOne[];
	private int mPointsPlayerTwo[];
	/**
	 * Count of finished games, which is also the slot currently being scored.
	 */
	private byte mGameIndex;
	private byte mPointsPerGame;
	private byte mGamesPerMatch;
	private byte mBallType;
	private int mBotDefence;
	private int mBotAttack;
	private float mPaddleAgility;
	private boolean mGameWin;
	private GameContext type;
	private Context mContext;
	private final String mConfigFilename = "game.cfg";
	private BallModel mBallModel;
	private Vector<GameFinishedListener> mGameFinishedListeners = new Vector<GameFinishedListener>();
	private long mLastTimeStamp;
	private long mStartTimeStamp;
	private byte mBallSpeedIndex;
	/**
	 * Table chosen by mBallSpeedIndex; ballSpeed reads it directly, so the index must stay within
	 * 0..4.
	 */
	private final float mBallSpeed[] =
	{ 0.0026f, 0.0030f, 0.0037f, 0.0044f, 0.0051f };
	/**
	 * Set before setContext so the defaults become 21 points and 1 game; it also caps later edits
	 * of points and games.
	 */
	private boolean isClientVersion = false;
	private GameContext mGameContext = GameContext.client;

	private GamesModel()
	{
		reset();
	}

	public void makeClientVersion()
	{
		isClientVersion = true;
	}

	/**
	 * A bot may always trigger; otherwise the right alternates per game: the server on even
	 * indexes, the client on odd ones. After the first game ends (index 1), the client may
	 * trigger.
	 */
	public boolean canTrigger()
	{
		return mGameContext == GameContext.bot
				|| (mGameContext == GameContext.client && mGameIndex % 2 == 1)
				|| (mGameContext == GameContext.server && mGameIndex % 2 == 0);

	}

	private static GamesModel mInstance = null;

	public static GamesModel instance()
	{
		if (mInstance == null)
			mInstance = new GamesModel();
		return mInstance;
	}

	public boolean startSharp()
	{
		return false;
	}

	/**
	 * Clears both score arrays and also drops every finished listener, so listeners must be added
	 * again after a reset; the settings are kept.
	 */
	public void reset()
	{
		mGameIndex = 0;
		mPointsPlayerOne = new int[20];
		mPointsPlayerTwo = new int[20];
		mGameFinishedListeners.clear();
	}

	/**
	 * Byte 0 is packet type 0, and bytes 1 to 4 carry the ball type, points per game, games per
	 * match and speed index; the call passes 5 with the eight-byte buffer, matching the filled
	 * bytes.
	 */
	public void sendStartConfig()
	{
		byte b[] = new byte[8];
		b[0] = 0;
		b[1] = mBallType;
		b[2] = mPointsPerGame;
		b[3] = mGamesPerMatch;
		b[4] = mBallSpeedIndex;
		Communicator.instance().sendGameStartConfig(b, 5);
	}

	@Override
	public void receiveConfiguration(byte[] data)
	{
		// Only type 0 is handled; a packet that fails any range check is dropped whole, so no
		// field changes partially.
		switch (data[0])
		{
		case 0:
			if (data.length < 5 || data[1] < 0 || data[1] > 2 || data[2] < 0
					|| data[2] > 99 || data[3] < 1 || data[3] > 10
					|| data[4] < 0 || data[4] >= mBallSpeed.length)
				break;
			mBallType = data[1];
			mPointsPerGame = data[2];
			mGamesPerMatch = data[3];
			mBallSpeedIndex = data[4];
		default:
		}
	}

	/**
	 * Writes one "Name:value" line per setting; mContext must already be set. An exception is only
	 * printed, so the file may stay old or partly written.
	 */
	public void saveToDisk()
	{
		File path = mContext.getFilesDir();
		File file = new File(path, mConfigFilename);
		try
		{
			FileWriter fw = new FileWriter(file);
			fw.write("BallType:" + mBallType + "\n");
			fw.write("PointsPerGame:" + mPointsPerGame + "\n");
			fw.write("GamesPerMatch:" + mGamesPerMatch + "\n");
			fw.write("BotAttack:" + mBotAttack + "\n");
			fw.write("BotDefence:" + mBotDefence + "\n");
			fw.write("PaddleAgility:" + mPaddleAgility + "\n");
			fw.write("BallSpeed:" + mBallSpeedIndex + "\n");
			fw.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Returns true once any line is read, even if no name in it is known; a missing file gives
	 * false.
	 */
	private boolean readFromDisk()
	{
		File path = mContext.getFilesDir();
		File file = new File(path, mConfigFilename);
		boolean ret = false;
		try (BufferedReader in = new BufferedReader(new FileReader(file)))
		{
			String s;
			while ((s = in.readLine()) != null)
			{
				parseFromDisk(s);
				ret = true;
			}
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		return ret;
	}

	/**
	 * Splits at ':' and sets the field whose name matches; unknown names are ignored. For example,
	 * "BallSpeed:3" sets the speed index to 3, and BotAttack is parsed as a byte and then widened
	 * to int.
	 */
	private void parseFromDisk(String s)
	{
		String[] parts = s.split(":");
		String name = parts[0];
		String val = parts[1];
		if (name.equals("BallSpeed"))
			mBallSpeedIndex = Byte.parseByte(val);
		if (name.equals("BallType"))
			mBallType = Byte.parseByte(val);
		if (name.equals("PointsPerGame"))
			mPointsPerGame = Byte.parseByte(val);
		if (name.equals("GamesPerMatch"))
			mGamesPerMatch = Byte.parseByte(val);
		if (name.equals("BotAttack"))
			mBotAttack = Byte.parseByte(val);
		if (name.equals("BotDefence"))
			mBotDefence = Byte.parseByte(val);
		if (name.equals("PaddleAgility"))
			mPaddleAgility = Float.parseFloat(val);
	}

	/**
	 * If nothing was read, falls back to 15 points and 3 games (21 and 1 in the client version),
	 * ball type 0, speed index 1, attack 1, defence 2 and agility 0.8, then saves them so the next
	 * start reads them back.
	 */
	public void setContext(Context context)
	{
		mContext = context;
		if (!readFromDisk())
		{
			mPointsPerGame = 15;
			mGamesPerMatch = 3;
			if (isClientVersion)
			{
				mPointsPerGame = 21;
				mGamesPerMatch = 1;
			}
			mBallType = 0;
			mBallSpeedIndex = 1;
			mBotAttack = 1;
			mBotDefence = 2;
			mPaddleAgility = 0.8f;
			saveToDisk();
		}
	}

	public void scorePlayerOne()
	{
		scorePlayer(mPointsPlayerOne);
	}

	public void scorePlayerTwo()
	{
		scorePlayer(mPointsPlayerTwo);
	}

	/**
	 * Adds a point to the current game. Reaching exactly mPointsPerGame ends the game: the index
	 * advances and the ball resets, and mGameWin stays true only until the next point. After that,
	 * listeners are told whenever either side's won games equal games per match. With a 15-point
	 * target, player one's 15th point in game 0 moves the index to 1.
	 */
	private void scorePlayer(int pointsPlayer[])
	{

		mGameWin = false;
		pointsPlayer[mGameIndex]++;

		if (mPointsPerGame == pointsPlayer[mGameIndex])
		{
			mGameIndex++;
			mGameWin = true;
			if (mBallModel != null)
				mBallModel.reset();
		}

		if (isMatchWin())
			for (int i = 0; i < mGameFinishedListeners.size(); i++)
				mGameFinishedListeners.elementAt(i).onMatchFinished();
	}

	// Returns a single display digit (tens/ones of points, or games won); -1 means blank.
	public int resultDigit(int ask)
	{
		int res;
		switch (ask)
		{

		// Asks 0 and 2 give the tens digit, or -1 below 10; asks 1 and 3 give the ones digit. For
		// example, 23 gives 2 and 3, and 7 gives -1 and 7.
		case 0:
			res = pointsPlayerOne();
			return res < 10 ? -1 : res / 10 % 10;

		case 1:
			res = pointsPlayerOne();
			return res % 10;

		case 2:
			res = pointsPlayerTwo();
			return res < 10 ? -1 : res / 10 % 10;

		case 3:
			res = pointsPlayerTwo();
			return res % 10;

		// Won games come back whole, not split into digits.
		case 4:
			res = gamesPlayerOne();
			return res;
		case 5:
			res = gamesPlayerTwo();
			return res;
		}
		return -1;

	}

	/**
	 * Asks 0 and 1 give player one's game result, and 2 and 3 give its inverse, which is always a
	 * draw in bot context; asks 4 and 5 do the same for the match.
	 */
	public Score resultScore(int ask)
	{
		switch (ask)
		{
		case 0:
		case 1:
			return gameScore();
		case 2:
		case 3:
			return GameContext.bot == gameContext() ? Score.draw
					: (Score.win == gameScore() ? Score.lose
							: (Score.lose == gameScore() ? Score.win
									: Score.draw));
		case 4:
			return matchScore();
		case 5:
			return GameContext.bot == gameContext() ? Score.draw
					: (Score.win == matchScore() ? Score.lose
							: (Score.lose == matchScore() ? Score.win
									: Score.draw));
		}
		return Score.draw;

	}

	public String botDefence()
	{
		return mBotDefence + "";
	}

	public int defense()
	{
		return mBotDefence;
	}

	public void setBallType(byte balltype)
	{
		mBallType = balltype;

	}

	public void setBotAttack(int botAttack)
	{
		this.mBotAttack = botAttack;

	}

	public String botAttack()
	{
		return mBotAttack + "";
	}

	public int attack()
	{
		return mBotAttack;
	}

	public String pointsPerGame()
	{
		return mPointsPerGame + "";
	}

	public String gamesPerMatch()
	{
		return mGamesPerMatch + "";
	}

	public float ballSpeed()
	{
		return mBallSpeed[mBallSpeedIndex];
	}

	public byte ballType()
	{
		return mBallType;
	}

	/**
	 * Maps ball types 0 to 2 to names; any other value yields an empty string.
	 */
	public String ballTypeName()
	{
		String result = "";
		switch (mBallType)
		{
		case 0:
			result = "soft";
			break;
		case 1:
			result = "medium";
			break;
		case 2:
			result = "hard";
			break;
		}
		return result;
	}

	public String ballSpeedName()
	{
		String result = "";
		switch (mBallSpeedIndex)
		{
		case 0:
			result = "slow--";
			break;
		case 1:
			result = "slow";
			break;
		case 2:
			result = "medium";
			break;
		case 3:
			result = "fast";
			break;
		case 4:
			result = "fast++";
			break;
		}
		return result;
	}

	public float paddleAgility()
	{
		return mPaddleAgility;
	}

	public void setPaddleAgility(float paddleAgility)
	{
		this.mPaddleAgility = paddleAgility;
	}

	public boolean ismGameWin()
	{
		return mGameWin;
	}

	public boolean isMatchWin()
	{
		return mGamesPerMatch == gamesPlayerOne()
				|| mGamesPerMatch == gamesPlayerTwo();
	}

	public int pointsPlayerOne()
	{
		return pointsOfPlayer(mPointsPlayerOne);
	}

	public int pointsPlayerTwo()
	{
		return pointsOfPlayer(mPointsPlayerTwo);
	}

	// While the ball is gray the score of the just finished game stays visible.
	private int pointsOfPlayer(int[] array)
	{
		// The index check keeps the first game reading slot 0 even while the ball is gray.
		return (mBallModel.gray() && mGameIndex > 0) ? array[mGameIndex - 1]
				: array[mGameIndex];
	}

	/**
	 * Counts finished games in which player one had more points; gamesPlayerTwo takes the
	 * remaining finished games, so an equal slot counts for player two.
	 */
	public byte gamesPlayerOne()
	{
		byte sum = 0;

		for (int i = 0; i < mGameIndex; i++)
			if (mPointsPlayerOne[i] > mPointsPlayerTwo[i])
				sum++;

		return sum;
	}

	public byte gamesPlayerTwo()
	{
		return (byte) (mGameIndex - gamesPlayerOne());
	}

	/**
	 * The fast step adds 10 and drops to 0 at 100 or more; the slow step adds 1 modulo 100. From
	 * 95, fast gives 0 and slow gives 96. The client clamp to 1..21 runs before the save.
	 */
	public void incPPG(boolean fast)
	{
		if (fast)
		{
			if (mPointsPerGame + 10 >= 100)
				mPointsPerGame = 0;
			else
				mPointsPerGame += 10;
		}
		else
			mPointsPerGame = (byte) ((mPointsPerGame + 1) % 100);

		shrinkToPointsRange();
		saveToDisk();
	}

	/**
	 * The fast step subtracts 10 but stops at 0 (5 gives 0); the slow step wraps 0 to 99.
	 */
	public void decPPG(boolean fast)
	{
		if (fast)
		{
			if (mPointsPerGame < 10)
				mPointsPerGame = 0;
			else
				mPointsPerGame -= 10;
		}
		else if (mPointsPerGame == 0)
			mPointsPerGame = 99;
		else
			mPointsPerGame--;

		shrinkToPointsRange();
		saveToDisk();

	}

	/**
	 * Cycles 1..10, wrapping 10 to 1; the client version pins the value to 1.
	 */
	public void incGPM()
	{
		if (mGamesPerMatch < 10)
			mGamesPerMatch++;
		else
			mGamesPerMatch = 1;

		if (isClientVersion)
			mGamesPerMatch = 1;
		saveToDisk();
	}

	/**
	 * Steps down and wraps 1 to 10; the client version pins the value to 1.
	 */
	public void decGPM()
	{
		if (mGamesPerMatch > 1)
			mGamesPerMatch--;
		else
			mGamesPerMatch = 10;

		if (isClientVersion)
			mGamesPerMatch = 1;
		saveToDisk();
	}

	private void shrinkToPointsRange()
	{
		if (isClientVersion)
		{
			if (mPointsPerGame > 21)
				mPointsPerGame = 21;
			if (mPointsPerGame < 1)
				mPointsPerGame = 1;
		}

	}

	public void incBallType()
	{
		// Adding 2 in decBallType is minus one modulo 3 without going negative, so 0 goes to 2.
		mBallType = (byte) ((mBallType + 1) % 3);
		saveToDisk();
	}

	public void decBallType()
	{
		mBallType = (byte) ((mBallType + 2) % 3);
		saveToDisk();
	}

	public void incBallSpeed()
	{
		// Adding 4 in decBallSpeed likewise steps down: 0 goes to 4.
		mBallSpeedIndex = (byte) ((mBallSpeedIndex + 1) % 5);
		saveToDisk();
	}

	public void decBallSpeed()
	{
		mBallSpeedIndex = (byte) ((mBallSpeedIndex + 4) % 5);
		saveToDisk();
	}

	/**
	 * Attack and defence each cycle through 0 to the bot's maximum inclusive, wrapping at both
	 * ends.
	 */
	public void incAttack()
	{
		if (mBotAttack < Bot.maxAttack())
			mBotAttack++;
		else
			mBotAttack = 0;
		saveToDisk();
	}

	public void decAttack()
	{
		if (mBotAttack > 0)
			mBotAttack--;
		else
			mBotAttack = Bot.maxAttack();
		saveToDisk();

	}

	public void incDefense()
	{
		if (mBotDefence < Bot.maxDefense())
			mBotDefence++;
		else
			mBotDefence = 0;
		saveToDisk();
	}

	public void decDefense()
	{
		if (mBotDefence > 0)
			mBotDefence--;
		else
			mBotDefence = Bot.maxDefense();
		saveToDisk();

	}

	public void setGameContext(GameContext state)
	{
		this.mGameContext = state;
	}

	public GameContext gameContext()
	{
		return mGameContext;
	}

	/**
	 * Compares the displayed points, so while the ball is gray the finished game's points are
	 * used.
	 */
	public Score gameScore()
	{
		return pointsPlayerOne() > pointsPlayerTwo() ? Score.win : pointsPlayerOne() < pointsPlayerTwo() ? Score.lose
				: Score.draw;
	}

	public Score matchScore()
	{
		return gamesPlayerOne() > gamesPlayerTwo() ? Score.win : gamesPlayerOne() < gamesPlayerTwo() ? Score.lose
				: Score.draw;
	}

	/**
	 * gamesUsed is the highest slot holding any point. Below 10, unless the client version runs in
	 * bot context, the display index is shifted down by 5. For example, with gamesUsed 2, index 6
	 * shows game 1 as "p1:p2", and a slot without points shows an empty string.
	 */
	public String getGameResult(int index)
	{
		int gamesUsed = 0;
		for (int i = 0; i < 20; i++)
			if (mPointsPlayerOne[i] > 0 || mPointsPlayerTwo[i] > 0)
				gamesUsed = i;

		// Few games played: the first five display slots stay empty.
		if (gamesUsed < 10 && !(isClientVersion && GameContext.bot == gameContext()))
			if ((index -= 5) < 0)
				return "";
		return (mPointsPlayerOne[index] > 0 || mPointsPlayerTwo[index] > 0) ? mPointsPlayerOne[index]
				+ ":" + mPointsPlayerTwo[index]
				: "";
	}

	public void setBallModel(BallModel ballModel)
	{
		mBallModel = ballModel;
	}

	public void addFinishedListener(GameFinishedListener g)
	{
		mGameFinishedListeners.add(g);

	}

}
