/*
 * Draws one seven-segment digit for a GamesModel result with OpenGL ES 2.0, as 7 line segments in
 * front of a dark rectangle. init sets the position, the size and which result to show, and the
 * first draw builds the geometry, the colors and the index buffers once. On every draw the digit
 * and score for mAskNo are read from GamesModel. Only when either has changed are the per-vertex
 * colors rebuilt by fillcolors and uploaded again: lit segments take a color picked by the score
 * and unlit ones are grey.
 */
package de.miteno.virtuballlib.game.view;

import android.content.Context;
import android.opengl.GLES20;
import android.renderscript.Matrix4f;

import de.miteno.virtuballlib.R;
import de.miteno.virtuballlib.game.model.GamesModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

public class SevenSegmentRenderer extends ItemRenderer {
	
	/**
	 * Half the digit height; the segments span y from -mSegmentLen to mSegmentLen.
	 */
	private float mSegmentLen = 0.190f;
	/**
	 * One bitmask per digit 0..9. Bit 1 selects the first vertex pair written by initGL (segment
	 * a), bit 2 the second, and so on up to bit 64 for g.
	 */
	private byte mSegments[] = {0x7d, 0x28, 0x37, 0x2f, 0x6a, 0x4f, 0x5b, 0x2c, 0x7f, 0x6e};
	/**
	 * RGBA for 18 vertices, 14 segment endpoints plus 4 rectangle corners: 18*4 = 72 floats.
	 */
	private float[] mColors = new float[72];
	
	public SevenSegmentRenderer(Context context){
		super(context);
		mNeedsInit = true; 
	}
	
	private float mXpos, mYpos, mZpos;
	private int mAskNo;
	private float mRatio;
	
	/**
	 * Must run before the first draw, because initGL reads sl and ra. ra scales sl into the
	 * segment width term, so sl 0.19 with ra 0.5 gives 0.095. Without init, mRatio stays 0 and the
	 * digit has zero width.
	 */
	public void init(int askno, float xpos, float ypos, float zpos, float sl, float ra) {
		mAskNo = askno;
		mXpos = xpos;
		mYpos = ypos;
		mZpos = zpos;
		mSegmentLen = sl;
		mRatio = ra;
	}
	
	final int [] vbo = new int[1];
    final int [] cbo = new int[1];
    /**
     * ibo[0] holds the 14 segment endpoint indices and ibo[1] the 6 rectangle triangle indices.
     */
    final int [] ibo = new int[2];	
	
	private int mIndicesCount;

	private int mProgram;

	private void initGL() {
		// Segments a, b and c run along x at y = -len, 0 and len. d and e run along y on the left
		// and right of the lower half, and f and g do the same on the upper half.
		float segmentWidth = mSegmentLen * mRatio;
		Vector<Float> v = new Vector<Float>();
		//a
		v.add(-segmentWidth);
		v.add(-mSegmentLen);
		v.add(segmentWidth);
		v.add(-mSegmentLen);
		//b
		v.add(-segmentWidth);
		v.add(0f);
		v.add(segmentWidth);
		v.add(0f);
		//c
		v.add(-segmentWidth);
		v.add(mSegmentLen);
		v.add(segmentWidth);
		v.add(mSegmentLen);
		//d
		v.add(-segmentWidth);
		v.add(-mSegmentLen);
		v.add(-segmentWidth);
		v.add(0f);
		//e
		v.add(segmentWidth);
		v.add(-mSegmentLen);
		v.add(segmentWidth);
		v.add(0f);
		//f
		v.add(-segmentWidth);
		v.add(0f);
		v.add(-segmentWidth);
		v.add(mSegmentLen);
		//g
		v.add(segmentWidth);
		v.add(0f);
		v.add(segmentWidth);
		v.add(mSegmentLen);
		// The 14 two-dimensional points become 42 floats once z is added, and 12 more floats hold
		// the 4 rectangle corners.
		int segSize = (v.size()/2)*3;
		float fvertices[] = new float[ segSize + 12 ];
		int i;
	    // initialize depth...
	    for (i=0; i < v.size()/2; ++i) {
	    	fvertices[i*3] = v.elementAt(i*2).floatValue();
	    	fvertices[i*3+1] = v.elementAt(i*2+1).floatValue();
	    	fvertices[i*3+2] = -0.01f;
	    }
	   // write "surrounding" rectangle
	    float frame = segmentWidth/2;
	    fvertices[segSize]= - frame - segmentWidth;
	    fvertices[segSize+1]= -mSegmentLen - segmentWidth;
	    fvertices[segSize+2]= 0.01f;
	    fvertices[segSize+3]= frame + segmentWidth;
	    fvertices[segSize+4]= -mSegmentLen - segmentWidth;
	    fvertices[segSize+5]= 0.01f;
	    fvertices[segSize+6]= frame + segmentWidth;
	    fvertices[segSize+7]= mSegmentLen + segmentWidth;
	    fvertices[segSize+8]= 0.01f;
	    fvertices[segSize+9]= - frame - segmentWidth;
	    fvertices[segSize+10]= mSegmentLen + segmentWidth;
	    fvertices[segSize+11]= 0.01f;
	    
	    Vector<Short> m_indices = new Vector<Short>();
		int j = 0;
	    // Endpoints are used in order, so indices 2k and 2k+1 form segment k as GL_LINES; j ends
	    // at 14, the first rectangle corner.
	    for (i=0; i < 14; ++i) {
	    	m_indices.add((short)j++);
	    }
	    Vector<Short> m_indices2 = new Vector<Short>();
	    // Two triangles, (14,15,16) and (14,16,17), cover the rectangle.
	    m_indices2.add((short)j);
	    m_indices2.add((short)(j+1));
	    m_indices2.add((short)(j+2));
	    m_indices2.add((short)j);
	    m_indices2.add((short)(j+2));
	    m_indices2.add((short)(j+3));
		short []indices = new short[m_indices.size()];
		for(i=0; i<m_indices.size(); ++i) {
			indices[i] = m_indices.elementAt(i).shortValue();
		}
		short []indices2 = new short[m_indices2.size()];
		for(i=0; i<m_indices2.size(); ++i) {
			indices2[i] = m_indices2.elementAt(i).shortValue();
		}
		mIndicesCount = m_indices.size();

		ShortBuffer IndexBuffer = ByteBuffer.allocateDirect(indices.length * BYTES_PER_SHORT).order(ByteOrder.nativeOrder()).asShortBuffer();
	    IndexBuffer.put(indices);
	    IndexBuffer.position(0);
	    
	    ShortBuffer IndexBuffer2 = ByteBuffer.allocateDirect(indices2.length * BYTES_PER_SHORT).order(ByteOrder.nativeOrder()).asShortBuffer();
	    IndexBuffer2.put(indices2);
	    IndexBuffer2.position(0);
        
	    // Uses the initial digit 0 and draw score until draw reads the model.
	    fillcolors();

		

	    ByteBuffer vbb = ByteBuffer.allocateDirect(fvertices.length * BYTES_PER_FLOAT);
	    vbb.order(ByteOrder.nativeOrder());
	    FloatBuffer VertexBuffer = vbb.asFloatBuffer();
	    VertexBuffer.put(fvertices);
	    VertexBuffer.position(0);
	    
	    ByteBuffer cbb = ByteBuffer.allocateDirect(mColors.length * BYTES_PER_FLOAT);
	    cbb.order(ByteOrder.nativeOrder());
	    ColorBuffer = cbb.asFloatBuffer();
	    ColorBuffer.put(mColors);
	    ColorBuffer.position(0);
	    
	    mProgram = GLES20.glCreateProgram();
	    
	    String fsrc = loadShaderSrc(R.raw.fballshader);
	    String vsrc = loadShaderSrc(R.raw.vballshader); 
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
	 * Digit and score currently written into mColors; a digit of -1 lights no segment.
	 */
	int mMyDigit = 0;
	private GamesModel.Score mMyScore = GamesModel.Score.draw;
	/**
	 * Rebuilds mColors from mMyDigit and mMyScore. Each bit from 1 to 64 covers one segment's two
	 * vertices, 8 floats: a set bit gives the score color and a clear bit gives grey 0.4 with
	 * alpha 1. Any digit outside 0..9 other than -1 makes the table lookup throw, and a score
	 * other than win, draw or lose leaves lit segments black.
	 */
	private void fillcolors() {
		
		int i = 1;
		float r = 0, g = 0, b = 0;
		short s = 0;
		if (-1 != mMyDigit) {
			s = mSegments[mMyDigit];
		}
		switch (mMyScore) {
	    case win:
	    	r = 0.3f; g = 1.f;  b = 0.3f;
	    	break;
	    case draw:
	    	r = 1.0f; g = 1.f; b = 0.4f;
	    	break;
	    case lose:
	    	r = 1.f; g = 0.4f;  b = 0.4f;
	    	break;
	    default:
	    	break;	
		}
		
		int h = 0;
		while (i<128) { 
			if ((i & s) != 0) {
				mColors[h++] = r;
				mColors[h++] = g;
				mColors[h++] = b;
				mColors[h++] = 1;
				mColors[h++] = r;
				mColors[h++] = g;
				mColors[h++] = b;
				mColors[h++] = 1;
			}
			else {
				for (int j = 0; j < 8; ++j) {
					float x = 0;
					// Every fourth float is alpha, so x=1 there gives 0.4+0.6 = 1.
					if (j%4 == 3) {
						x= 1;
					}
					mColors[h++] = 0.4f + 0.6f * x;
				}
			}
			i *= 2;
		}
		// The 4 rectangle corners always get dark grey and fill the last 16 of the 72 floats.
		for (int j = 0; j < 4; ++j) {
			mColors[h++] = 0.1f;
			mColors[h++] = 0.1f;
			mColors[h++] = 0.1f;
			mColors[h++] = 1;
		}
	}
	
    FloatBuffer ColorBuffer;
    
	@Override
	public void draw() {
		if (mNeedsInit) {
			initGL();
		}
		
		GLES20.glUseProgram(mProgram);
		
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
	    mVertexLocation = GLES20.glGetAttribLocation(mProgram,"posAttr");
	    GLES20.glVertexAttribPointer(mVertexLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
	    GLES20.glEnableVertexAttribArray(mVertexLocation);

	    // Polls the model every frame; the colors are rebuilt and uploaded only when the digit or
	    // score differs from the last values written.
	    int myNew = GamesModel.instance().resultDigit(mAskNo);
	    GamesModel.Score myNewScore = GamesModel.instance().resultScore(mAskNo);
	    if (mMyDigit != myNew || mMyScore != myNewScore) {
	    	mMyDigit = myNew;
	    	mMyScore = myNewScore;
	    	fillcolors();
	    	
		    // The new direct buffer replaces ColorBuffer, which the upload after this block also
		    // reads.
		    ByteBuffer cbb = ByteBuffer.allocateDirect(mColors.length * BYTES_PER_FLOAT);
		    cbb.order(ByteOrder.nativeOrder());
		    ColorBuffer = cbb.asFloatBuffer();
		    ColorBuffer.put(mColors);
		    ColorBuffer.position(0);
		    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cbo[0]);
		    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, ColorBuffer.capacity() * BYTES_PER_FLOAT, ColorBuffer, GLES20.GL_STATIC_DRAW);
	    }
	    
	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cbo[0]);
	    GLES20.glEnableVertexAttribArray(mColorLocation);
	    mColorLocation = GLES20.glGetAttribLocation(mProgram,"colAttr");
	    GLES20.glVertexAttribPointer(mColorLocation,4,GLES20.GL_FLOAT,false,0,0);
	    
	    GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, ColorBuffer.capacity() * BYTES_PER_FLOAT, ColorBuffer, GLES20.GL_STATIC_DRAW);
	    setSidePerspective(mProgram);
	    setMatrix(mProgram);
	    	// The vertices are translated first and then turned 180° about y, so the digit ends up
	    	// at (-xpos, ypos, -zpos), facing the opposite way.
	    	int oloc = GLES20.glGetUniformLocation(mProgram, "objRotMatrix");
	    	Matrix4f objRotMatrix = new Matrix4f();
		    objRotMatrix.loadIdentity();
		    objRotMatrix.rotate(180, 0, 1, 0);
		    objRotMatrix.translate(mXpos, mYpos, mZpos);
		    GLES20.glUniformMatrix4fv(oloc,1, false, FloatBuffer.wrap(objRotMatrix.getArray()));
	    
	    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
	    GLES20.glLineWidth(4);
	    // The 14 indices give the 7 segments, drawn 4 pixels wide before the backdrop triangles.
	    GLES20.glDrawElements(GLES20.GL_LINES, 14, GLES20.GL_UNSIGNED_SHORT, 0);
	    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[1]);
	    GLES20.glDrawElements(GLES20.GL_TRIANGLES, 6, GLES20.GL_UNSIGNED_SHORT, 0);
	      
	    
	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER,0);
	    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER,0);
	}

}
