/*
 * Fetches image tiles for the zoomable microscope view, either one tile at a time or by
 * prefetching every tile visible at an asset's saved zoom state. Both paths go through the private
 * getTile. It builds a SourceEntry that names the tile and carries the serialized tile request. It
 * then reads the tile through the database resource provider when prefetching, or from the db
 * sourcer with a fallback to the cache resource provider for a single tile. Secured assets first
 * wait for the microscope parameters. These seed the per-tile token and are passed to prepareTile,
 * which handles every result before it is returned.
 */
package com.google.android.apps.cultural.content.provider;

import android.util.Log;

import com.google.android.apps.cultural.content.MicroscopeZoomAssetData;
import com.google.android.apps.cultural.content.ResourceKey;
import com.google.android.apps.cultural.content.sourcer.SourceEntry;
import com.google.android.apps.cultural.content.sourcer.WritableSourcer;
import com.google.android.apps.cultural.content.sourcer.resource.ResourceNameBuilder;
import com.google.android.apps.cultural.network.MobileServiceResourceRequests;
import com.google.android.apps.cultural.util.MicroscopePyramidUtil;
import com.google.android.apps.cultural.util.MicroscopePyramidUtil.VisibleTileFunction;
import com.google.android.apps.cultural.util.MicroscopeSecurityUtil;
import com.google.android.apps.cultural.util.execution.Prioritized.Priority;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protos.micro.cultural;
import com.google.protos.micro.cultural.mobile.GetMicroscopeParametersResponse.MicroscopeParameters;
import com.google.protos.micro.cultural.mobile.PyramidLevel;
import com.google.protos.micro.cultural.mobile.TileInfo;

import java.security.GeneralSecurityException;

/** Provider that retrieves microscope tiles */
public class MicroscopeTileProvider {

  /**
   * Pulls the image bytes out of a serialized Resource. It returns null when getResource yields
   * nothing or when the resource has no microscope tile with an image, so callers see a null tile
   * rather than a failure.
   */
  private static final ResourceProvider.ProtoFunction<byte[]> PROTO_FUNCTION =
      new ResourceProvider.ProtoFunction<byte[]>() {

        @Override
        public byte[] extract(byte[] data) throws InvalidProtocolBufferMicroException {
          cultural.mobile.Resource resource = ResourceProvider.getResource(data);
          if (resource != null
              && resource.hasMicroscopeTile()
              && resource.getMicroscopeTile().hasImage()) {
            return resource.getMicroscopeTile().getImage().toByteArray();
          }
          return null;
        }
      };

  private static final String TAG = "ci.MicroscopeTileProvider";
  private static final boolean DEBUG = false;

  private static final String LOCALE_EMPTY = "";

  private final MicroscopeParametersProvider parametersProvider;
  private final ResourceProvider dbResourceProvider;
  private final ResourceProvider cacheResourceProvider;
  private final WritableSourcer dbSourcer;
  private final ListeningExecutorService providerExecutor;
  private final MicroscopeSecurityUtil microscopeUtil;
  /**
   * The smaller screen side, used as both width and height of a square viewport when working out
   * visible tiles; for example, a 1080x1920 screen gives 1080.
   */
  private final int screenSize;

  /**
   * Zoom levels 0 and 1 share a priority, and every value from 4 upward falls into
   * MICROSCOPE_4PLUS, as does any negative value.
   */
  private static Priority priorityForZoomLevel(int zoomLevel) {
    switch (zoomLevel) {
      case 0:
      case 1:
        return Priority.MICROSCOPE_01;
      case 2:
        return Priority.MICROSCOPE_2;
      case 3:
        return Priority.MICROSCOPE_3;
      default:
        return Priority.MICROSCOPE_4PLUS;
    }
  }

  public MicroscopeTileProvider(
      WritableSourcer dbSourcer,
      ResourceProvider dbResourceProvider,
      ResourceProvider cacheResourceProvider,
      MicroscopeParametersProvider parametersProvider,
      ListeningExecutorService providerExecutor,
      MicroscopeSecurityUtil microscopeUtil,
      int screenWidth,
      int screenHeight) {
    this.dbSourcer = dbSourcer;
    this.dbResourceProvider = dbResourceProvider;
    this.cacheResourceProvider = cacheResourceProvider;
    this.parametersProvider = parametersProvider;
    this.providerExecutor = providerExecutor;
    this.microscopeUtil = microscopeUtil;
    this.screenSize = Math.min(screenWidth, screenHeight);
  }

  /** Retrieves the specified tile */
  public ListenableFuture<byte[]> getTile(
      final MicroscopeZoomAssetData imageAssetData,
      final int column,
      final int row,
      final int zoom,
      final String assetToken) {
    final ResourceKey resource = imageAssetData.getResourceKey();
    // Secured assets wait for the parameters future, then pass the asset token on so a tile token
    // is computed. Unsecured assets skip the wait and pass null parameters and a null token, so no
    // token is computed. Both paths use storeInDb false: database first, then cache.
    if (imageAssetData.isSecured()) {
      return Futures.transform(
          parametersProvider.getMicroscopeParameters(),
          new AsyncFunction<MicroscopeParameters, byte[]>() {
            @Override
            public ListenableFuture<byte[]> apply(MicroscopeParameters parameters) throws Exception {
              return getTile(
                  parameters,
                  resource.getExhibitId(),
                  resource.getExhibitHash(),
                  imageAssetData.getImageUrl(),
                  column,
                  row,
                  zoom,
                  assetToken,
                  false /* storeInDb */);
            }
          },
          providerExecutor);
    }

    return getTile(
        null,
        resource.getExhibitId(),
        resource.getExhibitHash(),
        imageAssetData.getImageUrl(),
        column,
        row,
        zoom,
        null,
        false /* storeInDb */);
  }

  /**
   * Configures a pyramid helper with the tile info, a square screenSize viewport and the asset's
   * saved zoom, then requests each visible tile with storeInDb true. Nothing is returned to the
   * caller, and the method can return before any tile has loaded.
   */
  public void storeAllVisibleTiles(
      final MicroscopeZoomAssetData imageAssetData, TileInfo tileInfo, final String assetToken) {
    final ResourceKey resource = imageAssetData.getResourceKey();
    final MicroscopePyramidUtil pyramidManager = new MicroscopePyramidUtil();
    pyramidManager.setTileInfo(tileInfo);
    pyramidManager.setDimensions(screenSize, screenSize);
    pyramidManager.restoreState(imageAssetData.getMicroscopeZoom());

    if (imageAssetData.isSecured()) {
      // Secured prefetches require a token up front, so a missing one throws NullPointerException
      // before anything is scheduled.
      Preconditions.checkNotNull(assetToken);
      // The tile requests are issued only after the parameters arrive, on providerExecutor.
      Futures.transform(
          parametersProvider.getMicroscopeParameters(),
          new AsyncFunction<MicroscopeParameters, Void>() {

            @Override
            public ListenableFuture<Void> apply(MicroscopeParameters parameters) throws Exception {
              loadAllVisibleTiles(imageAssetData, resource, pyramidManager, parameters, assetToken);
              return Futures.immediateCheckedFuture(null);
            }
          },
          providerExecutor);
    } else {
      loadAllVisibleTiles(imageAssetData, resource, pyramidManager, null, null);
    }
  }

  private ListenableFuture<byte[]> getTile(
      final MicroscopeParameters parameters,
      String exhibitId,
      String exhibitHash,
      String imageUrl,
      int column,
      int row,
      int zoom,
      String assetToken,
      boolean storeInDb) {
    String tileToken = null;
    // A tile token is derived only when an asset token is supplied. In that case parameters must
    // be non-null, because computeToken combines them with the url, column, row and zoom.
    if (assetToken != null) {
      Preconditions.checkNotNull(parameters);
      tileToken = assetToken;
      tileToken = computeToken(parameters, imageUrl, column, row, zoom, tileToken);
    }
    // Keys the tile by exhibit, an empty locale and a name built from url, column, row and zoom.
    // The payload is the network request, including the tile token, which is null for unsecured
    // tiles. Priority follows the zoom level, so tiles at zoom 2 outrank nothing at 4 or higher
    // only through the Priority ordering.
    SourceEntry sourceEntry =
        new SourceEntry(
            exhibitId,
            exhibitHash,
            LOCALE_EMPTY,
            ResourceNameBuilder.getImageTileName(imageUrl, column, row, zoom),
            SourceEntry.Type.DATA,
            MobileServiceResourceRequests.forMicroscopeTile(
                    exhibitId, exhibitHash, imageUrl, column, row, zoom, tileToken)
                .toByteArray(),
            priorityForZoomLevel(zoom));
    final ListenableFuture<byte[]> rawData;
    // The prefetch path reads or fetches through dbResourceProvider, storing the raw bytes
    // unchanged and extracting them with the prepareTile-wrapping function.
    if (storeInDb) {
      rawData =
          dbResourceProvider.getData(
              sourceEntry,
              ResourceProvider.IDENTITY_STORE_FUNCTION,
              getAsyncTileFromProto(parameters));
    } else {
      // The single-tile path returns a non-null database hit as-is. Only on a miss does it go to
      // the cache provider, which extracts the image with PROTO_FUNCTION.
      final ListenableFuture<byte[]> localData = dbSourcer.get(sourceEntry);
      // If not found in db, fetch the tile from network and store it in cache.
      rawData =
          Futures.transform(
              localData,
              new AsyncFunction<byte[], byte[]>() {

                @Override
                public ListenableFuture<byte[]> apply(byte[] input) throws Exception {
                  if (input != null) {
                    return Futures.immediateCheckedFuture(input);
                  }
                  return cacheResourceProvider.getData(
                      sourceEntry, ResourceProvider.IDENTITY_STORE_FUNCTION, PROTO_FUNCTION);
                }
              },
              providerExecutor);
    }
    // Whichever path produced the bytes, they pass through prepareTile on providerExecutor, with
    // null parameters for unsecured tiles. A GeneralSecurityException thrown there fails the
    // returned future.
    return Futures.transform(
        rawData,
        new AsyncFunction<byte[], byte[]>() {
          @Override
          public ListenableFuture<byte[]> apply(byte[] rawData) throws Exception {
            return Futures.immediateCheckedFuture(prepareTile(parameters, rawData));
          }
        },
        providerExecutor);
  }

  /**
   * Wraps PROTO_FUNCTION with prepareTile. A security exception is logged and becomes a null tile
   * instead of propagating, because extract may only throw protocol buffer exceptions.
   */
  private ResourceProvider.ProtoFunction<byte[]> getAsyncTileFromProto(
      final MicroscopeParameters parameters) {
    return new ResourceProvider.ProtoFunction<byte[]>() {
      @Override
      public byte[] extract(byte[] raw) throws InvalidProtocolBufferMicroException {
        try {
          return prepareTile(parameters, PROTO_FUNCTION.extract(raw));
        } catch (GeneralSecurityException e) {
          Log.e(TAG, "Security exception while preparing tile", e);
          return null;
        }
      }
    };
  }

  /**
   * Overridable hook that delegates tile preparation to the security util.
   */
  protected byte[] prepareTile(MicroscopeParameters parameters, byte[] rawTileBytes)
      throws GeneralSecurityException {
    return microscopeUtil.prepareMicroscopeTile(parameters, rawTileBytes);
  }

  /**
   * Overridable hook that delegates per-tile token derivation to the security util, seeded by the
   * asset token.
   */
  protected String computeToken(MicroscopeParameters parameters,
      String url, int column, int row, int zoom, String assetToken) {
    return microscopeUtil.computeTileToken(parameters, url, column, row, zoom, assetToken);
  }

  /**
   * The pyramid helper calls back once per visible tile with its column, row and zoom, and the
   * level argument goes unused. Each callback starts a storing getTile whose future is not kept.
   */
  private void loadAllVisibleTiles(
      final MicroscopeZoomAssetData imageAssetData,
      final ResourceKey resource,
      final MicroscopePyramidUtil pyramidManager,
      final MicroscopeParameters parameters,
      final String assetToken) {
    pyramidManager.executeForVisibleTiles(
        new VisibleTileFunction() {
          @Override
          public void call(PyramidLevel level, int column, int row, int zoom) {
            getTile(
                parameters,
                resource.getExhibitId(),
                resource.getExhibitHash(),
                imageAssetData.getImageUrl(),
                column,
                row,
                zoom,
                assetToken,
                true /* storeInDb */);
          }
        });
  }
}
