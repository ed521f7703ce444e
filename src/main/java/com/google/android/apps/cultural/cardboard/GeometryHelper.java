package com.google.android.apps.cultural.cardboard;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.google.android.apps.lightcycle.math.Vector3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/*****
 * A support class for helping to create geometry. Also helps to load shaders.
 */
public class GeometryHelper {
  private static final String TAG = "GeometryHelper";

  /**
   * Number of components in a vertex.
   */
  public static final int COORDS_PER_VERTEX = 3;

  /**
   * Whitespace and the ideographic comma separate words when wrapping text.
   */
  private static final String WORD_SPLIT_REGEX = "[\\s\\u3001]+";

  /**
   * Private constructor to ensure that only static methods are used.
   */
  private GeometryHelper() {
    // not used.
  }

  /**
   * Creates an array of vertices for a quad which is facing a particular angle
   * relative to the origin.
   *
   * @param angle The angle (in degrees) to display the quad at.
   * @param width The width of the quad.
   * @param height The height of the quad.
   * @param z The distance of the quad from the origin in z.
   * @return An array of 4 rows (each row being a vertex of the quad ordered top-left,
   *     bottom-left, bottom-right, top-right) with 4 columns (X,Y,Z,W).
   */
  public static float[][] createRotatedThumbnailVertices(float angle, float width,
      float height, float z) {
    // The quad is centred at y = 0.
    return createRotatedThumbnailVertices(angle, 0.0f, width, height, z);
  }

  /**
   * Creates an array of vertices for a quad which is facing a particular angle
   * relative to the origin.
   *
   * @param angle The angle (in degrees) to display the quad at.
   * @param y The y location of the centre of the quad.
   * @param width The width of the quad.
   * @param height The height of the quad.
   * @param z The distance of the quad from the origin in z.
   * @return An array of 4 rows (each row being a vertex of the quad ordered top-left,
   *     bottom-left, bottom-right, top-right) with 4 columns (X,Y,Z,W).
   */
  public static float[][] createRotatedThumbnailVertices(float angle, float y, float width,
      float height, float z) {
    float[] R = new float[16];
    // This is a rotation about the Y axis; for example angle 90 and z -1 put the quad centre at
    // (-1, 0, 0).
    Matrix.setRotateM(R, 0, angle, 0.0f, 1.0f, 0.0f);
    // The quad is centred at x = 0 before rotation.
    return createRotatedThumbnailVertices(R, 0.0f, y, width, height, z);
  }

  /**
   * Creates an array of vertices for a quad which is oriented according to the provided R
   * matrix.
   *
   * @param R The rotation matrix used to determine the orientation of the thumbnail.
   * @param x The x location of the centre of the quad.
   * @param y The y location of the centre of the quad.
   * @param width The width of the quad.
   * @param height The height of the quad.
   * @param z The distance of the quad from the origin in z.
   * @return An array of 4 rows (each row being a vertex of the quad ordered top-left,
   *     bottom-left, bottom-right, top-right) with 4 columns (X,Y,Z,W).
   */
  public static float[][] createRotatedThumbnailVertices(float[] R, float x, float y,
      float width, float height, float z) {
    // The fourth column is 1 so that any translation held in R is applied along with its rotation.
    float[][] nonrotatedVertices = new float[4][4];
    nonrotatedVertices[0][0] = -width / 2.0f + x;
    nonrotatedVertices[0][1] = height / 2.0f + y;
    nonrotatedVertices[0][2] = z;
    nonrotatedVertices[0][3] = 1.0f;
    nonrotatedVertices[1][0] = -width / 2.0f + x;
    nonrotatedVertices[1][1] = -height / 2.0f + y;
    nonrotatedVertices[1][2] = z;
    nonrotatedVertices[1][3] = 1.0f;
    nonrotatedVertices[2][0] = width / 2.0f + x;
    nonrotatedVertices[2][1] = -height / 2.0f + y;
    nonrotatedVertices[2][2] = z;
    nonrotatedVertices[2][3] = 1.0f;
    nonrotatedVertices[3][0] = width / 2.0f + x;
    nonrotatedVertices[3][1] = height / 2.0f + y;
    nonrotatedVertices[3][2] = z;
    nonrotatedVertices[3][3] = 1.0f;
    float[] tmp = new float[4];
    for (int i = 0; i < 4; i++) {
      // The product goes into tmp so that multiplyMV never reads a row it is also writing; the row
      // is then overwritten with the rotated result.
      Matrix.multiplyMV(tmp, 0, R, 0, nonrotatedVertices[i], 0);
      nonrotatedVertices[i][0] = tmp[0];
      nonrotatedVertices[i][1] = tmp[1];
      nonrotatedVertices[i][2] = tmp[2];
      nonrotatedVertices[i][3] = tmp[3];
    }
    return nonrotatedVertices;
  }

  /**
   * Creates an array of vertices for a quad in X-Y space from the given (X,Y) coordinates with the
   * given width and height. The origin of the quad is in the bottom left while the top right of
   * the quad is along the positive X and Y axes.
   *
   * @param z The fixed value for all of the Z vertices of the created quad.
   * @param x The left most coordinate of the resulting quad.
   * @param y The bottom most coordinate of the resulting quad.
   * @param width The width of the quad.
   * @param height The height of the quad.
   * @return An array of 4 rows (each row being a vertex of the quad ordered bottom-left,
   *     top-left, top-right, bottom-right) with 4 columns (X,Y,Z and an unused fourth).
   */
  public static float[][] createBillboardVertices(
      float x, float y, float z,
      float width, float height) {
    // The fourth column stays 0 because new Java arrays are zero-filled.
    float[][] vertices = new float[4][4];
    vertices[0][0] = x;
    vertices[0][1] = y;
    vertices[0][2] = z;
    vertices[1][0] = x;
    vertices[1][1] = y + height;
    vertices[1][2] = z;
    vertices[2][0] = x + width;
    vertices[2][1] = y + height;
    vertices[2][2] = z;
    vertices[3][0] = x + width;
    vertices[3][1] = y;
    vertices[3][2] = z;
    return vertices;
  }

  /**
   * Converts the given array of quad vertices into an array of presorted triangles to draw a quad.
   *
   * @param quadVertices An array of 4 rows (each row being a vertex of the quad) with at least
   *     3 columns (X,Y,Z).
   *
   * @return An array of triangles from the quad. Will contain 2 triangles (6 vertices, 18 floats)
   *     constructed from the input vertices 0, 1, 2 and 0, 2, 3.
   */
  public static float[] convertVerticesToTriangles(float[][] quadVertices) {
    // Both triangles share vertices 0 and 2, so the input quad's vertex order sets the winding of
    // both.
    float[] trianglesVertices = {
        // 1st triangle.
        quadVertices[0][0], quadVertices[0][1], quadVertices[0][2],
        quadVertices[1][0], quadVertices[1][1], quadVertices[1][2],
        quadVertices[2][0], quadVertices[2][1], quadVertices[2][2],
        // 2nd triangle.
        quadVertices[0][0], quadVertices[0][1], quadVertices[0][2],
        quadVertices[2][0], quadVertices[2][1], quadVertices[2][2],
        quadVertices[3][0], quadVertices[3][1], quadVertices[3][2],
       };
    return trianglesVertices;
  }


  /**
   * Converts an array of triangle vertices into a FloatBuffer in a memory
   * mapped way that is usable by OpenGL.
   *
   * @param triangleVertices A list of triangle vertices to convert.
   * @return A FloatBuffer containing the input vertices.
   */
  public static FloatBuffer createVertexBuffer(float[] triangleVertices) {
    // Allocate direct buffer in native byte-order.
    final int bpf = 4;
    // OpenGL reads vertex data from a direct buffer in native byte order; 4 bytes per float means
    // 18 floats take 72 bytes.
    ByteBuffer vbb = ByteBuffer
        .allocateDirect(triangleVertices.length * bpf);
    vbb.order(ByteOrder.nativeOrder());
    FloatBuffer vertexBuffer = vbb.asFloatBuffer();

    // Copy data into native buffer.
    vertexBuffer.put(triangleVertices);

    // Prepare for reading once done.
    vertexBuffer.position(0);
    return vertexBuffer;
  }

  /**
   * Creates a FloatBuffer with all of the vertices in the input list of arrays. This is used,
   * for example, to create a highlight border out of several quads.
   * @param triangleVerticesList The list of vertex sets to use in creating the FloatBuffer.
   * @return A FloatBuffer containing all of the input vertices in list order.
   */
  public static FloatBuffer createVertexBuffer(List<float[]> triangleVerticesList) {
    // Sizing to the sum of all array lengths lets every array fit in one buffer with no gaps.
    int totalVertices = 0;
    for (float[] triangleVertices : triangleVerticesList) {
      totalVertices += triangleVertices.length;
    }
    final int bpf = 4;
    ByteBuffer vbb = ByteBuffer
        .allocateDirect(totalVertices * bpf);
    vbb.order(ByteOrder.nativeOrder());
    FloatBuffer vertexBuffer = vbb.asFloatBuffer();

    // Copy data into native buffer.
    for (float[] triangleVertices : triangleVerticesList) {
      vertexBuffer.put(triangleVertices);
    }

    // Prepare for reading once done.
    vertexBuffer.position(0);
    return vertexBuffer;
  }

  public static FloatBuffer createVertexBufferForHighlight(
      float left, float top, float distance, float width, float height, float thickness) {
    // Left and right strips are thickness wide and full height, top and bottom strips full width
    // and thickness tall, so each corner square is covered twice.
    float[] leftVertices = convertVerticesToTriangles(
        createBillboardVertices(left, top, distance, thickness, height));
    float[] rightVertices = convertVerticesToTriangles(
        createBillboardVertices(left + width - thickness, top, distance, thickness, height));
    float[] topVertices = convertVerticesToTriangles(
        createBillboardVertices(left, top, distance, width, thickness));
    float[] bottomVertices = convertVerticesToTriangles(
        createBillboardVertices(left, top + height - thickness, distance, width, thickness));
    // Four quads of 18 floats each give a 72 float buffer of 24 vertices, ordered left, top,
    // right, bottom.
    List<float[]> trianglesVerticesList = new ArrayList<float[]>();
    trianglesVerticesList.add(leftVertices);
    trianglesVerticesList.add(topVertices);
    trianglesVerticesList.add(rightVertices);
    trianglesVerticesList.add(bottomVertices);
    return createVertexBuffer(trianglesVerticesList);
  }

  /**
   * Create a FloatBuffer of (0, 0, 1) values. This is needed to specify to OpenGL the normal
   * vectors of the axes at each vertex.
   *
   * @param vertexCount The number of axes in the FloatBuffer to allocate for.
   * @return A FloatBuffer containing the needed information with positive Z coordinates.
   */
  public static FloatBuffer createAxisNormals(int vertexCount) {
    final int bpfv = 3;
    final int bpf = 4;

    // Each vertex holds 3 floats of 4 bytes; 6 vertices take 72 bytes.
    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertexCount * bpf * bpfv);
    byteBuffer.order(ByteOrder.nativeOrder());

    FloatBuffer fb = byteBuffer.asFloatBuffer();
    fb.position(0);
    for (int i = 0; i < vertexCount; ++i) {
      fb.put(0.0f);
      fb.put(0.0f);
      fb.put(1.0f);
    }
    fb.position(0);
    return fb;
  }

  /**
   * Create a FloatBuffer of (scale0, scale1, scale2) values. This is needed to specify to OpenGL the normal
   * vectors of the axes at each vertex.
   *
   * @param vertexCount The number of axes in the FloatBuffer to allocate for.
   * @param scale0 first component of normal.
   * @param scale1 second component of normal.
   * @param scale2 third component of normal.
   *
   * @return A FloatBuffer containing the given normal for every vertex.
   */
  public static FloatBuffer createNormals(int vertexCount, float scale0, float scale1,
      float scale2) {
    final int bpfv = 3;
    final int bpf = 4;

    // Each vertex holds 3 floats of 4 bytes; every vertex gets the same normal.
    ByteBuffer byteBuffer = ByteBuffer.allocateDirect(vertexCount * bpf * bpfv);
    byteBuffer.order(ByteOrder.nativeOrder());

    FloatBuffer fb = byteBuffer.asFloatBuffer();
    fb.position(0);
    for (int i = 0; i < vertexCount; ++i) {
      fb.put(scale0);
      fb.put(scale1);
      fb.put(scale2);
    }
    fb.position(0);
    return fb;
  }

  /**
   * Create a FloatBuffer for doing 2D texture mapping in the shader. Creates the following
   * coordinates to be used: triangle 0: (0, 0), (0, scaleY), (scaleX, scaleY).
   * triangle 1: (0, 0), (scaleX, scaleY), (scaleX, 0).
   *
   * @param scaleX defines the amount the x axis should be scaled as part of the tex coords.
   * @param scaleY defines the amount the y axis should be scaled as part of the tex coords.
   * @return A FloatBuffer containing the texture coordinates of the two triangles.
   */
  public static FloatBuffer createTexCoordinates(float scaleX, float scaleY) {
    final int bpfv = 4;
    final int bpf = 2;

    // 2 * 4 * 2 * 3 = 48 bytes, room for 12 floats: 6 vertices with 2 coordinates each.
    ByteBuffer tbb = ByteBuffer.allocateDirect(bpf * bpfv * 2 * 3);
    tbb.order(ByteOrder.nativeOrder());
    FloatBuffer textureCoords = tbb.asFloatBuffer();

    textureCoords.position(0);
    // Triangle 0.
    textureCoords.put(0.0f);
    textureCoords.put(0.0f);

    textureCoords.put(0.0f);
    textureCoords.put(scaleY);

    textureCoords.put(scaleX);
    textureCoords.put(scaleY);

    // Triangle 1.
    textureCoords.put(0.0f);
    textureCoords.put(0.0f);

    textureCoords.put(scaleX);
    textureCoords.put(scaleY);

    textureCoords.put(scaleX);
    textureCoords.put(0.0f);
    textureCoords.position(0);
    return textureCoords;
  }

  /**
   * Create a FloatBuffer with the specified number of colours in sequential order. Used for
   * changing the colours of select points when rendering.
   * @param vertexCount vertices for which we want to allocate.
   * @param red float value between 0..1
   * @param green float value between 0..1
   * @param blue float value between 0..1
   * @param alpha float value between 0..1
   * @return a FloatBuffer with various colours set.
   */
  public static FloatBuffer createColourBuffer(
      int vertexCount, float red, float green, float blue, float alpha) {
    // Each vertex holds 4 floats (RGBA) of 4 bytes.
    ByteBuffer cbuffer = ByteBuffer.allocateDirect(vertexCount * 4 * 4);
    cbuffer.order(ByteOrder.nativeOrder());
    FloatBuffer colorBuffer = cbuffer.asFloatBuffer();
    for (int vertex = 0; vertex < vertexCount; ++vertex) {
      colorBuffer.put(red);
      colorBuffer.put(green);
      colorBuffer.put(blue);
      colorBuffer.put(alpha);
    }
    colorBuffer.position(0);
    return colorBuffer;
  }

  /**
   * Creates a list of colour buffers with the alpha interpolated linearly between min value and
   * max value.
   *
   * @param vertexCount the number of alphas needed.
   * @param minValue the minimum alpha value.
   * @param maxValue the maximum alpha value.
   * @param sampleCount the number of different alpha samples to have.
   * @return the list of generated colour buffers.
   */
  public static List<FloatBuffer> createAlphaInterpolation(
      int vertexCount, float minValue, float maxValue, int sampleCount) {
    // The step divides by sampleCount, so maxValue itself is never reached; 0 to 1 with 4 samples
    // gives 0, 0.25, 0.5 and 0.75.
    final float indexStep = (maxValue - minValue) / (float) sampleCount;
    float currentValue = minValue;
    List<FloatBuffer> colorBuffers = new ArrayList<FloatBuffer>(sampleCount);
    // A sampleCount of 0 returns an empty list.
    for (int i = 0; i < sampleCount; ++i) {
      FloatBuffer colorBuffer =
          createColourBuffer(vertexCount, currentValue, currentValue, currentValue, currentValue);
      colorBuffers.add(colorBuffer);
      currentValue += indexStep;
    }
    return colorBuffers;
  }

  /**
   * Creates a list of vertex buffers with the Z being linearly interpolated between min value
   * and max value.
   *
   * @param minZValue the minimum Z value.
   * @param maxZValue the maximum Z value.
   * @param sampleCount the number of different Z samples to have.
   * @param angle the angle for the quad to be displayed at in setRotateM().
   * @param width the width of the quad.
   * @param height the height of the quad.
   * @param minY the y location of the centre of the quad.
   * @return the list of generated vertices.
   */
  public static List<FloatBuffer> createQuadZInterpolation(
      float minZValue, float maxZValue, int sampleCount, float angle, float width, float height,
      float minY) {
    // As with alpha, the step divides by sampleCount, so maxZValue is never produced; values
    // accumulate, so float rounding can build up across samples.
    final float indexStep = (maxZValue - minZValue) / (float) sampleCount;
    float currentValue = minZValue;
    List<FloatBuffer> vertexBuffers = new ArrayList<FloatBuffer>(sampleCount);
    for (int i = 0; i < sampleCount; ++i) {
      // minY is used as the centre y of every sampled quad.
      float[][] vertices = createRotatedThumbnailVertices(angle, minY, width, height, currentValue);
      float[] triangleVertices = convertVerticesToTriangles(vertices);
      vertexBuffers.add(createVertexBuffer(triangleVertices));
      currentValue += indexStep;
    }
    return vertexBuffers;
  }
  /**
   * Renders a string onto a bitmap using the provided values. The trimmed text is split into
   * paragraphs at each \n, with an empty line between paragraphs, and words of a paragraph are
   * grouped on a line as long as the line stays narrower than the desired maximum width.
   *
   * @param text String to be written out into the bitmap.
   * @param maxWidth The max width of each line. This is used to determine if words are grouped
   *         together on a single line or placed on multiple lines.
   * @param lineSpacing A border to add between each line to expand their gap.
   * @param paint The paint to be used for the brush.
   * @param rect A Rect instance which receives the bounds of the resulting bitmap.
   * @param bgColor The background colour of the rendered text. Note that this should be an ARGB
   *         colour.
   * @return The Bitmap with the provided text rendered into it with the desired attributes.
   */
  public static Bitmap renderTextToBitmap(
      String text, int maxWidth, int lineSpacing, Paint paint, Rect rect, int bgColor) {
    return renderTextToBitmap(text, maxWidth, lineSpacing, paint, rect, bgColor, false);
  }

  /**
   * Renders a string onto a bitmap using the provided values. The trimmed text is split into
   * paragraphs at each \n, with an empty line between paragraphs, and words of a paragraph are
   * grouped on a line as long as the line stays narrower than the desired maximum width.
   *
   * @param text String to be written out into the bitmap.
   * @param maxWidth The max width of each line. This is used to determine if words are grouped
   *         together on a single line or placed on multiple lines.
   * @param lineSpacing A border to add between each line to expand their gap.
   * @param paint The paint to be used for the brush.
   * @param rect A Rect instance which receives the bounds of the resulting bitmap.
   * @param bgColor The background colour of the rendered text. Note that this should be an ARGB
   *         colour.
   * @param centreAlign Whether or not the strings should be centrally aligned.
   * @return The Bitmap with the provided text rendered into it with the desired attributes.
   */
  public static Bitmap renderTextToBitmap(
      String text, int maxWidth, int lineSpacing, Paint paint, Rect rect, int bgColor,
      boolean centreAlign) {
    String[] paragraphs = text.trim().split("\n");
    List<String> lines = new ArrayList<String>();
    boolean firstParagraphCompleted = false;
    for (String paragraph : paragraphs) {
      String[] words = paragraph.split(WORD_SPLIT_REGEX);
      // Paragraphs after the first are preceded by an empty line, so "a\nb" gives three lines.
      if (firstParagraphCompleted) {
        lines.add("");
      }
      firstParagraphCompleted = true;
      StringBuilder builder = new StringBuilder();
      // Splitting an empty paragraph still yields one empty word, so words[0] always exists and
      // every paragraph adds at least one line.
      builder.append(words[0]).append(' ');
      Rect lineRect = new Rect();
      for (int i = 1; i < words.length; ++i) {
        int lineBuilderLength = builder.length();
        // Each word is measured together with its trailing space; when the line reaches maxWidth
        // the word is removed and starts the next line instead.
        builder.append(words[i]).append(' ');
        paint.getTextBounds(builder.toString(), 0, builder.toString().length(), lineRect);
        // A single word wider than maxWidth is still placed on its own line, so lines can exceed
        // maxWidth.
        if (lineRect.width() >= maxWidth) {
          builder.setLength(lineBuilderLength);
          lines.add(builder.toString());
          builder.setLength(0);
          builder.append(words[i]).append(' ');
        }
      }
      if (builder.length() > 0) {
        lines.add(builder.toString());
      }
    }
    // Compute the bounding box of each line.
    Rect[] boundingBoxes = new Rect[lines.size()];
    // At least one pixel wide, so that a blank text still gives a (blank) bitmap.
    int totalWidth = 1;
    for (int i = 0; i < lines.size(); ++i) {
      boundingBoxes[i] = new Rect();
      paint.getTextBounds(lines.get(i), 0, lines.get(i).length(), boundingBoxes[i]);
      totalWidth = Math.max(totalWidth, boundingBoxes[i].width());
    }
    int fontLineHeight = (int) ((-paint.ascent()) + paint.descent() + lineSpacing);
    int totalHeight = fontLineHeight * lines.size();
    Bitmap bitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_4444);
    Canvas canvas = new Canvas(bitmap);
    bitmap.eraseColor(bgColor);  // Use background color.
    // Draw each line to the bitmap.
    for (int i = 0; i < lines.size(); ++i) {
      // Subtracting the bounds' left and top moves each line's glyphs to the bitmap edge instead
      // of the text origin.
      int offsetFromLeft = -boundingBoxes[i].left;
      int offsetFromTop = -boundingBoxes[i].top + fontLineHeight * i;
      int textOffset = centreAlign ? Math.max((totalWidth - boundingBoxes[i].width()) / 2, 0) : 0;
      canvas.drawText(lines.get(i), offsetFromLeft + textOffset, offsetFromTop, paint);
    }
    // The caller's rect receives the bitmap's size, with the origin at (0, 0).
    rect.set(0, 0, totalWidth, totalHeight);
    return bitmap;
  }

  /**
   * Creates a power of 2 sized bitmap for use as a texture to provide compatibility with all OpenGL
   * platforms. Resized bitmaps are at least 32 pixels in each dimension.
   *
   * @param source The text rendered bitmap which will be padded into a power of 2 bitmap.
   * @param textureCoords A RectF instance which will store the maximum scaled coordinates in X and
   *     Y for the given bitmap.
   */
  public static Bitmap makePowerOf2Bitmap(Bitmap source, RectF textureCoords) {
    int width = source.getWidth();
    int height = source.getHeight();
    // Operator precedence makes this (width - 1) & width, which is zero only when width is a power
    // of two; for example 64 gives 63 & 64 = 0, while 100 gives 99 & 100 = 96.
    int newWidth = width - 1 & width;
    int newHeight = height - 1 & height;
    // Both dimensions must already be powers of two to skip padding, and such a bitmap is returned
    // as is even when smaller than 32, for example 16x16.
    if (newWidth == 0 && newHeight == 0) {
      // No need to resize as bitmap is already a power of 2 in each dimension.
      textureCoords.set(0.0f, 0.0f, 1.0f, 1.0f);
      return source;
    }

    // Doubling from 32 gives the smallest power of two that is at least 32 and not below the
    // source size; for example a 100x20 bitmap is padded to 128x32.
    int outputWidth = 32;
    int outputHeight = 32;
    while (outputWidth < width) {
      outputWidth = outputWidth << 1;
    }
    while (outputHeight < height) {
      outputHeight = outputHeight << 1;
    }

    // Match the source bitmap in the Top Left corner of the resized bitmap.
    Bitmap output = resizeBitmap(source, outputWidth, outputHeight, 0xFF000000, 0, 0);

    // Set Scaled coordinates.
    float scaledWidth = output.getWidth();
    float scaledHeight = output.getHeight();
    // These fractions let the texture sample only the copied area; for a 100x20 source in a 128x32
    // output they are 0.78125 and 0.625.
    float maxscaleX = width / scaledWidth;
    float maxscaleY = height / scaledHeight;
    textureCoords.set(0.0f, 0.0f, maxscaleX, maxscaleY);
    return output;
  }

  /***
   * Creates a transparent bitmap drawing an original bitmap on it.
   * If the bitmap is already correct, no computation is done.
   * @param bitmap bitmap to resize.
   * @param newWidth new width.
   * @param newHeight new height.
   * @param bgColor Background colour. Note that this should be an ARGB colour.
   * @param newX new x offset position.
   * @param newY new y offset position.
   */
  public static  Bitmap resizeBitmap(Bitmap bitmap, int newWidth, int newHeight,
      int bgColor, int newX, int newY) {
    int originalWidth = bitmap.getWidth();
    int originalHeight = bitmap.getHeight();
    if (originalWidth != newWidth || originalHeight != newHeight) {
      Bitmap output = Bitmap.createBitmap(newWidth, newHeight, bitmap.getConfig());
      // Fill with the background colour unless it is opaque black.
      if (bgColor != 0xFF000000) {
        output.eraseColor(bgColor);
      }
      Canvas canvas = new Canvas(output);
      // The destination rect has the source's own size at (newX, newY), so the bitmap is copied
      // without scaling and parts beyond the new size are cut off.
      Rect r = new Rect(newX, newY, originalWidth + newX, originalHeight + newY);
      canvas.drawBitmap(bitmap, null, r, null);
      return output;
    }
    return bitmap;
  }

  /**
   * Returns a RectF instance with the top left at (0.0f, 0.0f) and the right and bottom at
   * twice the width and height of the provided bitmap size. The view port bounds are not used.
   *
   * @param bitmapRect A Rect representing the picture's dimensions in pixel units.
   * @param bounds A Rect representing the view port's dimensions in pixel units.
   * @return A RectF instance for the scaled coordinates in X and Y.
   */
  public static RectF getScaledCoordinates(Rect bitmapRect, Rect bounds) {
    // Example: a 100x50 bitmapRect gives (0, 0, 200, 100).
    RectF scaledCoordinates = new RectF();
    scaledCoordinates.set(
        0.0f,
        0.0f,
        (2.0f * bitmapRect.width()),
        (2.0f * bitmapRect.height()));
    return scaledCoordinates;
  }

  /**
   * Reads a raw text file and returns the string contents of it.
   *
   * @param resources The resources context to use in opening the resource.
   * @param resourceId the resource with the text file as raw contents (R.raw...).
   */
  private static String readRawTextFile(Resources resources, int resourceId) {
    // Each line is read without its terminator and re-terminated with "\n", so "\r\n" endings
    // become "\n" and the result always ends with "\n" unless empty.
    InputStream inputStream = resources.openRawResource(resourceId);
    try {
      // InputStreamReader here uses the platform default charset.
      BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      StringBuilder sb = new StringBuilder();
      String line;
      while ((line = reader.readLine()) != null) {
        sb.append(line).append("\n");
      }
      reader.close();
      return sb.toString();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // An IOException leaves the caller with an empty string.
    return "";
  }

  /**
   * Compiles a shader file.
   *
   * @param resources The resources context to use in compiling the shader.
   * @param type The type of shader compile. Should be GLES20.GL_VERTEX_SHADER or
   *     GLES20.GL_FRAGMENT_SHADER.
   * @param shaderId The shader resource ID to compile.
   */
  public static int loadGLShader(Resources resources, int type, int shaderId) {
    String code = readRawTextFile(resources, shaderId);
    // GLES20 calls act on the GL context current on the calling thread, so this must run on the
    // rendering thread.
    int shader = GLES20.glCreateShader(type);
    GLES20.glShaderSource(shader, code);
    GLES20.glCompileShader(shader);


    // Get the compilation status.
    final int[] compileStatus = new int[1];
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compileStatus, 0);

    // If the compilation failed, delete the shader.
    if (compileStatus[0] == 0) {
      // The info log is only read on failure and is appended to the logged message when non-empty.
      Log.e(TAG, "Error compiling shader: " + GLES20.glGetShaderInfoLog(shader));
      GLES20.glDeleteShader(shader);
      shader = 0;
    }

    // A zero handle, whether from a failed compile or from glCreateShader itself, ends in a
    // RuntimeException rather than a returned 0.
    if (shader == 0) {
      throw new RuntimeException("Error creating shader.");
    }
    return shader;
  }

  /**
   * Creates a Paint template for use in a Text description.
   * @param size the desired size of the text.
   */
  public static Paint createPaint(int size) {
    Paint paint = new Paint();
    paint.setTextSize(size);
    paint.setDither(true);
    paint.setAntiAlias(true);
    paint.setARGB(0xff, 0xff, 0xff, 0xff); // Use white color.
    // FILL_AND_STROKE draws both the glyph fill and its outline.
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    return paint;
  }

  public static Vector3 polarToCartesian(float distance, float longitude, float latitude) {
    // Math.sin and Math.cos take radians; longitude 0 and latitude 0 give (0, 0, distance), and
    // longitude pi/2 gives (-distance, 0, 0).
    float x = (float) (-distance * Math.sin(longitude) * Math.cos(latitude));
    // Positive latitude gives negative y, for example latitude pi/2 gives (0, -distance, 0).
    float y = (float) (-distance * Math.sin(latitude));
    float z = (float) (distance * Math.cos(longitude) * Math.cos(latitude));
    return new Vector3(x, y, z);
  }
}
