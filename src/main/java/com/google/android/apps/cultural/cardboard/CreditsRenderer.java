package com.google.android.apps.cultural.cardboard;

import static android.opengl.Matrix.multiplyMM;
import static android.opengl.Matrix.multiplyMV;
import static com.google.android.apps.cultural.cardboard.CulturalGlUtils.bindBitmapToGlTexture;
import static com.google.android.apps.cultural.cardboard.CulturalGlUtils.checkGLError;
import static com.google.android.apps.cultural.cardboard.CulturalGlUtils.drawTriangles;
import static com.google.android.apps.cultural.cardboard.GeometryHelper.convertVerticesToTriangles;
import static com.google.android.apps.cultural.cardboard.GeometryHelper.createVertexBuffer;
import static com.google.android.apps.cultural.cardboard.GeometryHelper.loadGLShader;
import static com.google.common.base.Preconditions.checkNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.google.android.apps.cultural.R;
import com.google.android.apps.cultural.cardboard.CulturalGlUtils.GlParamHolder;
import com.google.android.apps.cultural.cardboard.CulturalGlUtils.MatrixHolder;
import com.google.vrtoolkit.cardboard.CardboardView.StereoRenderer;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;

import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Renders passed-in text as credits in 3d space against a transparent background using OpenGL
 * utilities.
 */
public class CreditsRenderer implements CardboardEventHandler, StereoRenderer {

    private static final String TAG = "ci.CreditsRenderer";

    private static final int NUM_CREDITS_TEXTURES = 3;
    private static final float TARGET_CREDITS_WIDTH = 5f;

    private final float[] lightPosInEyeSpace;
    private final float[] lightPosInWorldSpace;
    private final Context context;

    private final float cameraZ;
    private final float zNear;
    private final float zFar;

    // GL state

    private MatrixHolder matrixHolder;
    private GlParamHolder glParams;

    // Images

    private int[] creditsTextureHandles;

    // Credits content

    private RenderableText[] renderedText = new RenderableText[0];
    private String creditsTitle;
    private String creditsDescription;

    // OpenGL state

    private int glProgram;

    private Rect surfaceBounds;

    private boolean creditsUpdated;
    private boolean updateHeadTrackingInitialOffset;
    private float headTrackingInitialOffset;

    private static final float CREDITS_Z = -2.5f;

    // vertical offset location for credits
    private static final float CREDITS_TITLE_Y_OFFSET = 0.95f;

    // Text construction
    private static final int CREDITS_LINE_WIDTH = 400; // px
    private static final int CREDITS_LINE_SPACING = 2; // px
    private static final float CREDITS_TITLE_SPACING = 0f;
    private static final int CREDITS_TITLE_FONT_SIZE = 24; // px, at base texture rez

    private static final float CREDITS_HEADER_SPACING = 0.15f;
    private static final int CREDITS_HEADER_FONT_SIZE = 18; // px, at base texture rez

    private static final float CREDITS_DESC_SPACING = 0.1f;
    private static final int CREDITS_DESC_FONT_SIZE = 14; // px, at base texture rez

    private static final float CREDITS_AMBIENT_LIGHT = 0.30f;
    private static final float CREDITS_DIFFUSE_LIGHT = 1.0f;

    private static final int CREDITS_TITLE_TEXTURE_INDEX = 0;
    private static final int CREDITS_DESC_TEXTURE_INDEX = 1;
    private static final int CREDITS_HEADER_TEXTURE_INDEX = 2;

    /**
     * Creates a new credits renderer using the given matrices.
     */
    public CreditsRenderer(MatrixHolder matrixHolder, float[] lightPosInWorldSpace,
            float[] lightPosInEyeSpace, float cameraZ, float zNear, float zFar, Context context) {
        this.matrixHolder = matrixHolder;
        this.lightPosInWorldSpace = lightPosInWorldSpace;
        this.lightPosInEyeSpace = lightPosInEyeSpace;
        this.cameraZ = cameraZ;
        this.zNear = zNear;
        this.zFar = zFar;
        this.context = context;
    }

    @Override
    public boolean onCardboardTrigger() {
        return false;
    }

    @Override
    public boolean isGazeCursorActive() {
        return false;
    }

    @Override
    public void onDrawEye(Eye eyeTransform) {
        // Both buffers are cleared for every eye, which wipes out anything drawn earlier in the
        // frame. The clear colour set in onSurfaceCreated has zero alpha, so the background stays
        // transparent.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        GLES20.glUseProgram(glProgram);

        // glParams is null until the first onNewFrame, so this method relies on onNewFrame having
        // run before it.
        GLES20.glEnableVertexAttribArray(glParams.positionParam);
        GLES20.glEnableVertexAttribArray(glParams.normalParam);
        GLES20.glEnableVertexAttribArray(glParams.colorParam);
        GLES20.glEnableVertexAttribArray(glParams.textureCoordParam);

        checkGLError(TAG, "colorParam");

        // Apply the eye transformation to the model view.
        multiplyMM(matrixHolder.viewMatrix, 0, eyeTransform.getEyeView(), 0, matrixHolder.cameraMatrix, 0);

        // Set the position of the cube
        multiplyMM(matrixHolder.modelViewMatrix, 0, matrixHolder.viewMatrix, 0, matrixHolder.modelCubeMatrix, 0);

        // Rotate to adjust for head-tracking
        Matrix.rotateM(matrixHolder.modelViewMatrix, 0, headTrackingInitialOffset, 0.0f, 1.0f, 0.0f);

        multiplyMM(matrixHolder.modelViewProjectionMatrix, 0, eyeTransform.getPerspective(zNear, zFar), 0,
                matrixHolder.modelViewMatrix, 0);

        // Set the position of the light
        multiplyMV(lightPosInEyeSpace, 0, matrixHolder.modelViewMatrix, 0, lightPosInWorldSpace, 0);
        GLES20.glUniform3f(glParams.lightPosParam,
                lightPosInEyeSpace[0], lightPosInEyeSpace[1], lightPosInEyeSpace[2]);

        GLES20.glUniform1f(glParams.lightScaleParam, 1.0f);
        checkGLError(TAG, "Light pos");

        // The rendering itself.
        drawObjects();
    }

    private void drawObjects() {
        FloatBuffer colors = GeometryHelper.createColourBuffer(6, 1.0f, 1.0f, 1.0f, 1.0f);
        FloatBuffer axisNormals = GeometryHelper.createAxisNormals(6);

        // renderedText stays an empty array until the first rebuild, so nothing is drawn before
        // setCredits.
        for (RenderableText item : renderedText) {
            drawTriangles(glParams, 6, colors, item.geometry, axisNormals,
                    item.glTextureHandle, item.textureCoords, CREDITS_DIFFUSE_LIGHT, CREDITS_AMBIENT_LIGHT,
                    matrixHolder.modelViewProjectionMatrix);
        }
    }

    @Override
    public void onFinishFrame(Viewport viewport) {
        // setCredits only raises a flag. The textures are built here, inside a renderer callback
        // where GL calls can be made, and at most once per setCredits.
        if (creditsUpdated) {
            rebuildCredits();
            creditsUpdated = false;
        }
    }

    /**
     * Creates and returns a {@link RenderableText} item for the given paint and credit params.
     */
    private RenderableText buildTextureForCredit(Paint paint, String text,
            float frameScale, float vertYScaleFactor, float yOffsetFactor,
            float spacing, int glIndex) {
        Rect creditBounds = new Rect();
        Bitmap bitmap = GeometryHelper.renderTextToBitmap(text, CREDITS_LINE_WIDTH,
                CREDITS_LINE_SPACING, paint, creditBounds, Color.BLACK);
        RectF normalizedCoordinates = new RectF();
        // Texture coordinates come from normalizedCoordinates rather than the full 0..1 range, so
        // only the area holding the text is mapped onto the quad.
        bitmap = GeometryHelper.makePowerOf2Bitmap(bitmap, normalizedCoordinates);
        bindBitmapToGlTexture(bitmap, glIndex);
        // The bitmap must not be used after this point; the text survives only as the GL texture.
        bitmap.recycle();

        float[] modelMatrix = new float[16];
        // A zero angle gives an identity rotation. Turning the credits is left to the model-view
        // matrix.
        Matrix.setRotateM(modelMatrix, 0, 0.0f, 0, 1, 0);

        // Create the vertex buffer for the credit geometry
        FloatBuffer geometry = createVertexBuffer(
                convertVerticesToTriangles(GeometryHelper.createRotatedThumbnailVertices(modelMatrix,
                        0f,
                        yOffsetFactor - (creditBounds.height() * vertYScaleFactor + spacing),
                        creditBounds.width() * frameScale,
                        creditBounds.height() * vertYScaleFactor,
                        CREDITS_Z)));
        FloatBuffer textCoords = GeometryHelper.createTexCoordinates(normalizedCoordinates.width(),
                normalizedCoordinates.height());

        return new RenderableText(creditBounds, geometry, glIndex, textCoords);
    }

    private void rebuildCredits() {
        Log.i(TAG, "Rebuilding credits textures");

        // Release the textures of the previous credits, if any.
        if (creditsTextureHandles != null) {
            // Every rebuild creates three new textures, so the previous three are released first.
            GLES20.glDeleteTextures(NUM_CREDITS_TEXTURES, creditsTextureHandles, 0);
        }

        renderedText = new RenderableText[NUM_CREDITS_TEXTURES];

        creditsTextureHandles = new int[NUM_CREDITS_TEXTURES];
        GLES20.glGenTextures(NUM_CREDITS_TEXTURES, creditsTextureHandles, 0);

        // Converts pixels to world units, with TARGET_CREDITS_WIDTH spanning the surface width. On
        // a 1920x1080 surface, x is 5/1920 ≈ 0.0026 and y is 5/1080 ≈ 0.0046 per pixel, so a 400
        // px line is about 1.04 units wide. surfaceBounds must already be set by onSurfaceChanged.
        float creditsWidthToVertsScaleFactor = TARGET_CREDITS_WIDTH / surfaceBounds.width();
        float creditsHeightToVertsScaleFactor = TARGET_CREDITS_WIDTH / surfaceBounds.height();

        // Generate the textures for the credits
        // The bitmap will be recycled after the texture is loaded into OpenGL.
        Paint paint = GeometryHelper.createPaint(CREDITS_TITLE_FONT_SIZE);
        // The index constants name texture slots, not draw order. The header uses slot 2 but is
        // laid out second, between title and description.
        renderedText[CREDITS_TITLE_TEXTURE_INDEX] =
                buildTextureForCredit(paint, creditsTitle,
                                      creditsWidthToVertsScaleFactor, creditsHeightToVertsScaleFactor,
                                      CREDITS_TITLE_Y_OFFSET, CREDITS_TITLE_SPACING,
                                      creditsTextureHandles[CREDITS_TITLE_TEXTURE_INDEX]);

        // Offset for the next element, creating a buffer.
        float titleHeight = creditsHeightToVertsScaleFactor * renderedText[CREDITS_TITLE_TEXTURE_INDEX].bounds.height();

        paint.setTextSize(CREDITS_HEADER_FONT_SIZE);
        renderedText[CREDITS_HEADER_TEXTURE_INDEX] =
                buildTextureForCredit(paint,
                                      context.getResources().getString(R.string.credits_header),
                                      creditsWidthToVertsScaleFactor, creditsHeightToVertsScaleFactor,
                                      CREDITS_TITLE_Y_OFFSET - titleHeight, CREDITS_HEADER_SPACING,
                                      creditsTextureHandles[CREDITS_HEADER_TEXTURE_INDEX]);

        // Offset for the next element, creating a buffer.
        float headerHeight = creditsHeightToVertsScaleFactor * renderedText[CREDITS_HEADER_TEXTURE_INDEX].bounds.height();

        paint.setTextSize(CREDITS_DESC_FONT_SIZE);
        renderedText[CREDITS_DESC_TEXTURE_INDEX] =
                buildTextureForCredit(paint, creditsDescription,
                                      creditsWidthToVertsScaleFactor, creditsHeightToVertsScaleFactor,
                                      CREDITS_TITLE_Y_OFFSET - titleHeight - headerHeight, CREDITS_DESC_SPACING,
                                      creditsTextureHandles[CREDITS_DESC_TEXTURE_INDEX]);
    }

    @Override
    public void onNewFrame(HeadTransform headTransform) {
        GLES20.glUseProgram(glProgram);
        // The uniform and attribute locations are looked up again on every frame from the current
        // program.
        glParams = new GlParamHolder(glProgram);

        Matrix.setLookAtM(matrixHolder.cameraMatrix, 0, 0.0f, 0.0f, cameraZ, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f);

        headTransform.getHeadView(matrixHolder.headViewMatrix, 0);

        // After this following member variable is set, the next frame draw will pick up the
        // new head tracking offset at the start.
        if (updateHeadTrackingInitialOffset) {
            float eulerAngles[] = new float[3];
            headTransform.getEulerAngles(eulerAngles, 0);
            // rotateM expects degrees, so the second Euler angle is converted from radians.
            headTrackingInitialOffset = (float) Math.toDegrees(eulerAngles[1]);
            updateHeadTrackingInitialOffset = false;
        }

        // Check for any pending GL errors.
        checkGLError(TAG, "onReadyToDraw");
    }

    @Override
    public void onRendererShutdown() {
        Log.i(TAG, "#onRendererShutdown");
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        Log.i(TAG, String.format("#onSurfaceChanged: %d, %d", width, height));
        // A change in size is only stored. The credits are rebuilt with the new size only after
        // the next setCredits.
        surfaceBounds = new Rect(0, 0, width, height);
    }

    @Override
    public void onSurfaceCreated(EGLConfig config) {
        Log.i(TAG, "#onSurfaceCreated");

        // Zero alpha leaves the credits floating over a transparent background.
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

        // Create the shader program.
        int vertexShader = loadGLShader(context.getResources(), GLES20.GL_VERTEX_SHADER, R.raw.light_vertex);
        int gridShader = loadGLShader(context.getResources(), GLES20.GL_FRAGMENT_SHADER, R.raw.grid_fragment);

        glProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(glProgram, vertexShader);
        GLES20.glAttachShader(glProgram, gridShader);
        GLES20.glLinkProgram(glProgram);

        // Enable depth testing.
        // Object closer to the camera are drawn on top of objects further away, so we want to enable
        // checking the Z-buffer.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

        // Set the cube's model matrix. This matrix transforms the cube from object space into world
        // space.
        Matrix.setIdentityM(matrixHolder.modelCubeMatrix, 0);
    }

    /**
     * Set the passed-in credits to be used for later rendering.
     *
     * @param title       Title of the attribution, must not be {@code null}
     * @param description Descriptive text associated with the attribution,
     *                    must not be {@code null}
     */
    public void setCredits(String title, String description) {
        creditsTitle = checkNotNull(title);
        creditsDescription = checkNotNull(description);

        // Both flags are acted on by the renderer callbacks. The textures rebuild at the end of a
        // frame, and the head angle is recaptured at the start of the next frame.
        creditsUpdated = true;
        updateHeadTrackingInitialOffset = true;
    }
}
