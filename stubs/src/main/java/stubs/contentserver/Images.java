// Part of the stand-in for the app's content server (see ContentServer): cuts the images of the
// data into what the app asks for, pyramid tiles, panorama tiles and thumbnails, as PNG.
package stubs.contentserver;

import com.google.protos.micro.cultural;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Image operations of the stand-in server. */
final class Images {

  /** The side of the square tiles of microscope pyramids and panoramas. */
  static final int TILE_SIZE = 256;

  static BufferedImage read(byte[] data) throws IOException {
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
    if (image == null) {
      throw new IOException("Not an image");
    }
    return image;
  }

  static byte[] png(BufferedImage image) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return out.toByteArray();
  }

  static BufferedImage scale(BufferedImage image, int width, int height) {
    BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = scaled.createGraphics();
    graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
        RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    graphics.drawImage(image, 0, 0, width, height, null);
    graphics.dispose();
    return scaled;
  }

  /**
   * The part of the image from (x, y), of the size; what lies outside the image is left empty, as
   * in a tile at the image's right or bottom edge.
   */
  static BufferedImage crop(BufferedImage image, int x, int y, int width, int height) {
    int w = Math.min(width, image.getWidth() - x);
    int h = Math.min(height, image.getHeight() - y);
    BufferedImage part = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = part.createGraphics();
    graphics.drawImage(image, 0, 0, w, h, x, y, x + w, y + h, null);
    graphics.dispose();
    return part;
  }

  /**
   * The number of levels of the image's pyramid: level 0 fits in one tile, each next level is
   * twice as large, and the last is the full image.
   */
  static int levels(BufferedImage image) {
    int levels = 1;
    int width = image.getWidth();
    int height = image.getHeight();
    while (width > TILE_SIZE || height > TILE_SIZE) {
      width = (width + 1) / 2;
      height = (height + 1) / 2;
      levels++;
    }
    return levels;
  }

  /** The image at a level of its pyramid. */
  static BufferedImage level(BufferedImage image, int level) {
    int shift = levels(image) - 1 - level;
    int width = image.getWidth();
    int height = image.getHeight();
    for (int i = 0; i < shift; i++) {
      width = (width + 1) / 2;
      height = (height + 1) / 2;
    }
    return shift == 0 ? image : scale(image, width, height);
  }

  static cultural.mobile.TileInfo tileInfo(BufferedImage image) {
    cultural.mobile.TileInfo info = new cultural.mobile.TileInfo()
        .setTileWidth(TILE_SIZE).setTileHeight(TILE_SIZE);
    for (int level = 0; level < levels(image); level++) {
      BufferedImage scaled = level(image, level);
      int tilesX = (scaled.getWidth() + TILE_SIZE - 1) / TILE_SIZE;
      int tilesY = (scaled.getHeight() + TILE_SIZE - 1) / TILE_SIZE;
      info.addPyramidLevel(new cultural.mobile.PyramidLevel()
          .setNumTilesX(tilesX).setNumTilesY(tilesY)
          .setEmptyPelsX(tilesX * TILE_SIZE - scaled.getWidth())
          .setEmptyPelsY(tilesY * TILE_SIZE - scaled.getHeight()));
    }
    return info;
  }

  /** The tile at column x and row y of level z, or null outside the level. */
  static byte[] tile(BufferedImage image, int x, int y, int z) throws IOException {
    if (z < 0 || z >= levels(image)) {
      return null;
    }
    BufferedImage scaled = level(image, z);
    if (x < 0 || y < 0 || x * TILE_SIZE >= scaled.getWidth() || y * TILE_SIZE >= scaled.getHeight()) {
      return null;
    }
    return png(crop(scaled, x * TILE_SIZE, y * TILE_SIZE, TILE_SIZE, TILE_SIZE));
  }

  private Images() {}
}
