/*
 * Draws a paddle with OpenGL ES 2.0: a filled frame taken from PaddleFrame, with a grid of 8 line
 * segments over it. On the first draw, initGL calls paddleFactory to build the vertex positions,
 * then builds matching colors and two index lists, compiles the paddle shaders and uploads
 * everything into GL buffers once. Each later draw only rebinds those buffers, copies the
 * PaddleModel matrix under the model's lock, and issues one triangle draw for the frame and one
 * line draw for the grid. setPaddleModel must be called before the first draw, because both initGL
 * and draw read the model.
 */
package de.miteno.virtuballlib.game.view;

import android.content.Context;
import android.opengl.GLES20;
import android.renderscript.Matrix4f;

import de.miteno.virtuballlib.R;
import de.miteno.virtuballlib.game.model.PaddleModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

public class PaddleRenderer extends ItemRenderer {

	public PaddleRenderer(Context context){
		super(context);
		mNeedsInit = true; 
	}

	/**
	 * Buffer names filled by glGenBuffers in initGL: one for positions, one for colors, and two
	 * index buffers, ibo[0] for the frame and ibo[1] for the 16 grid line indices.
	 */
	final int [] vbo = new int[1];
    final int [] cbo = new int[1];
    final int [] ibo = new int[2];
    
	/**
	 * Length of the index list in ibo[0]; it counts the 16 grid indices appended after the frame
	 * indices, which draw subtracts again.
	 */
	private int mIndicesCount;
	
	/**
	 * Builds all GL state for the paddle once. paddleFactory must run first because it sets
	 * m_paddleFrameVertexCount, which both grid index loops rely on.
	 */
	private void initGL() {
		Vector<Float> v = paddleFactory();
	    float[] fvertices = new float[v.size()];
		int i;
		for (i=0; i < v.size(); i++){
			fvertices[i] = v.elementAt(i).floatValue();
		}

		// Grid vertices follow the frame vertices, so their indices start at
		// m_paddleFrameVertexCount; with 20 frame vertices they would be 20..35.
		Vector<Short> m_indices = new Vector<Short>(PaddleFrame.indices());
		for(i=0;i<16;++i) {
			m_indices.add( (short)(m_paddleFrameVertexCount + i) );
		}
		short []indices = new short[m_indices.size()];
		for(i=0; i<indices.length; ++i) {
			indices[i] = m_indices.elementAt(i).shortValue();
		}
		mIndicesCount = indices.length;
	    
	    ShortBuffer IndexBuffer = ByteBuffer.allocateDirect(indices.length * BYTES_PER_SHORT).order(ByteOrder.nativeOrder()).asShortBuffer();
	    IndexBuffer.put(indices);
	    IndexBuffer.position(0);

	    // Separate index list for the grid alone, drawn as GL_LINES: 16 indices make 8 segments, 4
	    // along each axis.
	    short[] indices2 = new short[16];
	    for(short j=0; j < 16; ++j) {
	    	indices2[j] = (short) (m_paddleFrameVertexCount + j);
	    }
	    ShortBuffer IndexBuffer2 = ByteBuffer.allocateDirect(indices2.length * BYTES_PER_SHORT).order(ByteOrder.nativeOrder()).asShortBuffer();
	    IndexBuffer2.put(indices2);
	    IndexBuffer2.position(0);

	        
	    float colcol[] = new float [3];
	    Colormanager.nonwhite(colcol, mPaddleModel.randomSeed());
	    // Four color floats per vertex. The last 48 position floats are the 16 grid vertices, so
	    // (v.size()-48)/3 is the frame vertex count. Those frame vertices get the seeded color
	    // with alpha 1, and the grid vertices get grey 0.6 with alpha 0.6.
	    float fcol[] = new float[v.size()/3*4];
	    for (i=0; i < (v.size()-48)/3; ++i){
	    		fcol[i*4] = colcol[0];
	    		fcol[i*4+1] = colcol[1];
	    		fcol[i*4+2] = colcol[2];
	    		fcol[i*4+3] = 1;
	    }
	    for (i=0;i<16;++i) {
	    	fcol[(v.size()-48)/3*4 + i * 4] = 0.6f;
	    	fcol[(v.size()-48)/3*4 + i * 4 + 1] = 0.6f;
	    	fcol[(v.size()-48)/3*4 + i * 4 + 2] = 0.6f;
	        fcol[(v.size()-48)/3*4 + i * 4 + 3] = 0.6f;
	    }


		

	    ByteBuffer vbb = ByteBuffer.allocateDirect(v.size() * BYTES_PER_FLOAT);
	    vbb.order(ByteOrder.nativeOrder());
	    FloatBuffer VertexBuffer = vbb.asFloatBuffer();
	    VertexBuffer.put(fvertices);
	    VertexBuffer.position(0);
	    
	    ByteBuffer cbb = ByteBuffer.allocateDirect(fcol.length * BYTES_PER_FLOAT);
	    cbb.order(ByteOrder.nativeOrder());
	    FloatBuffer ColorBuffer = cbb.asFloatBuffer();
	    ColorBuffer.put(fcol);
	    ColorBuffer.position(0);
        
	    mProgram = GLES20.glCreateProgram();
        String fsrc = loadShaderSrc(R.raw.fpaddleshader);
	    String vsrc = loadShaderSrc(R.raw.vpaddleshader); 
	    mFragmentShader = VirtuBallRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER,fsrc);
	    mVertexShader = VirtuBallRenderer.loadShader(GLES20.GL_VERTEX_SHADER, vsrc);
	    GLES20.glAttachShader(mProgram, mVertexShader);
	    GLES20.glAttachShader(mProgram, mFragmentShader);
	    GLES20.glLinkProgram(mProgram);
	    mVertexLocation = GLES20.glGetAttribLocation(mProgram,"posAttr");
	    GLES20.glEnableVertexAttribArray(mVertexLocation);
	    mColorLocation = GLES20.glGetAttribLocation(mProgram,"colAttr");
	    GLES20.glEnableVertexAttribArray(mColorLocation);


	    GLES20.glGenBuffers(1, vbo, 0);
	    GLES20.glGenBuffers(1, cbo, 0);
	    GLES20.glGenBuffers(2, ibo, 0);


	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
	    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, VertexBuffer.capacity() * BYTES_PER_FLOAT, VertexBuffer, GLES20.GL_STATIC_DRAW);


	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cbo[0]);
	    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, ColorBuffer.capacity() * BYTES_PER_FLOAT, ColorBuffer, GLES20.GL_STATIC_DRAW);

	    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
	    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, IndexBuffer.capacity() * BYTES_PER_SHORT, IndexBuffer, GLES20.GL_STATIC_DRAW);

	    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[1]);
	    GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, IndexBuffer2.capacity() * BYTES_PER_SHORT, IndexBuffer2, GLES20.GL_STATIC_DRAW);

	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0);
	    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,0);

	    mNeedsInit = false;
		
	}
	
	/**
	 * Number of frame vertices returned by PaddleFrame.frame; it is set as a side effect of
	 * paddleFactory.
	 */
	private int m_paddleFrameVertexCount;
	
	@Override
	public void draw() {
		// GL objects are created lazily on the first draw rather than in the constructor.
		if (mNeedsInit) {
			initGL();
		}
		GLES20.glUseProgram(mProgram);
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
	    mVertexLocation = GLES20.glGetAttribLocation(mProgram,"posAttr");
	    GLES20.glVertexAttribPointer(mVertexLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
	    GLES20.glEnableVertexAttribArray(mVertexLocation);
	    
	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cbo[0]);
	    mColorLocation = GLES20.glGetAttribLocation(mProgram,"colAttr");
	    GLES20.glVertexAttribPointer(mColorLocation,4,GLES20.GL_FLOAT,false,0,0);
	    GLES20.glEnableVertexAttribArray(mColorLocation);
	    
	    setSidePerspective(mProgram);
	    setMatrix(mProgram);
	    Matrix4f objRotMatrix;
	    // Copies the model matrix while holding the model's lock, so the uniform gets one
	    // consistent matrix from any writer that also synchronizes on the model.
	    synchronized (mPaddleModel) {
	    	objRotMatrix = new Matrix4f(mPaddleModel.getMatrix().getArray());
		}
	    int oloc = GLES20.glGetUniformLocation(mProgram, "objRotMatrix");
	    GLES20.glUniformMatrix4fv(oloc, 1, false,  FloatBuffer.wrap(objRotMatrix.getArray()));
	    
	    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
	    // Only the frame indices are drawn as triangles; the 16 grid indices at the end of ibo[0]
	    // are left out here and drawn from ibo[1] below.
	    GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndicesCount - 16, GLES20.GL_UNSIGNED_SHORT, 0);
	    
	    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[1]);
	    GLES20.glLineWidth(2);
	    GLES20.glDrawElements(GLES20.GL_LINES, 16, GLES20.GL_UNSIGNED_SHORT, 0);
	    	    
	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0);
	    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,0);
		
	    
	}
	
	/**
	 * Returns flat x,y,z floats: the frame for the paddle radius, then 4 pairs of grid lines at
	 * z=0. gridStep splits the diameter into 5 and the lines sit at the 4 inner steps, so for
	 * radius 1 they are at -0.6, -0.2, 0.2 and 0.6.
	 */
	Vector<Float> paddleFactory() {
		float pr = PaddleModel.paddleRadius();
		Vector<Float> res = PaddleFrame.frame(pr);
		m_paddleFrameVertexCount = res.size()/3;
		float gridStep = (2*pr) / 5;
        float first = -pr+gridStep;
        for (int i=0;i<4;++i){
        	// Each pass adds one line along y at x = offset and one line along x at y = offset,
        	// both spanning the full diameter.
        	res.add(i*gridStep + first);
        	res.add(-pr);
        	res.add(0f);
        	res.add(i*gridStep + first);
        	res.add(pr);
        	res.add(0f);
        	res.add(-pr);
        	res.add(i*gridStep + first);
        	res.add(0f);
        	res.add(pr);
        	res.add(i*gridStep + first);
        	res.add(0f);
        }

		return res;
	}
	
	private PaddleModel mPaddleModel = null;
	
	/**
	 * Must be called before the first draw, since initGL reads the model's random seed for the
	 * color and draw locks on the model.
	 */
	public void setPaddleModel(PaddleModel paddleModel) {
		mPaddleModel = paddleModel;
	}
	
	private int mProgram;

	
	
}
