/*
 * Draws the goal frame twice, once in front of the scene and once behind it, in a single very dark
 * color. initGL() builds the geometry from PaddleFrame's vertex and index lists, converts it into
 * direct native-order buffers, links the paddle shaders and uploads everything to GPU buffers.
 * draw() performs that setup on its first call, then binds the buffers, sets the shared side and
 * projection uniforms and draws the index range twice, each time with a different z translation.
 */
package de.miteno.virtuballlib.game.view;

import android.content.Context;
import android.opengl.GLES20;
import android.renderscript.Matrix4f;

import de.miteno.virtuballlib.R;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

public class GoalRenderer extends ItemRenderer {

    final int[] vbo = new int[1];
    final int[] cbo = new int[1];
    final int[] ibo = new int[1];

    private int mIndicesCount;

    /**
     * Set as a side effect of paddleFactory; it is not read anywhere in this class.
     */
    private int m_paddleFrameVertexCount;

    private int mProgram;


	public GoalRenderer(Context context) {
		super(context);
        mNeedsInit = true;
	}



	/**
	 * Runs once on the first draw; the buffer names and index count it stores are what draw()
	 * relies on afterwards.
	 */
	private void initGL() {
        final Vector<Float>      v = paddleFactory();

        final float[] fvertices = new float[v.size()];
        for(int i = 0; i < v.size(); i++) {
        	fvertices[i] = v.elementAt(i);
        }
        // Copies the four-tube triangle list from PaddleFrame into a primitive array so it can be
        // put into a ShortBuffer.
        final Vector<Short> m_indices = new Vector<>(PaddleFrame.indices());
        final short[] indices = new short[m_indices.size()];
        for(int i = 0; i < indices.length; i++) {
            indices[i] = m_indices.elementAt(i);
        }

        mIndicesCount = indices.length;

        // GL can only read direct buffers, and the native byte order ensures the GPU reads the
        // 16-bit values correctly.
        final ShortBuffer IndexBuffer = ByteBuffer.
                allocateDirect(indices.length * BYTES_PER_SHORT).
                order(ByteOrder.nativeOrder()).
                asShortBuffer();
        // put() advances the position, so it is reset to 0 below; otherwise glBufferData would
        // read from the end of the data.
        IndexBuffer.
                put(indices);
        ((Buffer) IndexBuffer).
                position(0);

        final float[] color = new float[3];
        // veryDark ignores its seed and sets every RGB component to 0.05, so the 42 has no effect.
        Colormanager.veryDark(color, 42);

        // One RGBA color per vertex: 48 vertices from 144 position floats give 192 color floats.
        final float[] fcol = new float[v.size()/3*4];
        for (int i=0; i < v.size()/3; i++) {
        	fcol[i*4] = color[0];
        	fcol[i*4+1] = color[1];
        	fcol[i*4+2] = color[2];
        	fcol[i*4+3] = 1.0f;
        }

        final ByteBuffer vbb = ByteBuffer.allocateDirect(v.size() * BYTES_PER_FLOAT);
        vbb.order(ByteOrder.nativeOrder());
        final FloatBuffer VertexBuffer = vbb.asFloatBuffer();
        VertexBuffer.put(fvertices);
        ((Buffer) VertexBuffer).position(0);

        final ByteBuffer cbb = ByteBuffer.allocateDirect(fcol.length * BYTES_PER_FLOAT);
        cbb.order(ByteOrder.nativeOrder());
        final FloatBuffer ColorBuffer = cbb.asFloatBuffer();
        ColorBuffer.put(fcol);
        ((Buffer) ColorBuffer).position(0);

        // The program object is created before the shaders are compiled and attached to it below.
        mProgram = GLES20.glCreateProgram();

        final String frag = loadShaderSrc(R.raw.fpaddleshader);
        final String vert = loadShaderSrc(R.raw.vpaddleshader);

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
        // Unlike BallRenderer, only one index buffer is needed because the goal has no line
        // geometry.
        GLES20.glGenBuffers (1, ibo, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, VertexBuffer.capacity() * BYTES_PER_FLOAT, VertexBuffer, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cbo[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, ColorBuffer.capacity() * BYTES_PER_FLOAT, ColorBuffer, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, IndexBuffer.capacity() * BYTES_PER_SHORT, IndexBuffer, GLES20.GL_STATIC_DRAW);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        mNeedsInit = false;

	}




    @Override
    public void draw() {
        // Deferring setup to the first draw means the GL objects are created inside a rendering
        // call.
        if (mNeedsInit) {
            initGL();
        }

        GLES20.glUseProgram(mProgram);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
        mVertexLocation = GLES20.glGetAttribLocation(mProgram, "posAttr");
        GLES20.glVertexAttribPointer(mVertexLocation, 3, GLES20.GL_FLOAT,
                false, 0, 0);
        GLES20.glEnableVertexAttribArray(mVertexLocation);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cbo[0]);
        mColorLocation = GLES20.glGetAttribLocation(mProgram, "colAttr");
        GLES20.glVertexAttribPointer(mColorLocation, 4, GLES20.GL_FLOAT,
                false, 0, 0);
        GLES20.glEnableVertexAttribArray(mColorLocation);

        setSidePerspective (mProgram);
        setMatrix(mProgram);

        // A fresh identity matrix, so the goal ignores any model rotation and is positioned by
        // translation alone.
        Matrix4f objRotMatrix = new Matrix4f();
        objRotMatrix.translate(0.0f, 0.0f, 1.5f);
         int oloc = GLES20.glGetUniformLocation(mProgram, "objRotMatrix");
         GLES20.glUniformMatrix4fv(oloc, 1, false, FloatBuffer.wrap(objRotMatrix.getArray()));

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
        // Draws the first copy at z = +1.5, covering the whole index count except the last 16
        // entries.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndicesCount - 16, GLES20.GL_UNSIGNED_SHORT, 0);

        // Matrix4f.translate composes with the existing matrix, so +1.5 followed by -3.0 places
        // the second copy at z = -1.5.
        objRotMatrix.translate(0.0f, 0.0f, -3.0f);
        oloc = GLES20.glGetUniformLocation(mProgram, "objRotMatrix");
           GLES20.glUniformMatrix4fv(oloc, 1, false, FloatBuffer.wrap(objRotMatrix.getArray()));


        // Reuses the element buffer that is still bound, so the same geometry is drawn again with
        // only the matrix changed.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndicesCount - 16, GLES20.GL_UNSIGNED_SHORT, 0);


        // Unbinding keeps these buffers from leaking into the next renderer's state.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

    }
    
    /**
     * Builds the frame at scale 1.0 and records its vertex count, 144 floats / 3 = 48.
     */
    Vector<Float> paddleFactory() {
    	final Vector<Float> res = PaddleFrame.frame(1.0f);
        m_paddleFrameVertexCount = res.size() / 3;
    	return res;
    }


}
