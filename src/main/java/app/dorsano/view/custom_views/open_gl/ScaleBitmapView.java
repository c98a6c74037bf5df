/*
 * Draws an indexed, textured triangle mesh with a caller-supplied shader program, with optional
 * alpha blending. The prepare methods copy caller arrays into direct, native-order buffers and
 * must run before draw. draw binds them to the "vPosition" and "a_texCoord" attributes, sets the
 * matrix uniforms, points the "s_texture" sampler at unit 0 and draws every index. The nested
 * Texture holds one GL texture name and tracks its size. The size is swapped for bitmaps rotated
 * by -90 or -270 degrees.
 */
package app.dorsano.view.custom_views.open_gl;

import android.graphics.Bitmap;
import android.opengl.GLES30;

import app.dorsano.models.ExifBitmap;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class ScaleBitmapView {
    private FloatBuffer vertexBuffer;
    private FloatBuffer uvBuffer;
    private ShortBuffer drawListBuffer;

    private static final int COORDS_PER_VERTEX = 3;
    /**
     * 12 bytes per vertex: three 4-byte floats, packed with no gaps.
     */
    private final int vertexStride = COORDS_PER_VERTEX * 4;

    private boolean transparency = false;
    private int shaderProgram;

    public ScaleBitmapView(int shaderProgram) {
        this.shaderProgram = shaderProgram;
    }

    public void prepareTextureCoordData(float array[]) {
        // 4 bytes per float; native order matches what GL reads.
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(array.length * 4);
        byteBuf.order(ByteOrder.nativeOrder());

        uvBuffer = byteBuf.asFloatBuffer();
        // put advances the position to the end; the position is reset next because
        // glVertexAttribPointer reads from the current position.
        uvBuffer.put(array);
        ((Buffer) uvBuffer).position(0);
    }

    public void prepareVertices(float[] vertices) {
        ByteBuffer bb = ByteBuffer.allocateDirect(vertices.length * 4);
        bb.order(ByteOrder.nativeOrder());

        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertices);
        ((Buffer) vertexBuffer).position(0);
    }

    public void prepareIndices(short[] indices) {
        // 2 bytes per short index.
        ByteBuffer byteBuf = ByteBuffer.allocateDirect(indices.length * 2);
        byteBuf.order(ByteOrder.nativeOrder());

        // initialize byte buffer for the draw list
        drawListBuffer = byteBuf.asShortBuffer();
        // The capacity equals indices.length, which draw uses as the element count.
        drawListBuffer.put(indices);
        ((Buffer) drawListBuffer).position(0);
    }
    public void enableTransparency(boolean transparency) {
        this.transparency = transparency;
    }
    public void draw(float[] mvpMatrix, float[] modelMatrix, Texture texture) {
        if (transparency) {
            GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
            // This call replaces the factors set just above: RGB is blended over the destination
            // by source alpha, and the written alpha is the source alpha alone (ONE, ZERO).
            GLES30.glBlendFuncSeparate(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA, GLES30.GL_ONE, GLES30.GL_ZERO);
            GLES30.glEnable(GLES30.GL_BLEND);
        }
        GLES30.glUseProgram(shaderProgram);

        GLES30.glActiveTexture(GLES30.GL_TEXTURE0);
        // Unit 0 matches the value given to "s_texture" below.
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture.id());

        int positionHandle = GLES30.glGetAttribLocation(shaderProgram, "vPosition");
        // Enable a handle to the triangle vertices
        GLES30.glEnableVertexAttribArray(positionHandle);
        // Prepare the triangle vertices
        GLES30.glVertexAttribPointer(positionHandle, COORDS_PER_VERTEX, GLES30.GL_FLOAT, false, vertexStride, vertexBuffer);

        int uvLoc = GLES30.glGetAttribLocation(shaderProgram, "a_texCoord");
        GLES30.glEnableVertexAttribArray(uvLoc);
        // A stride of 0 means two packed floats per vertex.
        GLES30.glVertexAttribPointer(uvLoc, 2, GLES30.GL_FLOAT, false, 0, uvBuffer);

        int mVPMatrixHandle = GLES30.glGetUniformLocation(shaderProgram, "uMVPMatrix");
        GLES30.glUniformMatrix4fv(mVPMatrixHandle, 1, false, mvpMatrix, 0);

        int mModelMatrixHandle = GLES30.glGetUniformLocation(shaderProgram, "uModelMCoord");
        GLES30.glUniformMatrix4fv(mModelMatrixHandle, 1, false, modelMatrix, 0);

        int textureLocationHandle = GLES30.glGetUniformLocation(shaderProgram, "s_texture");
        GLES30.glUniform1i(textureLocationHandle, 0);

        // For example, a quad made of two triangles has 6 indices. Unsigned shorts limit vertex
        // indices to 65535.
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, drawListBuffer.capacity(), GLES30.GL_UNSIGNED_SHORT, drawListBuffer);

        GLES30.glDisableVertexAttribArray(positionHandle);
        GLES30.glDisableVertexAttribArray(uvLoc);

        // Blending is turned off whether or not this draw enabled it.
        GLES30.glDisable(GLES30.GL_BLEND);
    }

    /**
     * Wraps a single GL texture name plus its logical width and height. Every constructor
     * generates the name with glGenTextures.
     */
    public static class Texture {

        /**
         * One-element array because glGenTextures writes names into an array.
         */
        private int texture[] = new int[1];
        int width = 0;
        int height = 0;
        /**
         * Allocates a name only, with no storage; width and height stay 0.
         */
        Texture() {
            GLES30.glGenTextures(1, texture, 0);
        }
        Texture(int width, int height) {
            this.width = width;
            this.height = height;
            GLES30.glGenTextures(1, texture, 0);
            recreateTexture(width, height);
        }
        Texture(Bitmap bmp) {
            GLES30.glGenTextures(1, texture, 0);
            recreateTexture(bmp);
        }
        Texture(ExifBitmap exifBitmap) {
            GLES30.glGenTextures(1, texture, 0);
            recreateTexture(exifBitmap);
        }

        void recreateTexture(int width, int height) {
            this.width = width;
            this.height = height;
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, id());
            // Null data allocates uninitialized RGB storage of the given size.
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGB, width, height, 0, GLES30.GL_RGB, GLES30.GL_UNSIGNED_BYTE, null);
            // With level 0 only, the default mipmap minification would leave the texture incomplete.
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR);
            // Unbinds so later texture calls cannot alter this texture.
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, 0);
        }
        void recreateTexture(ExifBitmap exifBitmap) {
            // Width is read from size[0] and height from size[1] after loading.
            int[] size = new int[2];
            RiGraphicTools.loadTexture(exifBitmap.getBitmap(), texture, 0, size);
            // Example: a 4000x3000 load with degree -90 gives width 3000 and height 4000. Positive
            // 90 or 270 keeps the loaded order.
            if (!(exifBitmap.getDegree() == -90 || exifBitmap.getDegree() == -270)) {
                width = size[0];
                height = size[1];
            }
            else {
                width = size[1];
                height = size[0];
            }
        }
        void recreateTexture(Bitmap bmp) {
            int[] size = new int[2];
            RiGraphicTools.loadTexture(bmp, texture, 0, size);
            width = size[0];
            height = size[1];

        }
        int id() {
            return texture[0];
        }
        void destroy() {
            // texture[0] is not cleared, so id() still returns the deleted name.
            GLES30.glDeleteTextures(1, texture, 0);
        }
    }
}
