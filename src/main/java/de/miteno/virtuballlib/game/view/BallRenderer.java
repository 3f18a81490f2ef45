/*
 * Draws a ball model with OpenGL ES 2.0, taking its geometry, colors, scale and rotation from a
 * BallModel. The first draw() runs initGL(), which links the ball shaders, uploads the model's
 * vertex, color and index buffers to GPU buffer objects, and then notifies the model through
 * sendReady(). Every draw() after that binds those buffers, sets the shared side and projection
 * uniforms from ItemRenderer plus the model's scaled matrix, and draws filled triangles followed
 * by line segments.
 */
package de.miteno.virtuballlib.game.view;

import android.content.Context;
import android.opengl.GLES20;
import android.renderscript.Matrix4f;

import de.miteno.virtuballlib.R;
import de.miteno.virtuballlib.game.model.BallModel;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

public class BallRenderer extends ItemRenderer {

    private final int[] vbo = new int[1];
    private final int[] cbo = new int[1];
    /**
     * Slot 0 holds the triangle index buffer and slot 1 the line index buffer; initGL fills slot 1
     * only when the model reports line indices.
     */
    private final int[] ibo = new int[2];

    private int mIndicesCount;

    private int mProgram;

    private BallModel mBallModel;

    private Random mRandom;

    private int mLineIndicesCount;


    /**
     * Replaced by the model's own scale in initGL, so the value 1 only applies before the first
     * draw.
     */
    private float mScale =1;

    /**
     * Must be called before the first draw(), because initGL and draw both read mBallModel without
     * a null check.
     */
    public void setBallModel(final BallModel bm) {
        mBallModel = bm;
    }

    public BallRenderer(Context context) {
        super(context);
        // Defers all GL object creation to the first draw() call.
        mNeedsInit = true;
    }

    /**
     * Creates the program and buffer objects once and copies the model's data into GPU memory;
     * after it returns, draw() needs only the handles and counts stored here.
     */
    private void initGL() {


        mScale = mBallModel.scale();
        mIndicesCount = mBallModel.indexcount();
        final ShortBuffer IndexBuffer = mBallModel.indexBuffer();

        mLineIndicesCount = mBallModel.lineIndexCount();
        final ShortBuffer lineIdxBuffer = mBallModel.lineIndexBuffer();

        final FloatBuffer VertexBuffer = mBallModel.vertexBuffer();
        final FloatBuffer ColorBuffer = mBallModel.colorBuffer();

        mProgram = GLES20.glCreateProgram();

        final String frag = loadShaderSrc(R.raw.fballshader);
        final String vert = loadShaderSrc(R.raw.vballshader);

        mFragmentShader = VirtuBallRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, frag);
        mVertexShader = VirtuBallRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vert);

        GLES20.glAttachShader(mProgram, mVertexShader);
        GLES20.glAttachShader(mProgram, mFragmentShader);
        GLES20.glLinkProgram(mProgram);

        mVertexLocation = GLES20.glGetAttribLocation(mProgram, "posAttr");
        GLES20.glEnableVertexAttribArray(mVertexLocation);
        mColorLocation = GLES20.glGetAttribLocation(mProgram, "colAttr");
        GLES20.glEnableVertexAttribArray(mColorLocation);

        GLES20.glGenBuffers(1, vbo, 0);
        GLES20.glGenBuffers(1, cbo, 0);
        int lineIndexexist = mLineIndicesCount > 0 ? 1 : 0;
        // Generates two index buffer names when there are line indices and one otherwise, e.g.
        // lineIndexCount 0 gives glGenBuffers(1, ibo, 0).
        GLES20.glGenBuffers (1 + lineIndexexist, ibo, 0);


        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
        // The size in bytes is the float count times 4, e.g. 300 floats upload 1200 bytes.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, VertexBuffer.capacity() * BYTES_PER_FLOAT, VertexBuffer, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cbo[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, ColorBuffer.capacity() * BYTES_PER_FLOAT, ColorBuffer, GLES20.GL_STATIC_DRAW);

        if (mLineIndicesCount > 0) {
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[1]);
            // Line width is global GL state rather than part of the buffer, so it applies to every
            // later GL_LINES draw in this context.
            GLES20.glLineWidth(4.0f);
            GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, lineIdxBuffer.capacity() * BYTES_PER_SHORT, lineIdxBuffer, GLES20.GL_STATIC_DRAW);
        }

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, IndexBuffer.capacity() * BYTES_PER_SHORT, IndexBuffer, GLES20.GL_STATIC_DRAW);

        // Unbinding leaves no buffers bound for the next renderer's setup.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        mNeedsInit = false;
    }

    @Override
    public void draw() {
        if (mNeedsInit) {
            initGL();
            // Runs only on the draw that performed the upload, so the model is notified exactly
            // once after its data has reached the GPU.
            mBallModel.sendReady();
        }
        GLES20.glUseProgram(mProgram);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
        mVertexLocation = GLES20.glGetAttribLocation(mProgram, "posAttr");
        // Stride 0 means the data is tightly packed: 3 floats per position here and 4 floats
        // (RGBA) per color below.
        GLES20.glVertexAttribPointer(mVertexLocation, 3, GLES20.GL_FLOAT,
                false, 0, 0);
        GLES20.glEnableVertexAttribArray(mVertexLocation);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cbo[0]);
        mColorLocation = GLES20.glGetAttribLocation(mProgram, "colAttr");
        GLES20.glVertexAttribPointer(mColorLocation, 4, GLES20.GL_FLOAT,
                false, 0, 0);
        GLES20.glEnableVertexAttribArray(mColorLocation);



        // Uniforms apply to the program currently in use, so these calls have to follow
        // glUseProgram.
        setSidePerspective(mProgram);
        setMatrix(mProgram);

        Matrix4f objRotMatrix = new Matrix4f(mBallModel.matrix().getArray());
        // Uniform scaling of the model's rotation matrix, e.g. a scale of 0.5 draws the ball at
        // half size.
        objRotMatrix.scale(mScale, mScale, mScale);
        int oloc = GLES20.glGetUniformLocation(mProgram, "objRotMatrix");
        GLES20.glUniformMatrix4fv(oloc, 1, false, FloatBuffer.wrap(objRotMatrix.getArray()));

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
        // Each index is an unsigned 16-bit value, so the model can address at most 65536 vertices.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndicesCount, GLES20.GL_UNSIGNED_SHORT, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[1]);
        // Draws the line indices from slot 1 with the line width set in initGL.
        GLES20.glDrawElements(GLES20.GL_LINES, mLineIndicesCount, GLES20.GL_UNSIGNED_SHORT, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

    }
}
