/*
 * Draws a square textured table top with a raised rim and a sloping outer skirt, and keeps integer
 * polycube positions within the table's bounds. After construction, initGl must run with a current
 * GL context to build the shader program, the texture and the vertex and index buffers; render
 * then reuses those handles on every call. Geometry is stored at unit size and scaled in x and y
 * by the table size when uploaded, and render centres it with translations.
 * adjustPolycubesPositionToFit does no GL work and only edits the given position array.
 */
package sk.melvadex.somacube.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Set;

import sk.melvadex.GL.GlUtils;

public class Table {
	
	/**
	 * Edge length in world units; it scales x and y of the geometry, centres the model in render
	 * and sets the fitting bounds.
	 */
	float m_Size;
	String m_TextureFileName;
	
	/**
	 * Scratch matrices rebuilt on every render call instead of being allocated each frame.
	 */
	float[] m_MatrixMv = new float[16];
	float[] m_MatrixMvp = new float[16];
	
	int m_GlslProgram;
	
	int[] m_Vbo = new int[1];
	/**
	 * Slot 0 holds the centre ring strip, slot 1 the outer ring strip.
	 */
	int[] m_Ebos = new int[2];
	int[] m_Textures = new int[1];
	
	int m_UniformLocationMatrixMv;
	int m_UniformLocationMatrixMvp;
	int m_UniformLocationMatrixNormal;
	int m_UniformLocationTexture;
	int m_UniformLocationLight1Pos;
	
	int m_AttributeLocationVertexPosition;
	int m_AttributeLocationNormalPosition;
	int m_AttributeLocationTexCoord0Position;
	
	// position[3] normal[3] uv0[2]
	private static final float VERTICES[] = {
												1.0f, 0.0f, 0.0f,		0.0f, 0.0f, 1.0f,		1.0f, 0.0f,
												1.0f, 1.0f, 0.0f,		0.0f, 0.0f, 1.0f,		0.0f, 1.0f,
												0.0f, 0.0f, 0.0f,		0.0f, 0.0f, 1.0f,		0.0f, 0.0f,
												0.0f, 1.0f, 0.0f,		0.0f, 0.0f, 1.0f,		1.0f, 1.0f,
												1.05f, -0.05f, 0.5f,	0.0f, 0.0f, 1.0f,		1.0f, 0.0f,
												1.05f, 1.05f, 0.5f,		0.0f, 0.0f, 1.0f,		0.0f, 1.0f,
												-0.05f, 1.05f, 0.5f,	0.0f, 0.0f, 1.0f,		1.0f, 1.0f,
												-0.05f, -0.05f, 0.5f,	0.0f, 0.0f, 1.0f,		0.0f, 0.0f,
												1.2f, -0.2f, -0.5f,		0.2f, -0.2f, 1.0f,		1.0f, 0.0f,
												1.2f, 1.2f, -0.5f,		0.2f, 0.2f, 1.0f,		0.0f, 1.0f,
												-0.2f, 1.2f, -0.5f,		-0.2f, 0.2f, 1.0f,		1.0f, 1.0f,
												-0.2f, -0.2f, -0.5f,	-0.2f, -0.2f, 1.0f,		0.0f, 0.0f
	};
	
	/**
	 * The strip alternates a rim vertex with an inner-edge vertex and repeats its first two
	 * indices at the end, so 10 indices give 8 triangles closing the loop; it joins the z=0 square
	 * (0-3) to the rim at z=0.5 (4-7).
	 */
	public static final short INDICES_CENTER_RING[] = {	7, 2, 6, 3, 5, 1, 4, 0, 7, 2 };
	/**
	 * Joins the rim (4-7) to the lower skirt at z=-0.5 (8-11) in the same pattern.
	 */
	public static final short INDICES_OUTER_RING[] = { 11, 7, 10, 6, 9, 5, 8, 4, 11, 7 };
	
	public Table(float size, String textureFileName) {
		m_Size = size;
		m_TextureFileName = textureFileName;
	}
	
	/**
	 * Needs a current GL context and must run before render, which uses the program, texture and
	 * buffers created here.
	 */
	public void initGl(Context context) {
		loadShaders(context);
		loadTextures(context);
		
		createVbo();
	}
	
	private void createVbo() {
		// scale x and y of every vertex by the table size
		float[] vertices = VERTICES;
		// vertices aliases VERTICES, so this scales the static array itself; with size 10, x 1.05
		// becomes 10.5, while z, normals and uv stay unscaled.
		for(int i = 0; i < vertices.length; i += 8) {
			vertices[i] *= m_Size;
			vertices[i + 1] *= m_Size;
		}
		// GL reads from a direct buffer in native byte order, 4 bytes per float; position(0) then
		// rewinds it so the upload starts at the first vertex.
		FloatBuffer fb = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(VERTICES).position(0);
		
		GLES20.glGenBuffers(1, m_Vbo, 0);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, m_Vbo[0]);
		// 12 vertices x 8 floats x 4 bytes = 384 bytes.
		GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, fb.capacity() * 4, fb, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		
		// restore the shared vertex data
		for(int i = 0; i < VERTICES.length; i += 8) {
			// Dividing back returns the static array to unit coordinates for a later call or
			// another Table; this needs m_Size to be nonzero.
			vertices[i] /= m_Size;
			vertices[i + 1] /= m_Size;
		}
		
		GLES20.glGenBuffers(2, m_Ebos, 0);
		// Indices are 2-byte shorts, matching the GL_UNSIGNED_SHORT type used when drawing.
		ShortBuffer sb = ByteBuffer.allocateDirect(INDICES_CENTER_RING.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		sb.put(INDICES_CENTER_RING).position(0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, m_Ebos[0]);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, sb.capacity() * 2, sb, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		
		sb = ByteBuffer.allocateDirect(INDICES_OUTER_RING.length * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		sb.put(INDICES_OUTER_RING).position(0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, m_Ebos[1]);
		GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, sb.capacity() * 2, sb, GLES20.GL_STATIC_DRAW);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

	}


	private void loadShaders(Context context) {
		try {
			// load shader source
			InputStream is = context.getAssets().open("shaders/table.vsh");
			InputStream is2 = context.getAssets().open("shaders/table.fsh");
			// create shader program
			m_GlslProgram = GlUtils.loadGlslProgram(is, is2);
			is.close();
			is2.close();
			
			// These names must match the shader sources; a name the program lacks gives -1, and GL
			// ignores uniform calls on location -1.
			m_UniformLocationMatrixMv = GLES20.glGetUniformLocation(m_GlslProgram, "u_MatrixMV");
			m_UniformLocationMatrixMvp = GLES20.glGetUniformLocation(m_GlslProgram, "u_MatrixMVP");
			m_UniformLocationMatrixNormal = GLES20.glGetUniformLocation(m_GlslProgram, "u_MatrixNormal");
			
			m_AttributeLocationVertexPosition = GLES20.glGetAttribLocation(m_GlslProgram, "a_Position");
			m_AttributeLocationNormalPosition = GLES20.glGetAttribLocation(m_GlslProgram, "a_Normal");
			m_AttributeLocationTexCoord0Position = GLES20.glGetAttribLocation(m_GlslProgram, "a_TexCoord0");

			m_UniformLocationLight1Pos = GLES20.glGetUniformLocation(m_GlslProgram, "u_Light1Pos");
			m_UniformLocationTexture = GLES20.glGetUniformLocation(m_GlslProgram, "u_Texture");
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}	

	private void loadTextures(final Context context) {
		Bitmap bmp = null;
		try {
			// Read in the resource
			InputStream is = context.getAssets().open("textures/" + m_TextureFileName);
			// decode image
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			options.inDensity = DisplayMetrics.DENSITY_XHIGH;
			bmp = BitmapFactory.decodeStream(is, null, options);
			// generate the name.
			GLES20.glGenTextures(1, m_Textures, 0);
			// Bind to the texture in OpenGL
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_Textures[0]);
			// Set filtering
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			// This mipmapped min filter needs the glGenerateMipmap call below, or the texture
			// would be incomplete.
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_NEAREST);
			// wrapping
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
			// Load the bitmap into the bound texture.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bmp, 0);
			// generate mipmaps
			GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
			
			GlUtils.checkGlError("create table texture");
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// texImage2D copies the pixels into GL, so the bitmap can be recycled here whether or
			// not loading succeeded.
			if (bmp != null)
				bmp.recycle();
		}
		
	}

	/**
	 * glUniform4fv reads numberOfLights vec4 values from lightDt, so it must hold 4 floats per
	 * light.
	 */
	public void render(final float[] projectionMatrix, final float[] viewMatrix, final float[] lightDt, final int numberOfLights) {
		
		// bind buffers
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, m_Vbo[0]);
		
		// activate program
		GLES20.glUseProgram(m_GlslProgram);
		// disable blending (for textures with alpha)
		GLES20.glDisable(GLES20.GL_BLEND);
		// enable vertex array
		GLES20.glEnableVertexAttribArray(m_AttributeLocationVertexPosition);
		// enable normal array
		GLES20.glEnableVertexAttribArray(m_AttributeLocationNormalPosition);
		// enable texcord array
		GLES20.glEnableVertexAttribArray(m_AttributeLocationTexCoord0Position);
		// activate texture0
		GLES20.glUniform1i(m_UniformLocationTexture, 0);
		// Unit 0 matches the sampler value set just above.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_Textures[0]);
		
		// pass light positions
		GLES20.glUniform4fv(m_UniformLocationLight1Pos, numberOfLights, lightDt, 0);
		
		// VBO setup -> last argument: buffer offset
		GLES20.glVertexAttribPointer(m_AttributeLocationVertexPosition, 3, GLES20.GL_FLOAT, false, 8 * 4, 0 * 4);
		// Each interleaved vertex takes 32 bytes; the normal starts after 3 floats (12 bytes) and
		// uv after 6 (24 bytes).
		GLES20.glVertexAttribPointer(m_AttributeLocationNormalPosition, 3, GLES20.GL_FLOAT, false, 8 * 4, 3 * 4);
		GLES20.glVertexAttribPointer(m_AttributeLocationTexCoord0Position, 2, GLES20.GL_FLOAT, false, 8 * 4, 6 * 4);
		
		// set-up matrices
		System.arraycopy(viewMatrix, 0, m_MatrixMv, 0, 16);
		// With size 10 the top spans 0..10 in x and y, so shifting by -5 puts its middle at the
		// origin; the second shift moves everything by -0.5 on all axes, putting the top at
		// z=-0.5.
		Matrix.translateM(m_MatrixMv, 0, -0.5f * m_Size, -0.5f * m_Size, 0.0f);
		Matrix.translateM(m_MatrixMv, 0, -0.5f, -0.5f, -0.5f);
		Matrix.multiplyMM(m_MatrixMvp, 0, projectionMatrix, 0, m_MatrixMv, 0);
		GLES20.glUniformMatrix4fv(m_UniformLocationMatrixMv, 1, false, m_MatrixMv, 0);
		GLES20.glUniformMatrix4fv(m_UniformLocationMatrixMvp, 1, false, m_MatrixMvp, 0);
		GLES20.glUniformMatrix4fv(m_UniformLocationMatrixNormal, 1, false, m_MatrixMv, 0);
		
		// draw
		
		GLES20.glDisable(GLES20.GL_CULL_FACE);
		// With culling off both sides of each strip are drawn whatever their winding; these first
		// 4 vertices form the flat centre square.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		
		// Indexed draws read from the currently bound element buffer at offset 0, so each ring's
		// buffer is bound just before its draw.
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, m_Ebos[0]);
		GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, INDICES_CENTER_RING.length, GLES20.GL_UNSIGNED_SHORT, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, m_Ebos[1]);
		GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, INDICES_OUTER_RING.length, GLES20.GL_UNSIGNED_SHORT, 0);
		
		// Clears both buffer bindings so later draw calls start unbound.
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
		GlUtils.checkGlError("render table");
	}

	/**
	 * Fits the cubes with no extra offset.
	 */
	public void adjustPolycubesPositionToFit(int[] position, Set<UnitCube> boundingCubes) {
		adjustPolycubesPositionToFit(position, boundingCubes, new float[] { 0.0f, 0.0f, 0.0f} );	
	}
	
	/**
	 * Moves position by how far the offset cubes reach past the bounds: x and y in [-R, R-1],
	 * where R is half the size rounded, and z in [0, 8]; on each axis at most one side is
	 * corrected, the lower one first.
	 */
	public void adjustPolycubesPositionToFit(int[] position, Set<UnitCube> boundingCubes, final float[] polycubeTranformDt) {
		// Size 7 gives 3.5, which rounds to 4.
		final int OUTER_RING_OFFSET = Math.round(m_Size * 0.5f);
		// Extents start at 0, so they always include the origin; an empty set leaves position
		// unchanged when R is at least 1.
		float[] min = new float[] { 0.0f, 0.0f, 0.0f };
		float[] max = new float[] { 0.0f, 0.0f, 0.0f };
		for(UnitCube c : boundingCubes) {
			// Since min <= 0 <= max, a value below min cannot also be above max, so else-if loses
			// nothing.
			if (c.x + polycubeTranformDt[0] < min[0])
				min[0] = c.x + polycubeTranformDt[0];
			else if (c.x + polycubeTranformDt[0] > max[0])
				max[0] = c.x + polycubeTranformDt[0];
				
			if (c.y + polycubeTranformDt[1] < min[1])
				min[1] = c.y + polycubeTranformDt[1];
			else if (c.y + polycubeTranformDt[1] > max[1])
				max[1] = c.y + polycubeTranformDt[1];
				
			if (c.z + polycubeTranformDt[2] < min[2])
				min[2] = c.z + polycubeTranformDt[2];
			else if (c.z + polycubeTranformDt[2] > max[2])
				max[2] = c.z + polycubeTranformDt[2];
		}
		// With R = 3, min x = -5 gives position[0] -= 2 and max x = 4 gives position[0] += 2; the
		// compound assignment truncates the float result to int.
		if (min[0] < -OUTER_RING_OFFSET)
			position[0] -= (-min[0] - OUTER_RING_OFFSET);
		else if (max[0] > OUTER_RING_OFFSET - 1)
			position[0] += (max[0] - OUTER_RING_OFFSET + 1);

		if (min[1] < -OUTER_RING_OFFSET)
			position[1] -= (-min[1] - OUTER_RING_OFFSET);
		else if (max[1] > OUTER_RING_OFFSET - 1)
			position[1] += (max[1] - OUTER_RING_OFFSET + 1);
		
		// z uses the fixed bounds 0 and 8, whatever the table size.
		if (min[2] < 0.0f)
			position[2] -= -min[2];
		else if (max[2] > 8.0f)
			position[2] += (max[2] - 8.0f);
	}
}
