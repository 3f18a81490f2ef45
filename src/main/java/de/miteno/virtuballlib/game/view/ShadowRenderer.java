/*
 * Draws the ball's shadow as a flat, translucent disc, twice per frame: once with the ball model's
 * ground shadow matrix and once with its left shadow matrix. The first draw runs initGL, which
 * builds a 13-vertex fan (a centre point plus 12 ring points at the ball radius in the z = 0
 * plane) with its colours and 36 indices. initGL uploads these into three GPU buffers and links
 * the shader program. Each draw then binds those buffers and issues two indexed draws.
 * setBallModel has to come before the first draw, because draw locks and reads the model on every
 * pass.
 */
package de.miteno.virtuballlib.game.view;

import android.content.Context;
import android.opengl.GLES20;
import android.renderscript.Matrix4f;

import de.miteno.virtuballlib.R;
import de.miteno.virtuballlib.game.model.BallModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

public class ShadowRenderer extends ItemRenderer
{
    /**
     * Buffer names are kept in one-element arrays because glGenBuffers writes the generated names
     * into an int array.
     */
    final int[] vbo = new int[1];
    final int[] cbo = new int[1];
    final int[] ibo = new int[1];
    private int mProgram;
    private BallModel mBallModel;
    /**
     * Indices drawn per pass: 12 fan triangles × 3 = 36.
     */
    private int mIndicesCount;

    public ShadowRenderer (Context context)
    {
        super (context);
        mBallModel = null;
        // GL objects are created lazily in the first draw, which runs on the rendering thread
        // where a GL context is current; the constructor has no such context.
        mNeedsInit = true;
    }

    public void draw ()
    {
        if (mNeedsInit)
        {
            initGL ();
        }
        GLES20.glUseProgram (mProgram);
        GLES20.glBindBuffer (GLES20.GL_ARRAY_BUFFER, vbo[0]);
        mVertexLocation = GLES20.glGetAttribLocation (mProgram, "posAttr");
        // Each position is 3 tightly packed floats (stride 0), starting at offset 0 of the bound
        // vertex buffer.
        GLES20.glVertexAttribPointer (mVertexLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray (mVertexLocation);

        GLES20.glBindBuffer (GLES20.GL_ARRAY_BUFFER, cbo[0]);
        mColorLocation = GLES20.glGetAttribLocation (mProgram, "colAttr");
        // Colours are 4 floats (RGBA) per vertex, read from the colour buffer bound on the line
        // above.
        GLES20.glVertexAttribPointer (mColorLocation, 4, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray (mColorLocation);
        // The element buffer stays bound so that glDrawElements can use offset 0 as a byte offset
        // into it rather than a client pointer.
        GLES20.glBindBuffer (GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);

        setSidePerspective (mProgram);
        setMatrix (mProgram);

        int voffsetLocation = GLES20.glGetUniformLocation (mProgram, "objRotMatrix");
        // Pass 0 uses the ground shadow matrix and pass 1 the left shadow matrix; the geometry is
        // the same and only the objRotMatrix uniform changes between the two draws.
        for (int i = 0; i < 2; i++)
        {
            Matrix4f objRotMatrix;
            if (i == 0)
            {
                // The model's lock is held while its matrix is read, so the read does not
                // interleave with other code that synchronizes on the same model.
                synchronized (mBallModel)
                {
                    objRotMatrix = new Matrix4f (mBallModel.groundShadowMatrix ()
                            .getArray ());
                }
            }
            else
            {
                synchronized (mBallModel)
                {
                    objRotMatrix = new Matrix4f (mBallModel.leftShadowMatrix ()
                            .getArray ());
                }
            }
            // Count is 1, and transpose must be false in OpenGL ES 2.0.
            GLES20.glUniformMatrix4fv (voffsetLocation, 1, false, FloatBuffer
                    .wrap (objRotMatrix.getArray ()));
            GLES20.glDrawElements (GLES20.GL_TRIANGLES, mIndicesCount,
                    GLES20.GL_UNSIGNED_SHORT, 0);
        }
        // Unbinding keeps renderers drawn later from sourcing vertices or indices from this
        // shadow's buffers.
        GLES20.glBindBuffer (GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer (GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    private void initGL ()
    {
        // A default radius is used when no model is set yet.
        float ballRadius = 0.1f;
        if (mBallModel != null)
        {
            ballRadius = mBallModel.ballRadius ();
        }
        /**
         * Build vertex array for model.
         */
        Ring r = new Ring ();
        r.init (12, ballRadius, false);

        Vector<Float> vertices = new Vector<Float> ();
        // Vertex 0 is the disc centre at the origin; every triangle in the fan shares it.
        vertices.add (0.0f);
        vertices.add (0.0f);
        vertices.add (0.0f);
        int i;
        // Ring points become vertices 1 to 12, giving 13 vertices or 39 floats in total.
        for (i = 0; i < 12; i++)
        {
            vertices.add ((float) r.getX (i));
            vertices.add ((float) r.getY (i));
            vertices.add (0.0f);
        }

        float[] fvertices = new float[vertices.size ()];
        for (i = 0; i < vertices.size (); i++)
        {
            fvertices[i] = vertices.elementAt (i);
        }
        // 39 floats / 3 = 13 vertices, × 4 = 52 colour floats, each set to light gray with alpha
        // 0.5.
        float[] fcol = new float[vertices.size () / 3 * 4];
        for (i = 0; i < vertices.size () / 3; i++)
        {
            fcol[i * 4] = 0.9f;
            fcol[i * 4 + 1] = 0.9f;
            fcol[i * 4 + 2] = 0.9f;
            fcol[i * 4 + 3] = 0.5f;
        }
        // This overwrites only the RGB of vertex 0 with 0.75 and keeps its alpha at 0.5, so the
        // centre is darker and the shading interpolates toward the lighter rim.
        for (i = 0; i < 3; i++)
        {
            fcol[i] = 0.75f;
        }

        mIndicesCount = 36;
        short[] indices = new short[mIndicesCount];
        // Triangle i is (0, i+1, (i+1)%12+1). For example, i = 0 gives (0, 1, 2), and i = 11 gives
        // (0, 12, 1), which closes the ring.
        for (i = 0; i < 12; i++)
        {
            indices[i * 3] = 0;
            indices[i * 3 + 1] = (short) (i + 1);
            indices[i * 3 + 2] = (short) ((i + 1) % 12 + 1);
        }
        // GL reads raw memory, so the index data goes into a direct buffer in native byte order.
        ShortBuffer IndexBuffer = ByteBuffer.allocateDirect (indices.length * BYTES_PER_SHORT)
                .order (ByteOrder.nativeOrder ()).asShortBuffer ();
        IndexBuffer.put (indices);
        // The position is rewound after put so that glBufferData reads from the first element.
        IndexBuffer.position (0);

        ByteBuffer vbb = ByteBuffer.allocateDirect (vertices.size () * BYTES_PER_FLOAT);
        vbb.order (ByteOrder.nativeOrder ());// use the device hardware's native
        // byte order
        FloatBuffer VertexBuffer = vbb.asFloatBuffer ();
        VertexBuffer.put (fvertices);
        VertexBuffer.position (0);

        ByteBuffer cbb = ByteBuffer.allocateDirect (fcol.length * BYTES_PER_FLOAT);
        cbb.order (ByteOrder.nativeOrder ());// use the device hardware's native
        // byte order
        FloatBuffer ColorBuffer = cbb.asFloatBuffer ();
        ColorBuffer.put (fcol);
        ColorBuffer.position (0);

        mProgram = GLES20.glCreateProgram ();

        /**
         * Load and compile shaders
         */
        String frag = loadShaderSrc (R.raw.fballshader);
        String vert = loadShaderSrc (R.raw.vballshader);
        // Both shaders are compiled before being attached, and the link step follows the
        // attachments.
        mFragmentShader = VirtuBallRenderer.loadShader (GLES20.GL_FRAGMENT_SHADER, frag);
        mVertexShader = VirtuBallRenderer.loadShader (GLES20.GL_VERTEX_SHADER, vert);

        GLES20.glAttachShader (mProgram, mVertexShader);
        GLES20.glAttachShader (mProgram, mFragmentShader);

        GLES20.glLinkProgram (mProgram);

        mVertexLocation = GLES20.glGetAttribLocation (mProgram, "posAttr");
        GLES20.glEnableVertexAttribArray (mVertexLocation);
        mColorLocation = GLES20.glGetAttribLocation (mProgram, "colAttr");
        GLES20.glEnableVertexAttribArray (mColorLocation);
        GLES20.glGenBuffers (1, vbo, 0);
        GLES20.glGenBuffers (1, cbo, 0);
        GLES20.glGenBuffers (1, ibo, 0);
        GLES20.glBindBuffer (GLES20.GL_ARRAY_BUFFER, vbo[0]);
        // Sizes are in bytes: 39 floats × 4 = 156 bytes of positions, 52 × 4 = 208 bytes of colour
        // and 36 shorts × 2 = 72 bytes of indices.
        GLES20.glBufferData (GLES20.GL_ARRAY_BUFFER, VertexBuffer.capacity () * BYTES_PER_FLOAT,
                VertexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer (GLES20.GL_ARRAY_BUFFER, cbo[0]);
        GLES20.glBufferData (GLES20.GL_ARRAY_BUFFER, ColorBuffer.capacity () * BYTES_PER_FLOAT,
                ColorBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer (GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
        GLES20.glBufferData (GLES20.GL_ELEMENT_ARRAY_BUFFER, IndexBuffer.capacity () * BYTES_PER_SHORT,
                IndexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer (GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer (GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
        // Clearing the flag makes later draws skip the whole setup.
        mNeedsInit = false;
    }

    /**
     * The same model is handed to the ball renderer. initGL reads the radius from it on the first
     * draw, so setting it later does not resize an already built disc.
     */
    public void setBallModel (BallModel model)
    {
        mBallModel = model;
    }
}
