/*
 * Base class shared by the ball and goal renderers, holding their common GL state and uniform
 * setup. Subclasses set mNeedsInit in their constructors, create their program and buffers on the
 * first draw(), and call setSidePerspective and setMatrix after glUseProgram to fill the
 * "perspectRotMatrix" and "matrix" uniforms. loadShaderSrc reads shader text from raw resources
 * through the Context passed to the constructor.
 */
package de.miteno.virtuballlib.game.view;

import android.content.Context;
import android.opengl.GLES20;
import android.renderscript.Matrix4f;
import android.support.annotation.RawRes;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;

public abstract class ItemRenderer {

    /**
     * Byte sizes used to convert element counts into the byte lengths glBufferData expects.
     */
    protected static final int BYTES_PER_FLOAT = 4;

    protected static final int BYTES_PER_SHORT = 2;

    protected int mVertexShader;

    protected int mFragmentShader;


    protected int mVertexLocation;


    protected int mColorLocation;


    /**
     * Only subclasses set or clear this flag; this class only declares it.
     */
    protected boolean mNeedsInit;



    /**
     * Rotation angle about the y axis; setSidePerspective applies it with opposite signs for the
     * left and right sides.
     */
    private final float nullkomma04rad = 2.2918f;

    public ItemRenderer(Context context) {
        mContext = context;
    }

    public abstract void draw();




    private Context mContext;

    private boolean mLeftside;

    public void setLeftside(boolean leftside) {
        mLeftside = leftside;
    }

    /**
     * Mirrors the view for the two sides: the left side rotates by the negative angle and shifts
     * +0.081 in x, the right side uses the positive angle and -0.081.
     */
    protected void setSidePerspective (int program) {
        final int perspectRotMatrix = GLES20.glGetUniformLocation(program, "perspectRotMatrix");
        Matrix4f m = new Matrix4f();
        m.loadIdentity();
        if (mLeftside) {
            m.rotate(-nullkomma04rad, 0, 1, 0);
            m.translate(0.081f, -0.0f, 0.0f);
        } else {
            m.rotate(nullkomma04rad, 0, 1, 0);
            m.translate(-0.081f, -0.0f, 0.0f);
        }
        GLES20.glUniformMatrix4fv(perspectRotMatrix, 1, false, FloatBuffer.wrap(m.getArray()));
    }

    /**
     * Combines a 29° perspective with aspect 1 and a near/far range of 0.5 to 171 with a view that
     * moves the scene 7 units along -z; multiply() applies the translation first, then the
     * projection.
     */
    public void setMatrix (int program) {
        Matrix4f projection = new Matrix4f();
        projection.loadIdentity();
            final float zNear = 0.5f, zFar = 171.0f;
              final float fov = 29f;
              projection.loadPerspective(fov, 1f, zNear, zFar);
                    Matrix4f matrix = new Matrix4f();
                    matrix.loadIdentity();
                    matrix.translate(0.0f, 0.0f, -7.0f);
                    int matrixUniform = GLES20.glGetUniformLocation(program, "matrix");
                    projection.multiply(matrix);
                    GLES20.glUniformMatrix4fv(matrixUniform, 1, false, FloatBuffer.wrap(projection.getArray()));
    }


    /**
     * Returns the shader source text, or an empty string if the read throws an IOException, in
     * which case the error is also logged.
     */
    protected String loadShaderSrc(@RawRes final int res) {
        String shaderSrc;
        InputStream ips;
        ips = mContext.getResources().openRawResource(res);
        byte[] b = new byte[1024];
        int count;
        // try-with-resources closes the resource stream whether or not the read succeeds.
        try (ips) {
            count = ips.read(b, 0, 1024);
        } catch (IOException e) {
            Log.e("", "Could not load shader");
            return new String();
        }
        shaderSrc = new String(b, 0, count);
        return shaderSrc;
    }

}
