/*
 * Builds the field's geometry once, on the first draw(), and keeps it in three GL buffer objects:
 * 24 corner vertices with a colour each, and one index buffer that holds the six end-wall triangle
 * indices first and then 48 indices for 24 line segments. Every later draw() only binds these
 * buffers to the program's posAttr and colAttr attributes, sets the view matrices and an identity
 * object rotation, and makes two draw calls on the same index buffer: triangles for the wall, then
 * lines from index 6 on. mNeedsInit is what separates the two phases.
 */
package de.miteno.virtuballlib.game.view;

import android.content.Context;
import android.opengl.GLES20;
import android.renderscript.Matrix4f;

import de.miteno.virtuballlib.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws the box the ball flies in: the side walls at x = ±1 and y = ±1 as edge lines with rings
 * at the end walls, the paddle planes and the middle, and the far end wall at z = -3 as a light
 * filled square.
 */
public class FieldRenderer extends ItemRenderer {

    /** z of the rings: end walls at ±3, paddles at ±1.5, the middle at 0. */
    private static final float[] RING_Z = {-3f, -1.5f, 0f, 1.5f, 3f};
    /**
     * The corners run (-1,-1), (1,-1), (1,1), (-1,1), so each entry and the next, with 3 wrapping
     * to 0, form one edge of the square.
     */
    private static final float[] CORNER_X = {-1f, 1f, 1f, -1f};
    private static final float[] CORNER_Y = {-1f, -1f, 1f, 1f};
    private static final int WALL_INDICES = 6;

    /**
     * These are one-element arrays because glGenBuffers writes the new buffer name into an array.
     */
    final int[] vbo = new int[1];
    final int[] cbo = new int[1];
    final int[] ibo = new int[1];

    /**
     * With five rings this is 48: 5 × 8 ring indices plus 8 for the long edges.
     */
    private int mLineIndicesCount;

    private int mProgram;

    public FieldRenderer(Context context) {
        super(context);
        // GL objects need a current GL context, so they are not made here; initGL waits for the
        // first draw().
        mNeedsInit = true;
    }

    private void initGL() {
        // Vertices 0..19 are the ring corners, 20..23 the corners of the far end wall.
        final int ringVertices = RING_Z.length * 4;
        final float[] fvertices = new float[(ringVertices + 4) * 3];
        final float[] fcol = new float[(ringVertices + 4) * 4];
        // Foreground (dark) for the lines, background (light) for the end wall.
        final float[][] colors = new float[2][4];
        Colormanager.foreBack(colors, 0);
        // Vertex i takes corner i % 4 and, below 20, the z RING_Z[i / 4]; for example, vertex 9 is
        // corner 1 of the ring at z = -1.5.
        for (int i = 0; i < ringVertices + 4; i++) {
            final int corner = i % 4;
            fvertices[i * 3] = CORNER_X[corner];
            fvertices[i * 3 + 1] = CORNER_Y[corner];
            fvertices[i * 3 + 2] = i < ringVertices ? RING_Z[i / 4] : RING_Z[0];
            System.arraycopy(colors[i < ringVertices ? 0 : 1], 0, fcol, i * 4, 4);
        }

        // Two triangles for the end wall, then the line pairs: four edges per ring and the four
        // long edges from the far to the near end wall.
        final short[] indices = new short[WALL_INDICES + RING_Z.length * 8 + 8];
        final short w = (short) ringVertices;
        // The two triangles share the diagonal from vertex 20 to vertex 22.
        short[] wall = {w, (short) (w + 1), (short) (w + 2), w, (short) (w + 2), (short) (w + 3)};
        System.arraycopy(wall, 0, indices, 0, WALL_INDICES);
        int n = WALL_INDICES;
        for (int r = 0; r < RING_Z.length; r++) {
            for (int c = 0; c < 4; c++) {
                indices[n++] = (short) (r * 4 + c);
                indices[n++] = (short) (r * 4 + (c + 1) % 4);
            }
        }
        for (int c = 0; c < 4; c++) {
            indices[n++] = (short) c;
            // 16 + c is corner c of the last ring, so each long edge runs from z = -3 to z = 3.
            indices[n++] = (short) (ringVertices - 4 + c);
        }
        // The line draw skips the wall's six indices by offset, so its count must leave them out.
        mLineIndicesCount = indices.length - WALL_INDICES;

        final ShortBuffer IndexBuffer = ByteBuffer.allocateDirect(indices.length * BYTES_PER_SHORT)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        IndexBuffer.put(indices);
        IndexBuffer.position(0);

        final ByteBuffer vbb = ByteBuffer.allocateDirect(fvertices.length * BYTES_PER_FLOAT);
        vbb.order(ByteOrder.nativeOrder());
        final FloatBuffer VertexBuffer = vbb.asFloatBuffer();
        VertexBuffer.put(fvertices);
        VertexBuffer.position(0);

        final ByteBuffer cbb = ByteBuffer.allocateDirect(fcol.length * BYTES_PER_FLOAT);
        cbb.order(ByteOrder.nativeOrder());
        final FloatBuffer ColorBuffer = cbb.asFloatBuffer();
        ColorBuffer.put(fcol);
        ColorBuffer.position(0);

        // The field uses the paddle shaders; draw() looks up posAttr, colAttr and objRotMatrix in
        // this program.
        mProgram = GLES20.glCreateProgram();
        mFragmentShader = VirtuBallRenderer.loadShader(GLES20.GL_FRAGMENT_SHADER, loadShaderSrc(R.raw.fpaddleshader));
        mVertexShader = VirtuBallRenderer.loadShader(GLES20.GL_VERTEX_SHADER, loadShaderSrc(R.raw.vpaddleshader));
        GLES20.glAttachShader(mProgram, mVertexShader);
        GLES20.glAttachShader(mProgram, mFragmentShader);
        GLES20.glLinkProgram(mProgram);

        GLES20.glGenBuffers(1, vbo, 0);
        GLES20.glGenBuffers(1, cbo, 0);
        GLES20.glGenBuffers(1, ibo, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
        // Each size is the element count times the element byte size; glBufferData copies the data
        // into GL, so the local Java buffers are not needed afterwards.
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, VertexBuffer.capacity() * BYTES_PER_FLOAT, VertexBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cbo[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, ColorBuffer.capacity() * BYTES_PER_FLOAT, ColorBuffer, GLES20.GL_STATIC_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, IndexBuffer.capacity() * BYTES_PER_SHORT, IndexBuffer, GLES20.GL_STATIC_DRAW);

        // Unbinding leaves no buffer bound, so later vertex calls by other renderers do not read
        // their offsets from these buffers.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        mNeedsInit = false;
    }

    @Override
    public void draw() {
        if (mNeedsInit) {
            initGL();
        }

        GLES20.glUseProgram(mProgram);

        // While the VBO is bound, the last argument of glVertexAttribPointer is a byte offset into
        // it, here 0; a stride of 0 means tightly packed xyz triples.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vbo[0]);
        mVertexLocation = GLES20.glGetAttribLocation(mProgram, "posAttr");
        GLES20.glVertexAttribPointer(mVertexLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(mVertexLocation);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, cbo[0]);
        mColorLocation = GLES20.glGetAttribLocation(mProgram, "colAttr");
        GLES20.glVertexAttribPointer(mColorLocation, 4, GLES20.GL_FLOAT, false, 0, 0);
        GLES20.glEnableVertexAttribArray(mColorLocation);

        setSidePerspective(mProgram);
        setMatrix(mProgram);

        // A new Matrix4f is the identity, so the field itself is never rotated.
        Matrix4f objRotMatrix = new Matrix4f();
        int oloc = GLES20.glGetUniformLocation(mProgram, "objRotMatrix");
        GLES20.glUniformMatrix4fv(oloc, 1, false, FloatBuffer.wrap(objRotMatrix.getArray()));

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, ibo[0]);
        // The wall uses only the first six indices; the line call starts at byte offset
        // WALL_INDICES * BYTES_PER_SHORT, just past them.
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, WALL_INDICES, GLES20.GL_UNSIGNED_SHORT, 0);
        GLES20.glLineWidth(2);
        GLES20.glDrawElements(GLES20.GL_LINES, mLineIndicesCount, GLES20.GL_UNSIGNED_SHORT, WALL_INDICES * BYTES_PER_SHORT);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }
}
