package de.miteno.virtuballlib.game.model;

import de.miteno.virtuballlib.game.view.Colormanager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Builds the ball mesh for a BallModel: a unit sphere of latitude bands, each band in its own
 * colour from the model's random seed, with the equator drawn over it as a dark ring of lines.
 * BallRenderer scales the unit sphere to the ball radius.
 */
public class BallFactory {

	private static final int STACKS = 12;
	private static final int SLICES = 16;

	private BallModel mBallModel;
	private FloatBuffer mVertexBuffer;
	private FloatBuffer mColorBuffer;
	private ShortBuffer mIndexBuffer;
	private ShortBuffer mLineIndexBuffer;
	private int mIndexCount;
	private int mLineIndexCount;

	public void setBallModel(BallModel ballModel) {
		mBallModel = ballModel;

		// Each band repeats its ring of vertices, so that every band keeps a colour of its own.
		// The equator ring follows at the end, slightly outside the surface.
		final int bandVertices = STACKS * 2 * (SLICES + 1);
		final float[] vertices = new float[(bandVertices + SLICES) * 3];
		final float[] colors = new float[(bandVertices + SLICES) * 4];
		final float[][] bandColors = new float[STACKS][4];
		Colormanager.contrasting(bandColors, STACKS, mBallModel.randomseed());

		int v = 0;
		for (int i = 0; i < STACKS; i++) {
			for (int k = 0; k < 2; k++) {
				final double lat = Math.PI * (i + k) / STACKS - Math.PI / 2;
				for (int j = 0; j <= SLICES; j++) {
					final double lon = 2 * Math.PI * j / SLICES;
					vertices[v * 3] = (float) (Math.cos(lat) * Math.cos(lon));
					vertices[v * 3 + 1] = (float) Math.sin(lat);
					vertices[v * 3 + 2] = (float) (Math.cos(lat) * Math.sin(lon));
					System.arraycopy(bandColors[i], 0, colors, v * 4, 4);
					v++;
				}
			}
		}
		final float[] dark = {0, 0, 0, 1};
		Colormanager.veryDark(dark, 0);
		for (int j = 0; j < SLICES; j++) {
			final double lon = 2 * Math.PI * j / SLICES;
			vertices[v * 3] = (float) (1.01 * Math.cos(lon));
			vertices[v * 3 + 2] = (float) (1.01 * Math.sin(lon));
			System.arraycopy(dark, 0, colors, v * 4, 4);
			v++;
		}

		// Two triangles for each quad between the lower and upper ring of a band.
		final short[] indices = new short[STACKS * SLICES * 6];
		int n = 0;
		for (int i = 0; i < STACKS; i++) {
			final int lower = i * 2 * (SLICES + 1);
			final int upper = lower + SLICES + 1;
			for (int j = 0; j < SLICES; j++) {
				indices[n++] = (short) (lower + j);
				indices[n++] = (short) (upper + j);
				indices[n++] = (short) (lower + j + 1);
				indices[n++] = (short) (lower + j + 1);
				indices[n++] = (short) (upper + j);
				indices[n++] = (short) (upper + j + 1);
			}
		}
		final short[] lineIndices = new short[SLICES * 2];
		for (int j = 0; j < SLICES; j++) {
			lineIndices[j * 2] = (short) (bandVertices + j);
			lineIndices[j * 2 + 1] = (short) (bandVertices + (j + 1) % SLICES);
		}

		mIndexCount = indices.length;
		mLineIndexCount = lineIndices.length;
		mVertexBuffer = floatBuffer(vertices);
		mColorBuffer = floatBuffer(colors);
		mIndexBuffer = shortBuffer(indices);
		mLineIndexBuffer = shortBuffer(lineIndices);
	}

	private static FloatBuffer floatBuffer(float[] values) {
		final FloatBuffer b = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		b.put(values);
		b.position(0);
		return b;
	}

	private static ShortBuffer shortBuffer(short[] values) {
		final ShortBuffer b = ByteBuffer.allocateDirect(values.length * 2)
				.order(ByteOrder.nativeOrder()).asShortBuffer();
		b.put(values);
		b.position(0);
		return b;
	}

	public FloatBuffer vertexBuffer() {
		return mVertexBuffer;
	}

	public FloatBuffer colorBuffer() {
		return mColorBuffer;
	}

	public ShortBuffer indexBuffer() {
		return mIndexBuffer;
	}

	public ShortBuffer lineIndexBuffer() {
		return mLineIndexBuffer;
	}

	public int indexcount() {
		return mIndexCount;
	}

	public int lineIndexCount() {
		return mLineIndexCount;
	}

	/** The unit sphere is scaled to the radius of the configured ball type. */
	public float scale() {
		return mBallModel.ballRadius();
	}
}
