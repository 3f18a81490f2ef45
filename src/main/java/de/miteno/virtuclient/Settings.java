package de.miteno.virtuclient;

import android.app.Activity;
import android.graphics.Typeface;
import android.icu.text.SimpleDateFormat;
import android.icu.util.Calendar;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.miteno.virtuballlib.game.model.GamesModel;
import de.miteno.virtuballlib.game.view.FontManager;

public class Settings extends Activity implements View.OnClickListener {

    private Vibrator mVibrator;
    private TextView mBallTypeTextView;
    private TextView mBallSpeedTextView;
    private TextView mAttackTextView;
    private TextView mDefenseTextView;
    private TextView mPPGTextView;
    private TextView mGPMTextView;
    /**
     * The text restored when the button is released: taken from the layout, or on API 24 and above
     * built from the current year.
     */
    private String mCButtonText;
    private int mCButtonIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_settings);

        Typeface face = Typeface.createFromAsset(getAssets(), FontManager.fontResourceString());

        try {


            int buttonId;

            // Button names are button plus three digits l, i, j. l picks the column (0: ball type,
            // attack, points per game; 1: ball speed, defense, games per match), i picks the row,
            // and j is 0 for decrease and 1 for increase. For example, l=1, i=0, j=1 gives
            // button101, which onClick maps to incBallSpeed.
            for (int l = 0; l < 2; ++l)
                for (int i = 0; i < 3; ++i)
                    for (int j = 0; j < 2; ++j) {
                        buttonId = (int) R.id.class.getField("button" + l + i + j).get(null);

                        ImageButton b = (ImageButton) findViewById(buttonId);

                        b.setOnClickListener(this);
                        b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                        if (j == 0)
                            b.setImageResource(R.drawable.zrk);
                        else
                            b.setImageResource(R.drawable.vor);
                    }


            // Points per game has four buttons, button020 to button023, so this loop replaces the
            // images the loop above set on button020 and button021.
            Integer ppgImages[] = {R.drawable.zrkzrk, R.drawable.zrk, R.drawable.vor, R.drawable.vorvor};

            for (int i = 0; i < 4; ++i) {
                buttonId = (int) R.id.class.getField("button02" + i).get(null);
                ImageButton b = (ImageButton) findViewById(buttonId);
                b.setOnClickListener(this);
                b.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                b.setImageResource(ppgImages[i]);
            }

            buttonId = (int) R.id.class.getField("buttonDone").get(null);
            Button doneButton = (Button) findViewById(buttonId);
            doneButton.setOnClickListener(this);

            // names and sizes are parallel arrays: entry i of sizes is the dip text size for the
            // view named at entry i of names, so buttonC gets 12. The Button entries work with
            // setTextViewAttr because Button extends TextView.
            String names[] = {"textViewBot", "textViewBall", "textViewGame", "textViewAttack", "textViewDefense", "textViewPPG", "textViewGPM", "buttonC", "buttonDone"};
            Integer sizes[] = {40, 40, 40, 25, 25, 25, 25, 12, 30};


            for (int i = 0; i < names.length; ++i) {


                int id = (int) R.id.class.getField(names[i]).get(null);
                setTextViewAttr(id, sizes[i], face);
            }

            // Each value label is named textView plus the same column and row digits as its arrow
            // buttons; for example, textView10 shows ball speed, which button100 and button101
            // change.
            buttonId = (int) R.id.class.getField("textView00").get(null);
            mBallTypeTextView = (TextView) findViewById(buttonId);
            setTextViewAttr(buttonId, 30, face);

            buttonId = (int) R.id.class.getField("textView10").get(null);
            mBallSpeedTextView = (TextView) findViewById(buttonId);
            setTextViewAttr(buttonId, 30, face);


            buttonId = (int) R.id.class.getField("textView01").get(null);
            mAttackTextView = (TextView) findViewById(buttonId);
            setTextViewAttr(buttonId, 30, face);

            buttonId = (int) R.id.class.getField("textView11").get(null);
            mDefenseTextView = (TextView) findViewById(buttonId);
            setTextViewAttr(buttonId, 30, face);

            buttonId = (int) R.id.class.getField("textView02").get(null);
            mPPGTextView = (TextView) findViewById(buttonId);
            setTextViewAttr(buttonId, 30, face);

            buttonId = (int) R.id.class.getField("textView12").get(null);
            mGPMTextView = (TextView) findViewById(buttonId);
            setTextViewAttr(buttonId, 30, face);


            buttonId = (int) R.id.class.getField("buttonC").get(null);
            final Button cButton = (Button) findViewById(buttonId);
            mCButtonText = (String) cButton.getText();
            // The android.icu date classes exist only from API 24, so older devices keep the
            // layout's text.
            if (Build.VERSION.SDK_INT >= 24) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy");
                String year = f.format(Calendar.getInstance().getTime());
                mCButtonText = "c Acme Studio 2011 - " + year;
                cButton.setText(mCButtonText);
            }

            // while pressed, the button alternately shows version and credits
            cButton.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        // mCButtonIndex is never reset, so each press shows the next text. After
                        // int overflow the remainder can be -1, which hits default and leaves the
                        // text unchanged.
                        switch ((mCButtonIndex++) % 2) {
                            case 0:
                                cButton.setText("Version: 7");
                                break;
                            case 1:
                                cButton.setText("Background by Alex Doe,Freepik.com");
                                break;
                            default:
                                break;
                        }

                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        cButton.setText(mCButtonText);
                    }
                    // Consuming every event keeps the touch sequence with this listener, so
                    // ACTION_UP arrives and restores the saved text.
                    return true;
                }
            });
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        // updateTextViews runs last because it needs the six labels assigned above.
        mVibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        updateTextViews();
    }

    /**
     * Applies the font, a size in dip, near-black colour and centring to the view with the given
     * id; the id must belong to a TextView or one of its subclasses.
     */
    private void setTextViewAttr(int id, int size, Typeface face) {
        TextView v;
        v = (TextView) findViewById(id);
        v.setTypeface(face);
        v.setTextSize(TypedValue.COMPLEX_UNIT_DIP, size);
        v.setTextColor(0xFF010101);
        v.setGravity(Gravity.CENTER);
    }


    @Override
    public void onClick(View v) {
        mVibrator.vibrate(20);
        // Each of the fourteen arrow buttons maps to exactly one model call. buttonDone finishes
        // the activity, and an id with no case only triggers the refresh below.
        switch (v.getId()) {

            case R.id.button000:
                GamesModel.instance().decBallType();
                break;
            case R.id.button001:
                GamesModel.instance().incBallType();
                break;
            case R.id.button010:
                GamesModel.instance().decAttack();
                break;
            case R.id.button100:
                GamesModel.instance().decBallSpeed();
                break;
            case R.id.button011:
                GamesModel.instance().incAttack();
                break;
            // button020 and button021 call decPPG, and button022 and button023 call incPPG. The
            // flag is true only for the outer buttons 020 and 023, so the inner and outer buttons
            // differ only by that argument.
            case R.id.button021:
            case R.id.button020:
                GamesModel.instance().decPPG(v.getId() == R.id.button020);
                break;
            case R.id.button023:
            case R.id.button022:
                GamesModel.instance().incPPG(v.getId() == R.id.button023);
                break;
            case R.id.button101:
                GamesModel.instance().incBallSpeed();
                break;
            case R.id.button110:
                GamesModel.instance().decDefense();
                break;
            case R.id.button120:
                GamesModel.instance().decGPM();
                break;
            case R.id.button121:
                GamesModel.instance().incGPM();
                break;
            case R.id.button111:
                GamesModel.instance().incDefense();
                break;
            case R.id.buttonDone:
                finish();
                break;
        }

        // Runs after every click, including the one that finishes, so the labels match the model
        // after any change.
        updateTextViews();

    }

    /**
     * Rereads all six values from the shared model; the labels must have been assigned in onCreate
     * first.
     */
    public void updateTextViews() {
        mBallTypeTextView.setText(GamesModel.instance().ballTypeName());
        mBallSpeedTextView.setText(GamesModel.instance().ballSpeedName());
        mAttackTextView.setText(GamesModel.instance().botAttack());
        mDefenseTextView.setText(GamesModel.instance().botDefence());
        mPPGTextView.setText(GamesModel.instance().pointsPerGame());
        mGPMTextView.setText(GamesModel.instance().gamesPerMatch());
    }
}
