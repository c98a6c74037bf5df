/*
 * Draws an indexed triangle mesh in a single flat color with a caller-supplied shader program.
 * prepareVertices and prepareIndices copy arrays into direct, native-order buffers and must run
 * before draw. draw binds positions to "vPosition", sets "uMVPMatrix" and the "color" uniform, and
 * draws every index as triangles.
 */
package app.dorsano.view.custom_views.open_gl;

import android.opengl.GLES30;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class ScaleSolidView {

    private FloatBuffer vertexBuffer;
    private ShortBuffer drawListBuffer;


    private static final int COORDS_PER_VERTEX = 3;

    /**
     * 12 bytes per vertex: three 4-byte floats.
     */
    private final int vertexStride = COORDS_PER_VERTEX * 4;

    private int shaderProgram;
    /**
     * Sent with glUniform4fv, so four floats are read. The array is kept by reference, so later
     * edits by the caller show up on the next draw.
     */
    float[] color;

    public ScaleSolidView(float[] color, int shaderProgram) {

        this.shaderProgram = shaderProgram;
        this.color = color;
    }



    public void prepareVertices(float[] vertices) {
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);
    }

    public void prepareIndices(short[] indices) {
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(indices.length * 2);
        byteBuf.order(ByteOrder.nativeOrder());
        drawListBuffer = byteBuf.asShortBuffer();
        drawListBuffer.put(indices);
        ((Buffer) drawListBuffer).position(0);

    }


    public void draw(float[] mvpMatrix) {
        GLES30.glUseProgram(shaderProgram);
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        int positionHandle = GLES30.glGetAttribLocation(shaderProgram, "vPosition");

        GLES30.glEnableVertexAttribArray(positionHandle);
        GLES30.glVertexAttribPointer(positionHandle, COORDS_PER_VERTEX, GLES30.GL_FLOAT, false, vertexStride, vertexBuffer);

        int mVPMatrixHandle = GLES30.glGetUniformLocation(shaderProgram, "uMVPMatrix");
        GLES30.glUniformMatrix4fv(mVPMatrixHandle, 1, false, mvpMatrix, 0);

        int mColorHandle = GLES30.glGetUniformLocation(shaderProgram, "color");
        GLES30.glUniform4fv(mColorHandle, 1, color, 0);

        // The element count is the number of indices given to prepareIndices, e.g. 6 for two
        // triangles.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, drawListBuffer.capacity(), GLES30.GL_UNSIGNED_SHORT, drawListBuffer);
        GLES30.glDisableVertexAttribArray(positionHandle);
    }
}
