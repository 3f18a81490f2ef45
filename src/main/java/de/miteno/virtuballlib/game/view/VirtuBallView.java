/*
 * Provides the game's OpenGL ES 2.0 surface, which creates a VirtuBallRenderer and forwards the
 * side flag and the paddle and ball models to it. The view also keeps the ball and player paddle
 * models itself so that a finger lift can try to launch the ball, resetting the paddle's
 * acceleration when no launch happens.
 */
package de.miteno.virtuballlib.game.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import de.miteno.virtuballlib.game.model.BallModel;
import de.miteno.virtuballlib.game.model.GamesModel;
import de.miteno.virtuballlib.game.model.PaddleModel;

public class VirtuBallView extends GLSurfaceView
{
    /** The GLRenderer instance */
    private VirtuBallRenderer mVirtuBallRenderer;
    private BallModel mBallModel;
    private PaddleModel mPlayerPaddleModel;

    public VirtuBallView (Context context)
    {
        super (context);
        init ();
    }

    public VirtuBallView (Context context, AttributeSet attributes)
    {
        super (context, attributes);
        init ();
    }

    /**
     * The style argument is ignored and construction goes through the two-argument constructor.
     */
    public VirtuBallView (Context context, AttributeSet attributes, int defStyle)
    {
        this (context, attributes);
    }

    /**
     * The client version must be set before setRenderer, since GLSurfaceView creates the context
     * for the renderer using that version.
     */
    private void init ()
    {
        /* Creating an OpenGL ES 2.0 context */
        setEGLContextClientVersion (2);

        /* Instanciating the renderer class */
        mVirtuBallRenderer = new VirtuBallRenderer (getContext ());
        setRenderer (mVirtuBallRenderer);
        mBallModel = null;
        mPlayerPaddleModel = null;
        GamesModel.instance ().addFinishedListener (mVirtuBallRenderer);
    }

    public boolean onTouchEvent (MotionEvent event)
    {
        // Only a finger lift reacts, and only once a ball model is set. Every event is still
        // consumed by returning true.
        if (mBallModel != null && MotionEvent.ACTION_UP == event.getAction ())
        {
            // The ball's go result is asked for only when the games model allows a trigger. If the
            // trigger is refused or go returns false, the player's paddle acceleration is reset,
            // which requires the player paddle model to be set as well.
            boolean go = false;
            if (GamesModel.instance ().canTrigger())
            {
                go = mBallModel.go ();
            }
            if (!go)
            {
                mPlayerPaddleModel.resetAccel ();
            }
        }
        return true;
    }

    /**
     * This has to be called before the surface is created for the side to take effect.
     */
    public void setLeft(boolean state) 
    {
        mVirtuBallRenderer.setLeft(state);
    }
    
    public void setAntiPaddleModel (PaddleModel model)
    {
        mVirtuBallRenderer.setAntiPaddleModel (model);
    }

    public void setPlayerPaddleModel (PaddleModel model)
    {
        mVirtuBallRenderer.setPlayerPaddleModel (model);
        mPlayerPaddleModel = model;
    }

    public void setBallModel (BallModel model)
    {
        mVirtuBallRenderer.setBallModel (model);
        mBallModel = model;
    }

}
