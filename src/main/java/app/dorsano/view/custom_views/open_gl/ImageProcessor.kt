/*
 * Holds a GLSL ES fragment shader that samples a texture and brightens it, plus two helpers that
 * size an image against the screen for a position where 50 is the midpoint. Both helpers return
 * one side of the same scaled image, so they are meant to be used as a pair.
 */
package app.dorsano.view.custom_views.open_gl

/**
 * texture2D's third argument in a fragment shader is a bias, which is 8.0 while v_texCoord.x is at
 * most 1.0 and 0 otherwise, because step(x, 1.0) is 1 exactly then. The sqrt of each channel lifts
 * mid tones, and alpha is forced to 1.
 */
const val fragmentShader = """
        precision mediump float;
        varying vec2 v_texCoord;
        uniform sampler2D s_texture;
        uniform float gaussFilterArray[33];
        uniform int gaussSize;
        uniform vec2 scale;
        
        void main() {
            vec4 color = vec4(0.0, 0.0, 0.0, 0.0);
            float lod = (5.0 + 5.0*0.6)*step( v_texCoord.x, 1.0 );
//            for( int i = -(gaussSize - 1) / 2; i < (gaussSize - 1) / 2; i++ )
//            {
//                float offset = float(i);
//                int index = i + (gaussSize - 1) / 2;
//                float weight = gaussFilterArray[index];
//                color += texture2D( s_texture, vec2( v_texCoord.x+offset*scale.x, v_texCoord.y+offset*scale.y ), lod)*weight;
//            }
//            gl_FragColor = vec4(color.xyz, 1.0);
            vec4 preResultColor = vec4(texture2D(s_texture, v_texCoord, lod).xyz, 1.0);
            gl_FragColor = vec4(sqrt(preResultColor.x), sqrt(preResultColor.y), sqrt(preResultColor.z), 1.0);
//            gl_FragColor = vec4(1.0, 0, 0, 1.0);
        }
    """

class ImageProcessor(
    private val screenWidth: Int, private val screenHeight: Int,
    private val imageWidth: Int, private val imageHeight: Int
) {

    /**
     * Blends linearly between screenHeight at 50 and the image height scaled to screenWidth at 0
     * or 100. For example, with a 1080x1920 screen, a 1000x2000 image and position 25, this gives
     * 960 + 1080 = 2040.
     */
    fun getHeightPercentage(position: Int) =
        (if (position > 50) (100 - position) / 50f * screenHeight
        else position / 50f * screenHeight) +
                (if (position > 50) (position - 50) / 50f * screenWidth * imageHeight / imageWidth
                else (50 - position) / 50f * screenWidth * imageHeight / imageWidth)

    /**
     * Same blend for width, so the image's aspect ratio is kept at every position: 2040 height
     * pairs with 1020 width in the example above.
     */
    fun getWidthPercentage(position: Int) =
        (if (position > 50) (100 - position) / 50f * screenHeight * imageWidth / imageHeight
        else position / 50f * screenHeight * imageWidth / imageHeight) +
                (if (position > 50) (position - 50) / 50f * screenWidth
                else (50 - position) / 50f * screenWidth)


}
