/*
 * Shared GL helpers: a shader compiler, a bitmap-to-texture uploader that also builds mipmaps, and
 * GLSL source strings. The image vertex stage applies a position matrix and a separate
 * texture-coordinate matrix, and its fragment stage samples one texture. The solid pair fills with
 * one uniform colour, and fs_BlurImage averages seven horizontal samples read from a smaller
 * mipmap level.
 */
package app.dorsano.view.custom_views.open_gl;

import android.graphics.Bitmap;
import android.opengl.GLES30;
import android.opengl.GLUtils;

public class RiGraphicTools {

	/**
	 * Returns the new shader name for the caller to attach to a program; deleting it is left to
	 * the caller.
	 */
	public static int loadShader( int type, String shaderCode ) {

		// create a vertex shader type (GLES30.GL_VERTEX_SHADER)
		// or a fragment shader type (GLES30.GL_FRAGMENT_SHADER)
		int shader = GLES30.glCreateShader( type );

		// add the source code to the shader and compile it
		GLES30.glShaderSource( shader, shaderCode );
		GLES30.glCompileShader( shader );

		return shader;
	}

    /**
     * Uploads bmp into texture[i], which the caller must already have generated, and writes the
     * bitmap's width and height into size[0] and size[1]. A zero name skips the upload
     * and throws.
     */
    public static void loadTexture( final Bitmap bmp, final int[] texture,
                                    int i, int[] size)
    {
        if ( texture[i] != 0 )
        {
            size[0] = bmp.getWidth();
            size[1] = bmp.getHeight();

            // The texture must be bound first, since the parameter and upload calls act on the
            // bound GL_TEXTURE_2D.
            GLES30.glBindTexture( GLES30.GL_TEXTURE_2D, texture[i] );

            // Set filtering: minification samples the mipmaps, which the blur's lod bias selects
            GLES30.glTexParameteri( GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER,
                    GLES30.GL_LINEAR_MIPMAP_LINEAR );
            // Magnification uses nearest sampling, so enlarged texels show as hard-edged blocks.
            GLES30.glTexParameteri( GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER,
                    GLES30.GL_NEAREST );
            // Uploads level 0 with the format and type GLUtils derives from the bitmap.
            GLUtils.texImage2D( GLES30.GL_TEXTURE_2D, 0, bmp, 0);
            // The mipmap minification filter needs these levels, and the blur shaders' lod bias
            // reads the smaller ones.
            GLES30.glGenerateMipmap( GLES30.GL_TEXTURE_2D);
        }

        if ( texture[i] == 0 )
            throw new RuntimeException( "Error loading texture." );
    }

    /**
     * Seven taps spaced 0.002 apart in u, weighted 1, 6, 15, 20, 15, 6 and 1 over 64; the weights
     * sum to 1, so brightness is kept. The y scale is 0, so the blur is horizontal only, and an
     * lod bias of 6 applies where u is at most 1.
     */
    public final static String fs_BlurImage =
            "precision mediump float;"+
            "varying vec2 v_texCoord;"+
            "uniform sampler2D s_texture;"+
            "void main() {"+
                "vec2 u_Scale = vec2(0.002, 0.0);"+
                "vec2 gaussFilter[7];"+
                "gaussFilter[0] = vec2(-3.0,0.015625);"+
                "gaussFilter[1] = vec2(-2.0,0.09375);"+
                "gaussFilter[2] = vec2(-1.0,0.234375);"+
                "gaussFilter[3] = vec2(0.0,0.3125);"+
                "gaussFilter[4] = vec2(1.0,0.234375);"+
                "gaussFilter[5] = vec2(2.0,0.09375);"+
                "gaussFilter[6] = vec2(3.0,0.015625);"+
                "vec4 color = vec4(0.0, 0.0, 0.0, 0.0);"+
                "float lod = (5.0 + 5.0*0.2)*step( v_texCoord.x, 1.0 );"+
                "for( int i = 0; i < 7; i++ )"+
                "{"+
                    "color += texture2D( s_texture, vec2( v_texCoord.x+gaussFilter[i].x*u_Scale.x, v_texCoord.y+gaussFilter[i].x*u_Scale.y ), lod )*gaussFilter[i].y;"+
                "}"+
                "gl_FragColor = vec4(color.xyz, 1.0);"+
            "}";

    /**
     * uModelMCoord transforms each UV as a vec4 with z 0 and w 1, so a texture matrix can rotate
     * and translate it.
     */
    public static final String vs_Image =
            "uniform mat4 uMVPMatrix;"+
            "uniform mat4 uModelMCoord;"+
            "attribute vec4 vPosition;"+
            "attribute vec2 a_texCoord;"+
            "varying vec2 v_texCoord;"+
            "void main() {"+
            "  gl_Position = uMVPMatrix * vPosition;"+
            "  v_texCoord = (uModelMCoord * vec4(a_texCoord, 0, 1)).xy;"+
            "}";

    public static final String fs_Image =
            "precision mediump float;"+
            "varying vec2 v_texCoord;"+
            "uniform sampler2D s_texture;"+
            "void main() { gl_FragColor = texture2D( s_texture, v_texCoord );}";

    /**
     * Solid pair: positions only, with one uniform RGBA colour for every fragment.
     */
    public static final String vs_Solid =
            "uniform mat4 uMVPMatrix;"+
            "attribute vec4 vPosition;"+
            "void main() {" +
            "  gl_Position = uMVPMatrix * vPosition;" +
            "}";

    public static final String fs_Solid =
            "precision mediump float;" +
            "uniform vec4 color;" +
            "void main() {" +
            "  gl_FragColor = color;" +
            "}";

}
