/*
 * Renders a side-by-side comparison of two photos on a GLSurfaceView, split by a vertical divider
 * at the position given to onSeek. The constructor normalizes both bitmaps against the surface
 * ratio. onSurfaceCreated compiles the shader programs and builds the textures and quad drawers,
 * and onSurfaceChanged sets a pixel-unit orthographic projection. onDrawFrame then places each
 * quad from the stored divider position. Every element drawn is the same unit quad, sized and
 * moved by a model matrix, with a second matrix transforming its texture coordinates. Nothing is
 * drawn unless both bitmaps reached the constructor, and after onDestroy clears them.
 */
package app.dorsano.view.custom_views.open_gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.opengl.GLES30;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;

import androidx.core.content.res.ResourcesCompat;

import app.dorsano.R;
import app.dorsano.models.ExifBitmap;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLRenderer implements GLSurfaceView.Renderer {

    /**
     * Projection and view are rebuilt in onSurfaceChanged, and their product mtrxProjectionAndView
     * is premultiplied into each model matrix in onDrawFrame.
     */
    private final float[] mtrxProjection = new float[16];
    private final float[] mtrxView = new float[16];
    private final float[] mtrxProjectionAndView = new float[16];
    /**
     * Each element pairs a model matrix (position and size in pixels) with a texture matrix that
     * transforms its UVs; all of them are overwritten every frame.
     */
    private float[] modelTextureCard1 = new float[16];
    private float[] modelCard1 = new float[16];
    private float[] modelTextureCard2 = new float[16];
    private float[] modelCard2 = new float[16];
    private float[] modelTextureBlurCard1 = new float[16];
    private float[] modelBlurCard1 = new float[16];
    private float[] modelTextureBlurCard2 = new float[16];
    private float[] modelBlurCard2 = new float[16];
    private float[] modelLineBetweenCards = new float[16];
    private float[] modelTextureHandler = new float[16];
    private float[] modelHandler = new float[16];
    /**
     * RGBA divider colour with each channel in 0..1, filled in by the constructor.
     */
    private float[] lineColor = new float[4];
    int mScreenWidth, mScreenHeight;
    float handlerWidth, handlerHeight;
    private ScaleBitmapView cardBackground;
    private ScaleBitmapView handler;
    private ScaleSolidView lineBetweenCards;
    private ScaleBitmapView cardBlur;
    private ScaleBitmapView card;
    int imageBlurShaderProgram;
    int imageShaderProgram;
    int solidColorShaderProgram;
    private ExifBitmap firstExifBitmap;
    private ExifBitmap secondExifBitmap;
    Context mContext;
    /**
     * Divider position in view pixels, with y measured from the top, as passed to onSeek;
     * onDrawFrame flips y into the bottom-up GL space.
     */
    float positionX, positionY;
    private Bitmap handleBitmap;
    /**
     * Created lazily on the first frame and cleared by onDestroy, so they match the surface size
     * and texture sizes current at that moment.
     */
    private ImageProcessor processor1;
    private ImageProcessor processor2;
    ScaleBitmapView.Texture firstTexture, handlerTexture, secondTexture;
    private float lineWidth;
    /**
     * Side limits for normalizeIfNeeded. Below Android O, bitmaps over 2000 on a side are halved
     * repeatedly; from O on, the 5000 limit only decides whether to scale at all.
     */
    private static int PRE_O_MAX_SIZE = 2000;
    private static int NEW_DEVICES_PRE_O_MAX_SIZE = 5000;

    public GLRenderer(Context context, int surfaceWidth, int surfaceHeight, ExifBitmap firstBitmap, ExifBitmap secondBitmap) {
        // If either bitmap is null every field stays unset, and onDrawFrame then skips drawing
        // because its null check fails.
        if (firstBitmap != null && secondBitmap != null) {
            // The surface size must be stored before normalizeIfNeeded runs, because it crops
            // against the surface ratio.
            mScreenWidth = surfaceWidth;
            mScreenHeight = surfaceHeight;
            this.firstExifBitmap = normalizeIfNeeded(firstBitmap);
            this.secondExifBitmap = normalizeIfNeeded(secondBitmap);
            Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), R.drawable.pointer, null);
            handleBitmap = drawableToBitmap(drawable);
            mContext = context;
            lineWidth = mContext.getResources().getDimension(R.dimen.divider_width);
            handlerWidth = mContext.getResources().getDimension(R.dimen.pointer_width);
            handlerHeight = mContext.getResources().getDimension(R.dimen.pointer_height);
            int color = mContext.getColor(R.color.secondary);
            // Colour channels arrive as 0..255 integers; dividing by 255 maps them into the 0..1
            // range GL uses, e.g. 128 becomes about 0.502.
            lineColor[0] = (float) Color.red(color) / 255f;
            lineColor[1] = (float) Color.green(color) / 255f;
            lineColor[2] = (float) Color.blue(color) / 255f;
            lineColor[3] = (float) Color.alpha(color) / 255f;
        }
    }

    /**
     * Unit square in the z = 0 plane from (0,0) to (1,1); model matrices scale it to pixel sizes,
     * so a quad's translation is its bottom-left corner.
     */
    private static final float vertices[] = {
            0.0f, 1.0f, 0.0f,   // Top left
            0.0f, 0.0f, 0.0f,  // Bottom left
            1.0f, 0.0f, 0.0f,   // Bottom right
            1.0f, 1.0f, 0.0f};  // Top right

    /**
     * V is flipped against the vertices: the top-left vertex samples v = 0, the first bitmap row,
     * so images appear upright in bottom-up GL space.
     */
    private static final float uvs[] = {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
            1.0f, 0.0f};

    /**
     * Two counter-clockwise triangles, 0-1-2 and 0-2-3, cover the square.
     */
    private static final short indices[] = {0, 1, 2, 0, 2, 3};

    private Bitmap drawableToBitmap(Drawable drawable) {
        // Rasterizes the drawable at its intrinsic size into an ARGB_8888 bitmap, keeping alpha,
        // so it can be uploaded as the handle texture.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    // Downscales oversized bitmaps and crops them vertically when they are taller than the surface ratio
    private ExifBitmap normalizeIfNeeded(ExifBitmap sourceBitmap) {
        Bitmap rescaledBitmap;
        int margin;
        // Downscaling uses powers of two: times doubles until both sides divided by it fit. E.g.
        // 4500x3000 below O tries 2 (2250 still too wide), then 4, giving 1125x750.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            if (sourceBitmap.getBitmap().getWidth() > PRE_O_MAX_SIZE || sourceBitmap.getBitmap().getHeight() > PRE_O_MAX_SIZE) {
                int times = 2;
                while (sourceBitmap.getBitmap().getWidth() / times > PRE_O_MAX_SIZE
                        || sourceBitmap.getBitmap().getHeight() / times > PRE_O_MAX_SIZE) {
                    times *= 2;
                }

                rescaledBitmap = Bitmap.createScaledBitmap(sourceBitmap.getBitmap(),
                        sourceBitmap.getBitmap().getWidth() / times,
                        sourceBitmap.getBitmap().getHeight() / times,
                        false);
            } else
                rescaledBitmap = sourceBitmap.getBitmap();
        } else {
            // From O on, only bitmaps over 5000 on a side are scaled, and the loop then halves
            // them until both sides are at most 2000; e.g. 6000x4000 becomes 1500x1000 with times
            // 4.
            if (sourceBitmap.getBitmap().getWidth() > NEW_DEVICES_PRE_O_MAX_SIZE || sourceBitmap.getBitmap().getHeight() > NEW_DEVICES_PRE_O_MAX_SIZE) {
                int times = 2;
                while (sourceBitmap.getBitmap().getWidth() / times > PRE_O_MAX_SIZE
                        || sourceBitmap.getBitmap().getHeight() / times > PRE_O_MAX_SIZE) {
                    times *= 2;
                }

                rescaledBitmap = Bitmap.createScaledBitmap(sourceBitmap.getBitmap(),
                        sourceBitmap.getBitmap().getWidth() / times,
                        sourceBitmap.getBitmap().getHeight() / times,
                        false);
            } else
                rescaledBitmap = sourceBitmap.getBitmap();
        }
        // A bitmap with a smaller width-to-height ratio than the surface is cropped to the surface
        // ratio, keeping its full width and cutting the extra height equally from top and bottom;
        // wider bitmaps are kept whole.
        float bitmapRatio = (float) rescaledBitmap.getWidth() / (float) rescaledBitmap.getHeight();
        float surfaceRatio = (float) mScreenWidth / (float) mScreenHeight;
        if (bitmapRatio < surfaceRatio) {
            // diff is the height that matches the surface ratio; e.g. 1000x2000 on a 1080x1920
            // surface (ratio 0.5625) gives diff 1777, margin 223 and a crop starting at row 111.
            int diff = (int) (rescaledBitmap.getWidth() / surfaceRatio);
            margin = rescaledBitmap.getHeight() - diff;
            return new ExifBitmap(Bitmap.createBitmap(rescaledBitmap, 0, margin / 2, rescaledBitmap.getWidth(), diff),
                    sourceBitmap.getOrientation());
        } else
            return new ExifBitmap(rescaledBitmap,
                    sourceBitmap.getOrientation());
    }

    @Override
    public void onDrawFrame(GL10 gl10) {
        // The bitmaps are non-null only between a constructor given both of them and onDestroy.
        if (firstExifBitmap != null && secondExifBitmap != null) {
            float targetWidth, targetWidth2, targetHeight1, targetHeight2;
            // Clearing to opaque white gives the background wherever no quad lands.
            GLES30.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
            GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
            // Ratios are height over width of the uploaded textures, and they count as equal
            // within 1e-6 to absorb float rounding.
            final double firstRatio = firstTexture.height * 1.0 / firstTexture.width;
            final double secondRatio = secondTexture.height * 1.0 / secondTexture.width;
            boolean equalRatio = Math.abs(firstRatio - secondRatio) < (1e-6);
            // Processors need the texture sizes, so they can only be built here, after
            // onSurfaceCreated.
            createProcessors();
            // With equal ratios both cards fill the screen width and share one height; e.g.
            // 1000x750 textures on a 1080-wide screen give 1080x810.
            if (equalRatio) {
                targetWidth = 1.0f * mScreenWidth;
                targetWidth2 = targetWidth;
                targetHeight1 = targetHeight2 = 1.0f * mScreenWidth * (float) firstRatio;
            } else {
                // Otherwise cropRatio is the divider position as a whole percent of the width,
                // e.g. 810 of 1080 gives 75. The processor of the image covering more of the
                // screen supplies the shared height, and each card's width keeps its own aspect
                // ratio.
                int cropRatio = (int) (positionX * 100f / mScreenWidth);
                if (positionX > mScreenWidth / 2) {
                    targetHeight1 = targetHeight2 = processor1.getHeightPercentage(cropRatio);
                } else
                    targetHeight1 = targetHeight2 = processor2.getHeightPercentage(cropRatio);
                targetWidth = 1.0f * firstTexture.width * (targetHeight1 / firstTexture.height);
                targetWidth2 = 1.0f * secondTexture.width * (targetHeight2 / secondTexture.height);
            }

            // The texture matrix rotates UVs by the EXIF degree around the z axis; the zero
            // translation leaves them otherwise unchanged.
            Matrix.setIdentityM(modelTextureCard1, 0);
            if (firstExifBitmap != null && firstExifBitmap.getDegree() != 0)
                Matrix.rotateM(modelTextureCard1, 0, firstExifBitmap.getDegree(), 0, 0, 1);
            Matrix.translateM(modelTextureCard1, 0, 0, 0, 0);

            // Card 1 starts at x = 0 and is centred vertically; premultiplying with
            // projection-view lets one matrix carry the unit quad to clip space.
            Matrix.setIdentityM(modelCard1, 0);
            Matrix.translateM(modelCard1, 0, 0, (mScreenHeight - targetHeight1) / 2f, 0);
            Matrix.scaleM(modelCard1, 0, targetWidth, targetHeight1, 0);
            Matrix.multiplyMM(modelCard1, 0, mtrxProjectionAndView, 0, modelCard1, 0);

            Matrix.setIdentityM(modelTextureCard2, 0);
            if (secondExifBitmap != null && secondExifBitmap.getDegree() != 0)
                Matrix.rotateM(modelTextureCard2, 0, secondExifBitmap.getDegree(), 0, 0, 1);
            // The UV shift makes card 2 start at the image column under the divider. With
            // targetWidth2 equal to the screen width the shift is positionX / width, e.g. 540 /
            // 1080 = 0.5, so the quad placed at x = 540 shows u from 0.5. Its part beyond the
            // right screen edge falls outside the viewport.
            Matrix.translateM(modelTextureCard2, 0, positionX / targetWidth2 - (mScreenWidth - targetWidth2) / targetWidth2, 0, 0);

            Matrix.setIdentityM(modelCard2, 0);
            // Card 2's left edge sits on the divider, and it is drawn after card 1, so it covers
            // card 1 to the right of the divider.
            Matrix.translateM(modelCard2, 0, positionX, (mScreenHeight - targetHeight2) / 2f, 0);
            Matrix.scaleM(modelCard2, 0, targetWidth2, targetHeight2, 0);
            Matrix.multiplyMM(modelCard2, 0, mtrxProjectionAndView, 0, modelCard2, 0);

            float startHandlePositionY = Math.min((mScreenHeight - targetHeight2) / 2f, mScreenHeight - positionY);

            Matrix.setIdentityM(modelLineBetweenCards, 0);
            // The line is lineWidth wide, spans the full height and ends exactly at the divider,
            // so it lies just to its left.
            Matrix.translateM(modelLineBetweenCards, 0, positionX - lineWidth, 0, 0);
            Matrix.scaleM(modelLineBetweenCards, 0, lineWidth, mScreenHeight, 0);
            Matrix.multiplyMM(modelLineBetweenCards, 0, mtrxProjectionAndView, 0, modelLineBetweenCards, 0);

            Matrix.setIdentityM(modelTextureHandler, 0);
            Matrix.translateM(modelTextureHandler, 0, 0, 0, 0);

            Matrix.setIdentityM(modelHandler, 0);
            // GL y grows upward, so the touch y is flipped as mScreenHeight - positionY. The
            // handle is centred on the divider horizontally, and its top edge sits at the touch
            // point.
            Matrix.translateM(modelHandler, 0, positionX - handlerWidth / 2f, mScreenHeight - positionY - handlerHeight, 0);
            Matrix.scaleM(modelHandler, 0, handlerWidth, handlerHeight, 0);
            Matrix.multiplyMM(modelHandler, 0, mtrxProjectionAndView, 0, modelHandler, 0);

            // Blurred backgrounds cover the whole screen. The texture is first fitted to the
            // screen height, and if that leaves it narrower than the screen it is fitted to the
            // width instead; e.g. 1000x2000 on 1080x1920 gives 960 wide, so 1080x2160 is used.
            float blurHeight = mScreenHeight, blurWidth = (firstTexture.width * 1.0f * mScreenHeight / firstTexture.height);
            if (blurWidth < mScreenWidth) {
                blurWidth = mScreenWidth;
                blurHeight = (firstTexture.height * 1.0f * mScreenWidth / firstTexture.width);
            }

            Matrix.setIdentityM(modelTextureBlurCard1, 0);
            Matrix.translateM(modelTextureBlurCard1, 0, 0, 0, 0);
            // When half the blur width is less than the screen width, the translation xBand -
            // blurWidth/2 equals screenWidth - blurWidth, so the first blur's right edge meets the
            // screen's right edge.
            float xBand = 0;
            if (blurWidth / 2f < mScreenWidth)
                xBand = mScreenWidth - blurWidth / 2f;
            Matrix.setIdentityM(modelBlurCard1, 0);
            Matrix.translateM(modelBlurCard1, 0, xBand - blurWidth / 2f, 0, 0);
            Matrix.scaleM(modelBlurCard1, 0, blurWidth, blurHeight, 0);
            Matrix.multiplyMM(modelBlurCard1, 0, mtrxProjectionAndView, 0, modelBlurCard1, 0);

            blurHeight = mScreenHeight;
            blurWidth = (secondTexture.width * 1.0f * mScreenHeight / secondTexture.height);
            if (blurWidth < mScreenWidth) {
                blurWidth = mScreenWidth;
                blurHeight = (secondTexture.height * 1.0f * mScreenWidth / secondTexture.width);
            }
            Matrix.setIdentityM(modelTextureBlurCard2, 0);
            // The second blur uses the same UV shift and the same divider-aligned left edge as
            // card 2, so each side of the divider shows a blurred copy of its own image.
            Matrix.translateM(modelTextureBlurCard2, 0, positionX / blurWidth - (mScreenWidth - blurWidth) / blurWidth, 0, 0);
            xBand = 0;
            if (blurWidth / 2f < mScreenWidth)
                xBand = -blurWidth / 2f + mScreenWidth;
            Matrix.setIdentityM(modelBlurCard2, 0);
            Matrix.translateM(modelBlurCard2, 0, positionX, 0, 0);
            Matrix.scaleM(modelBlurCard2, 0, blurWidth, blurHeight, 0);
            Matrix.multiplyMM(modelBlurCard2, 0, mtrxProjectionAndView, 0, modelBlurCard2, 0);

            // Order matters: blurred backgrounds first, then both cards over them, then the
            // divider line, and the handle last so it stays on top.
            cardBlur.draw(modelBlurCard1, modelTextureBlurCard1, firstTexture);
            cardBlur.draw(modelBlurCard2, modelTextureBlurCard2, secondTexture);
            card.draw(modelCard1, modelTextureCard1, firstTexture);
            card.draw(modelCard2, modelTextureCard2, secondTexture);
            lineBetweenCards.draw(modelLineBetweenCards);
            handler.draw(modelHandler, modelTextureHandler, handlerTexture);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl10, int width, int height) {
        // Every size change rebuilds the projection, but the processors keep their first size
        // because createProcessors only fills null fields.
        mScreenWidth = width;
        mScreenHeight = height;

        GLES30.glViewport(0, 0, mScreenWidth, mScreenHeight);
        Matrix.setIdentityM(mtrxProjection, 0);
        Matrix.setIdentityM(mtrxView, 0);
        Matrix.setIdentityM(mtrxProjectionAndView, 0);

        // Orthographic projection in pixels with the origin at the bottom-left, so model matrices
        // work directly in screen pixel units.
        Matrix.orthoM(mtrxProjection, 0, 0f, mScreenWidth, 0.0f, mScreenHeight, 0, 50);

        // The camera sits at z = 1 looking at the origin with y up, which places the z = 0 quads
        // at distance 1, inside the 0 to 50 depth range.
        Matrix.setLookAtM(mtrxView, 0, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 1.0f, 0.0f);

        Matrix.multiplyMM(mtrxProjectionAndView, 0, mtrxProjection, 0, mtrxView, 0);
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {

        // Runs on the GL thread with the context current, so shaders, programs and textures are
        // created here; the image vertex shader is shared by the blur and plain image programs.
        int vertexShader = RiGraphicTools.loadShader(GLES30.GL_VERTEX_SHADER, RiGraphicTools.vs_Image);
        int fragmentShader = RiGraphicTools.loadShader(GLES30.GL_FRAGMENT_SHADER, RiGraphicTools.fs_Image);
        // The blur fragment shader adds an lod bias of 8 wherever u is at most 1 (step gives 1
        // when 1.0 >= u) and 0 beyond, so those pixels read small mipmap levels. It then takes the
        // square root of each channel, which lifts mid-tones, e.g. 0.25 becomes 0.5.
        String fragmentBlur = "\n" +
                "        precision mediump float;\n" +
                "        varying vec2 v_texCoord;\n" +
                "        uniform sampler2D s_texture;\n" +
                "        uniform float gaussFilterArray[33];\n" +
                "        uniform int gaussSize;\n" +
                "        uniform vec2 scale;\n" +
                "        \n" +
                "        void main() {\n" +
                "            vec4 color = vec4(0.0, 0.0, 0.0, 0.0);\n" +
                "            float lod = (5.0 + 5.0*0.6)*step( v_texCoord.x, 1.0 );\n" +
                "//            for( int i = -(gaussSize - 1) / 2; i < (gaussSize - 1) / 2; i++ )\n" +
                "//            {\n" +
                "//                float offset = float(i);\n" +
                "//                int index = i + (gaussSize - 1) / 2;\n" +
                "//                float weight = gaussFilterArray[index];\n" +
                "//                color += texture2D( s_texture, vec2( v_texCoord.x+offset*scale.x, v_texCoord.y+offset*scale.y ), lod)*weight;\n" +
                "//            }\n" +
                "//            gl_FragColor = vec4(color.xyz, 1.0);\n" +
                "            vec4 preResultColor = vec4(texture2D(s_texture, v_texCoord, lod).xyz, 1.0);\n" +
                "            gl_FragColor = vec4(sqrt(preResultColor.x), sqrt(preResultColor.y), sqrt(preResultColor.z), 1.0);\n" +
                "//            gl_FragColor = vec4(1.0, 0, 0, 1.0);\n" +
                "        }\n" +
                "    ";

        int blurBandPassShader = RiGraphicTools.loadShader(GLES30.GL_FRAGMENT_SHADER, fragmentBlur);

        imageBlurShaderProgram = GLES30.glCreateProgram();       // create empty OpenGL ES Program
        GLES30.glAttachShader(imageBlurShaderProgram, vertexShader);   // add the vertex shader to program
        GLES30.glAttachShader(imageBlurShaderProgram, blurBandPassShader); // add the fragment shader to program
        GLES30.glLinkProgram(imageBlurShaderProgram);                  // creates OpenGL ES program executables

        imageShaderProgram = GLES30.glCreateProgram();       // create empty OpenGL ES Program
        GLES30.glAttachShader(imageShaderProgram, vertexShader);   // add the vertex shader to program
        GLES30.glAttachShader(imageShaderProgram, fragmentShader); // add the fragment shader to program
        GLES30.glLinkProgram(imageShaderProgram);                  // creates OpenGL ES program executables

        // Textures are built from the normalized bitmaps, so their sizes drive the ratio and width
        // calculations in onDrawFrame.
        this.firstTexture = new ScaleBitmapView.Texture(firstExifBitmap);
        this.secondTexture = new ScaleBitmapView.Texture(secondExifBitmap);
        this.handlerTexture = new ScaleBitmapView.Texture((handleBitmap));

        int vertexShader2 = RiGraphicTools.loadShader(GLES30.GL_VERTEX_SHADER, RiGraphicTools.vs_Solid);
        int fragmentShader2 = RiGraphicTools.loadShader(GLES30.GL_FRAGMENT_SHADER, RiGraphicTools.fs_Solid);
        solidColorShaderProgram = GLES30.glCreateProgram();             // create empty OpenGL ES Program
        GLES30.glAttachShader(solidColorShaderProgram, vertexShader2);   // add the vertex shader to program
        GLES30.glAttachShader(solidColorShaderProgram, fragmentShader2); // add the fragment shader to program
        GLES30.glLinkProgram(solidColorShaderProgram);                  // creates OpenGL ES program executables

        // Deleting shaders after linking only flags them; GL keeps each one while it is attached
        // to a program, and the linked programs stay usable.
        GLES30.glDeleteShader(vertexShader2);
        GLES30.glDeleteShader(fragmentShader2);
        GLES30.glDeleteShader(vertexShader);
        GLES30.glDeleteShader(blurBandPassShader);
        GLES30.glDeleteShader(fragmentShader);

        // Every textured view gets the same unit quad, UVs and indices; only the program, and the
        // transparency setting on the handle, differ.
        cardBlur = new ScaleBitmapView(imageBlurShaderProgram);
        cardBackground = new ScaleBitmapView(imageBlurShaderProgram);
        card = new ScaleBitmapView(imageShaderProgram);
        cardBlur.prepareTextureCoordData(uvs);
        cardBlur.prepareVertices(vertices);
        cardBlur.prepareIndices(indices);
        cardBackground.prepareTextureCoordData(uvs);
        cardBackground.prepareVertices(vertices);
        cardBackground.prepareIndices(indices);
        card.prepareTextureCoordData(uvs);
        card.prepareVertices(vertices);
        card.prepareIndices(indices);
        // The divider uses the solid-colour program with lineColor, so it needs no UVs.
        lineBetweenCards = new ScaleSolidView(lineColor, solidColorShaderProgram);
        lineBetweenCards.prepareVertices(vertices);
        lineBetweenCards.prepareIndices(indices);
        handler = new ScaleBitmapView(imageShaderProgram);
        // Only the handle enables transparency, because its bitmap comes from a drawable with
        // alpha.
        handler.enableTransparency(true);
        handler.prepareTextureCoordData(uvs);
        handler.prepareVertices(vertices);
        handler.prepareIndices(indices);
    }

    /**
     * Builds each processor only once, from the current surface size and texture size; it must run
     * after onSurfaceCreated has set the textures.
     */
    private void createProcessors() {
        if (processor1 == null)
            processor1 = new ImageProcessor(mScreenWidth, mScreenHeight, firstTexture.width, firstTexture.height);
        if (processor2 == null)
            processor2 = new ImageProcessor(mScreenWidth, mScreenHeight, secondTexture.width, secondTexture.height);
    }

    /**
     * Stores the divider position in view pixels for the next onDrawFrame to read; no redraw is
     * requested here.
     */
    public void onSeek(int x, int y) {
        this.positionY = y;
        this.positionX = x;
    }

    /**
     * Nulling the processors lets the next createProcessors rebuild them, and nulling the bitmaps
     * makes onDrawFrame skip all drawing from then on.
     */
    public void onDestroy() {
        if (processor1 != null)
            processor1 = null;
        if (processor2 != null)
            processor2 = null;
        GLES30.glDeleteProgram(imageShaderProgram);
        GLES30.glDeleteProgram(solidColorShaderProgram);
        firstExifBitmap = null;
        secondExifBitmap = null;
    }
}
