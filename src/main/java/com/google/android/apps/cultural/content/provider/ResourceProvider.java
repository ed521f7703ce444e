package com.google.android.apps.cultural.content.provider;

import android.util.Log;

import com.google.android.apps.cultural.content.downloader.ExhibitDownloadTracker;
import com.google.android.apps.cultural.content.downloader.ExhibitDownloadTrackerProvider;
import com.google.android.apps.cultural.content.sourcer.SourceEntry;
import com.google.android.apps.cultural.content.sourcer.SourceEntryBuilder;
import com.google.android.apps.cultural.content.sourcer.WritableSourcer;
import com.google.android.apps.cultural.content.sourcer.resource.NetworkSourcer;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.android.apps.cultural.util.execution.Prioritized;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protos.micro.cultural;

import java.io.IOException;

import javax.annotation.Nullable;

/**
 * Provides data for a {@link SourceEntry}. Data is read from the local DB when present; otherwise
 * it is fetched from the network, extracted with a {@link ProtoFunction} and stored in the local DB
 * using a {@link StoreFunction}.
 *
 * <p>{@link ListenableFuture}s are returned from calls to network/DB, and the callers must invoke
 * these methods on the provider thread.
 */
public class ResourceProvider {
  /**
   * Stores and reads the bytes unchanged, so a local DB hit returns exactly what was saved after a
   * network fetch.
   */
  public static final StoreFunction<byte[]> IDENTITY_STORE_FUNCTION =
      new BaseStoreFunction<byte[]>() {
        @Override
        public byte[] toBytes(byte[] data) {
          SharedExtraPreconditions.checkProviderThread();
          return data;
        }

        @Override
        public byte[] fromBytes(byte[] file) {
          SharedExtraPreconditions.checkProviderThread();
          return file;
        }
      };
  /**
   * Passes network bytes through. A null input yields null, which the network path turns into an
   * IOException.
   */
  public static final ProtoFunction<byte[]> IDENTITY_PROTO_FUNCTION =
      new ProtoFunction<byte[]>() {
        @Override
        public byte[] extract(byte[] data) throws InvalidProtocolBufferMicroException {
          return data;
        }
      };

  private static final boolean DEBUG = false;
  private static final String TAG = "ResourceProvider";

  /**
   * Can convert to and from a {@link SourceEntry} representation of a type T. Used because not all
   * sources of data want to store data as protos.
   */
  interface StoreFunction<T> {
    /**
     * Builds the entry to save, copying the fields of the request entry and attaching the
     * serialized data.
     */
    SourceEntry toSourceEntry(@Nullable SourceEntry sourceToCopySourceEntry, @Nullable T data);

    /**
     * Transforms stored bytes into a T. Throws if it cannot.
     */
    @Nullable
    T fromBytes(@Nullable byte[] file) throws Exception;
  }

  /**
   * Base implementation of a {@link StoreFunction} for data types that are stored as bytes in the
   * DB but consumed as another type.
   */
  public static abstract class BaseStoreFunction<T> implements StoreFunction<T> {

    @Override
    public SourceEntry toSourceEntry(@Nullable SourceEntry src, @Nullable T data) {
      // toBytes runs before the builder copies src, so any check inside toBytes applies before
      // anything is stored.
      return new SourceEntryBuilder(src).setBytes(toBytes(data)).build();
    }

    abstract byte[] toBytes(T data);
  }

  /** Can extract from a data blob a T. Used because not all sources store data in protos. */
  public interface ProtoFunction<T> {
    /**
     * Extracts a proto from a byte array. Note: Can throw an
     * {@link InvalidProtocolBufferMicroException}.
     */
    @Nullable
    T extract(@Nullable byte[] data) throws InvalidProtocolBufferMicroException;
  }

  private final ListeningExecutorService providerExecutor;
  private final WritableSourcer localDataSourcer;
  private final NetworkSourcer networkSourcer;
  private final ExhibitDownloadTrackerProvider trackerProvider;

  public ResourceProvider(WritableSourcer localDataSourcer, NetworkSourcer networkSourcer,
      ListeningExecutorService providerExecutor, ExhibitDownloadTrackerProvider trackerProvider) {
    this.localDataSourcer = localDataSourcer;
    this.networkSourcer = networkSourcer;
    this.providerExecutor = providerExecutor;
    this.trackerProvider = trackerProvider;
  }

  /**
   * Retrieves the data associated |sourceEntry|. If it's already stored in the local db, fetch it
   * from there. Otherwise, fetch from the network and store in the db for future retrieval.
   */
  public <T> ListenableFuture<T> getData(final SourceEntry sourceEntry,
      final StoreFunction<T> storeFunction,
      final ProtoFunction<T> dataFunction) {
    SharedExtraPreconditions.checkProviderThread();
    Preconditions.checkNotNull(sourceEntry);
    Preconditions.checkNotNull(storeFunction);
    Preconditions.checkNotNull(dataFunction);

    // Wrap the result so we can control when the listeners are notified.
    final SettableFuture<T> result = SettableFuture.create();

    // Track the start of the download to prevent duplicated downloads.
    // A duplicate download returns the already tracked result, unless the request has UI
    // priority, in which case it goes on to read the local DB.
    boolean isHighPriority = networkSourcer.getPriority() == Prioritized.Priority.UI;
    ListenableFuture<T> existingDownload = null;
    // trackDownloadStart must run first. When it returns true (a new download, or no tracking),
    // the other checks are skipped. When the tracker refuses, a UI-priority request still reads
    // the local DB. So does a request whose tracked result is null. In both cases this result is
    // not registered with the tracker.
    if (!trackDownloadStart(sourceEntry, result) && !isHighPriority
        && (existingDownload = getTrackedDownload(sourceEntry)) != null) {
      // This is a duplicate download, we should use this instead of reading from the local DB.
      return existingDownload;
    }

    // The local DB is always checked before the network.
    ListenableFuture<byte[]> sourcerResult = localDataSourcer.get(sourceEntry);
    Futures.addCallback(sourcerResult, new FutureCallback<byte[]>() {
      @Override
      public void onFailure(Throwable error) {
        result.setException(error);
      }

      @Override
      public void onSuccess(@Nullable byte[] data) {
        // A null read means nothing is stored for this entry, so it is fetched and saved.
        if (data == null) {
          updateFromNetworkAndSave(result, sourceEntry, storeFunction, dataFunction);
        } else {
          try {
            // A null from fromBytes completes the future with null. It does not fall back to the
            // network.
            result.set(storeFunction.fromBytes(data));
          } catch (Exception e) {
            result.setException(e);
          }
        }
      }
    }, providerExecutor);

    return result;
  }

  /**
   * Always fetch the data from the network, without checking for locally stored data, and store
   * it in the local DB.
   */
  public <T> ListenableFuture<T> getFromNetworkAndSave(final SourceEntry sourceEntry,
      final StoreFunction<T> storeFunction,
      final ProtoFunction<T> dataFunction) {
    // Wrap the result so we can control when the listeners are notified.
    final SettableFuture<T> result = SettableFuture.create();
    // Skips both the DB read and download tracking. The provider-thread check happens inside
    // updateFromNetworkAndSave.
    updateFromNetworkAndSave(result, sourceEntry, storeFunction, dataFunction);
    return result;
  }

  /**
   * Track the start of downloading the file for |sourceEntry| and its completion. Returns false if
   * the tracker refuses to start the download.
   */
  private <T> boolean trackDownloadStart(SourceEntry sourceEntry, ListenableFuture<T> result) {
    // Without a tracker or an exhibit id, nothing is tracked. Returning true makes the caller
    // treat the request as a new download.
    if (trackerProvider != null && sourceEntry.exhibitId != null) {
      ExhibitDownloadTracker downloadTracker = trackerProvider.getTracker(sourceEntry.exhibitId,
          sourceEntry.exhibitHash);
      if (!downloadTracker.startDownload(sourceEntry.id, result)) {
        return false;
      }
      // Lets the tracker see the download finish, whether it succeeds or fails.
      Futures.addCallback(result, downloadTracker.createCallbackForDownload(sourceEntry.id),
          providerExecutor);
    }
    return true;
  }

  /** Returns the download result from tracker for the {@code sourceEntry} */
  @Nullable private <T> ListenableFuture<T> getTrackedDownload(SourceEntry sourceEntry) {
    // Uses the same conditions as trackDownloadStart. Untracked entries give null, so the caller
    // falls through to the DB.
    return trackerProvider != null && sourceEntry.exhibitId != null
        ? trackerProvider.getTracker(sourceEntry.exhibitId, sourceEntry.exhibitHash)
            .getDownloadResult(sourceEntry.id)
        : null;
  }

  /**
   * Fetches from the network, extracts a T, stores it locally and then completes result. Must run
   * on the provider thread.
   */
  private <T> void updateFromNetworkAndSave(final SettableFuture<T> result,
      final SourceEntry sourceEntry, final StoreFunction<T> storeFunction,
      final ProtoFunction<T> dataFunction) {
    SharedExtraPreconditions.checkProviderThread();
    ListenableFuture<byte[]> sourcerResult = networkSourcer.get(sourceEntry);
    Futures.addCallback(sourcerResult, new FutureCallback<byte[]>() {
      @Override
      public void onFailure(Throwable error) {
        result.setException(error);
      }

      @Override
      public void onSuccess(@Nullable byte[] data) {
        try {
          T proto = dataFunction.extract(data);
          // Nothing is stored for a null extraction, so the next request for this entry goes to
          // the network again.
          if (proto == null) {
            result.setException(new IOException("No data [" + sourceEntry + "]"));
          } else {
            SourceEntry outputSourceEntry = storeFunction.toSourceEntry(sourceEntry, proto);
            // The put is issued before result is set, so it starts before listeners are notified.
            localDataSourcer.put(outputSourceEntry);
            result.set(proto);
          }
        } catch (InvalidProtocolBufferMicroException e) {
          Log.e(TAG, "Error in parsing the proto [" + sourceEntry + "]", e);
          result.setException(e);
        }
      }
    }, providerExecutor);
  }

  @Nullable
  public static cultural.mobile.Resource getResource(@Nullable byte[] bytes)
      throws InvalidProtocolBufferMicroException {
    cultural.mobile.MobileResponse.ResponseBody responseBody =
        new cultural.mobile.MobileResponse.ResponseBody();
    responseBody.mergeFrom(bytes);
    // A response without a get-resource part or without a resource gives null rather than an
    // exception.
    if (!responseBody.hasGetResource() || !responseBody.getGetResource().hasResource()) {
      return null;
    }
    return responseBody.getGetResource().getResource();
  }
}
