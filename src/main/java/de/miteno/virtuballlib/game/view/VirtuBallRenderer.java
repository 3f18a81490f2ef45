/*
 * Runs the game's GLSurfaceView rendering loop, owning one renderer per scene element and drawing
 * them in a fixed order every frame. The constructor creates most renderers and places six
 * seven-segment displays. onSurfaceCreated sets the blend and depth state, creates the field
 * renderer, pushes the side flag to every renderer and registers for game events. The model
 * setters pass models on to the matching renderers. When the match finishes, onMatchFinished sets
 * a flag that onDrawFrame turns into a fading clear colour. setLeft has to be called before the
 * surface is created, and setBallModel before the first frame, since onDrawFrame reads the ball
 * model whenever no fade is running.
 */
package de.miteno.virtuballlib.game.view;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import de.miteno.virtuballlib.game.model.BallModel;
import de.miteno.virtuballlib.game.model.GameFinishedListener;
import de.miteno.virtuballlib.game.model.GamesModel;
import de.miteno.virtuballlib.game.model.PaddleModel;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VirtuBallRenderer implements GLSurfaceView.Renderer, GameFinishedListener
{
    private FieldRenderer mFieldRenderer;
    private PaddleRenderer mAntiPaddleRenderer;
    private PaddleRenderer mPlayerPaddleRenderer;
    private BallRenderer mBallRenderer;
    private GoalRenderer mGoalRenderer;
    private ShadowRenderer mShadowRenderer;
    private SevenSegmentRenderer[] mSevenSegmentRenderer;
    private final Context mContext;
    private BallModel mBallmodel;
    private boolean mLeft;
    /**
     * The fade flag is set by the match-finished callback and read on each frame; once set, it is
     * never cleared here.
     */
    boolean mFadeoutflag;
    /**
     * The fade value starts at 1.0 and is multiplied by 0.991 each fading frame.
     */
    float mFadeoutValue;
    
    /**
     * The flag is only applied to the renderers in onSurfaceCreated, so a later call has no effect
     * on an existing surface.
     */
    public void setLeft(boolean left)
    {
        mLeft = left;
    }

    /** Constructor to set the handed over context */
    public VirtuBallRenderer (Context context)
    {
        this.mContext = context;
        mPlayerPaddleRenderer = new PaddleRenderer (mContext);
        mAntiPaddleRenderer = new PaddleRenderer (mContext);
        mBallRenderer = new BallRenderer (mContext);
        mShadowRenderer = new ShadowRenderer (mContext);
        mGoalRenderer = new GoalRenderer (mContext);
        // Indices 0 and 1 are the player 1 score digits and 2 and 3 the player 2 score digits; 4
        // and 5 are the game counts. Player 1 sits at positive x and player 2 at the mirrored
        // negative x.
        mSevenSegmentRenderer = new SevenSegmentRenderer[6];
        for (int i = 0; i < 6; i++)
        {
            mSevenSegmentRenderer[i] = new SevenSegmentRenderer (mContext);
        }
        // Player 1 Counter
        mSevenSegmentRenderer[0].init (0, 0.7f, 0.66f, 3.0f, 0.175f, 0.75f);
        mSevenSegmentRenderer[1].init (1, 0.35f, 0.66f, 3.0f, 0.175f, 0.75f);
        // Player 2 Counter
        mSevenSegmentRenderer[2].init (2, -0.35f, 0.66f, 3.0f, 0.175f, 0.75f);
        mSevenSegmentRenderer[3].init (3, -0.7f, 0.66f, 3.0f, 0.175f, 0.75f);
        
        // Gamescount Player 1
        mSevenSegmentRenderer[4].init (4, 0.77f, 0.2f, 3.0f, 0.105f, 0.75f);
        // Gamescount Player 2
        mSevenSegmentRenderer[5].init (5, -0.77f, 0.2f, 3.0f, 0.105f, 0.75f);
        mFadeoutflag = false;
        mFadeoutValue = 1.0f;

    }

    public void onDrawFrame (GL10 unused)
    {
        // During the fade, gray level and alpha both decay geometrically. For example, after 100
        // frames the value is about 0.991^100 ≈ 0.405.
        if (mFadeoutflag)
        {
            GLES20.glClearColor (mFadeoutValue, mFadeoutValue, mFadeoutValue, mFadeoutValue);
            mFadeoutValue *= 0.991;
        }
        else if (mBallmodel.gray())
        {
            GLES20.glClearColor (0.8f, 0.8f, 0.8f, 1.0f);
        }
        else
        {
            GLES20.glClearColor (1.0f, 1.0f, 1.0f, 1.0f);
        }
        // Redraw background color
        GLES20.glClear (GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Draw order matters with blending enabled, because each translucent pixel is mixed with
        // whatever is already in the framebuffer. The shadow therefore blends over the field, ball
        // and paddles drawn before it.
        for (int i = 0; i < 6; i++)
        {
            mSevenSegmentRenderer[i].draw ();
        }
        mFieldRenderer.draw ();
        mBallRenderer.draw ();
        mPlayerPaddleRenderer.draw ();
        mAntiPaddleRenderer.draw ();
        mShadowRenderer.draw ();
        mGoalRenderer.draw ();
    }

    public void onSurfaceChanged (GL10 unused, int width, int height)
    {
    }

    /** When the surface is ready these methods are called */
    public void onSurfaceCreated (GL10 unused, EGLConfig config)
    {
        GLES20.glClearColor (1.0f, 1.0f, 1.0f, 1.0f);
        // Depth test and alpha blending are set once per surface, and no renderer resets them
        // afterwards.
        GLES20.glEnable (GLES20.GL_DEPTH_TEST);
        GLES20.glEnable (GLES20.GL_BLEND);
        GLES20.glBlendFunc (GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // The field renderer is created here rather than in the constructor, so onDrawFrame relies
        // on this method having run first.
        mFieldRenderer = new FieldRenderer (mContext);
        
        mFieldRenderer.setLeftside(mLeft);
        mBallRenderer.setLeftside(mLeft);
        mPlayerPaddleRenderer.setLeftside(mLeft);
        mAntiPaddleRenderer.setLeftside(mLeft);
        mShadowRenderer.setLeftside(mLeft);
        mGoalRenderer.setLeftside(mLeft);
        for (int i = 0; i < 6; i++)
        {
            mSevenSegmentRenderer[i].setLeftside(mLeft);
        }
        // Registration means onMatchFinished is called on this renderer, starting the fade.
        GamesModel.instance ().addFinishedListener (this);
    }
  
    /** Loads programs */
    public static int loadShader (int type, String shaderCode)
    {
        // This returns the shader handle right after compiling, and callers attach it to their
        // program.
        int shader = GLES20.glCreateShader (type);
        GLES20.glShaderSource (shader, shaderCode);
        GLES20.glCompileShader (shader);
        return shader;
    }

    /** Sets the model of the player's paddle */
    public void setPlayerPaddleModel (PaddleModel model)
    {
        mPlayerPaddleRenderer.setPaddleModel (model);
    }

    /** Sets the model of the anti-player's paddle */
    public void setAntiPaddleModel (PaddleModel model)
    {
        mAntiPaddleRenderer.setPaddleModel (model);
    }

    /** Sets the model of the ball */
    public void setBallModel (BallModel model)
    {
        mBallRenderer.setBallModel (model);
        mShadowRenderer.setBallModel (model);
        // The ball model is kept here for the gray-background check in onDrawFrame.
        mBallmodel = model;
    }
    
    public void onGameFinished()
    {
    }

    
    public void onMatchFinished()
    {
        // The fade starts on the next frame drawn.
        mFadeoutflag = true;
    }
}
