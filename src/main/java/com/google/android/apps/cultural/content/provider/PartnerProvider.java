package com.google.android.apps.cultural.content.provider;

import android.util.Log;

import com.google.android.apps.cultural.content.PartnerOverviewData;
import com.google.android.apps.cultural.content.provider.ResourceProvider.BaseStoreFunction;
import com.google.android.apps.cultural.content.provider.ResourceProvider.ProtoFunction;
import com.google.android.apps.cultural.content.provider.ResourceProvider.StoreFunction;
import com.google.android.apps.cultural.content.sourcer.DBSourcer;
import com.google.android.apps.cultural.content.sourcer.SourceEntry;
import com.google.android.apps.cultural.content.sourcer.resource.ResourceNameBuilder;
import com.google.android.apps.cultural.network.MobileServiceRequests;
import com.google.android.apps.cultural.util.SharedExtraPreconditions;
import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protos.micro.cultural.mobile.DynamicPartnerData;
import com.google.protos.micro.cultural.mobile.MobileResponse.ResponseBody;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/** Provides partner overview data. */
public class PartnerProvider {

  private static final String TAG = "ci.PartnerProvider";
  private static final boolean DEBUG = false;

  private final DBSourcer dbSourcer;
  private final ResourceProvider resourceProvider;
  private final Executor providerExecutor;

  /**
   * The db holds the serialized DynamicPartnerData. fromBytes throws on bytes that do not parse.
   */
  private static final StoreFunction<DynamicPartnerData> STORE_FUNCTION =
      new BaseStoreFunction<DynamicPartnerData>() {

        @Override
        public byte[] toBytes(DynamicPartnerData object) {
          return object.toByteArray();
        }

        @Override
        public DynamicPartnerData fromBytes(byte[] bytes) throws Exception {
          DynamicPartnerData data = new DynamicPartnerData();
          data.mergeFrom(bytes);
          return data;
        }
      };

  /**
   * Yields null when the response lacks the partner data section or its partner data.
   */
  private static final ProtoFunction<DynamicPartnerData> DATA_FUNCTION =
      new ProtoFunction<DynamicPartnerData>() {

        @Override
        public DynamicPartnerData extract(byte[] bytes) throws InvalidProtocolBufferMicroException {
          ResponseBody response = new ResponseBody();
          response.mergeFrom(bytes);

          if (!response.hasGetDynamicPartnerData()
              || !response.getGetDynamicPartnerData().hasPartnerData()) {
            // The response doesn't carry partner data.
            return null;
          }

          return response.getGetDynamicPartnerData().getPartnerData();
        }
      };

  private static final Function<DynamicPartnerData, PartnerOverviewData> PARTNER_DATA_FUNCTION =
      new Function<DynamicPartnerData, PartnerOverviewData>() {
        @Override
        public PartnerOverviewData apply(DynamicPartnerData data) {
          return new PartnerOverviewData(data);
        }
      };

  /**
   * Creates a {@link PartnerProvider}.
   *
   * @param dbSourcer The db sourcer used to get resources from the local database.
   * @param resourceProvider The resource provider used to get resources from the network.
   * @param providerExecutor is the executor where the final result of this provider will be
   *     computed.
   */
  public PartnerProvider(
      DBSourcer dbSourcer, ResourceProvider resourceProvider, Executor providerExecutor) {
    this.dbSourcer = dbSourcer;
    this.providerExecutor = providerExecutor;
    this.resourceProvider = resourceProvider;
  }

  /**
   * Gets Partner Data from the local database matching with specified locale. Expect to return a
   * success value that is null if the data cannot be loaded from the local database.
   */
  public ListenableFuture<PartnerOverviewData> getPartnerOverviewData(final String locale) {
    // Must be called on the provider thread, with a non-null locale.
    SharedExtraPreconditions.checkProviderThread();
    Preconditions.checkNotNull(locale);

    SourceEntry partnerDataRequest = createGetPartnerOverviewSourceEntry(locale, null);

    ListenableFuture<byte[]> storedPartnerData = dbSourcer.get(partnerDataRequest);
    return Futures.transform(
        storedPartnerData,
        new AsyncFunction<byte[], PartnerOverviewData>() {
          @Override
          public ListenableFuture<PartnerOverviewData> apply(byte[] data) throws Exception {
            // Missing db data completes with null rather than failing; bytes that do not parse
            // fail the future. No executor is given, so this runs on Guava's direct executor.
            if (data == null) {
              return Futures.immediateFuture(null);
            }
            DynamicPartnerData dynamicPartnerDataProto = STORE_FUNCTION.fromBytes(data);
            return Futures.immediateFuture(new PartnerOverviewData(dynamicPartnerDataProto));
          }
        });
  }

  /**
   * Refreshes the Partner Data matching with specified locale from the local database or the
   * network.
   */
  public ListenableFuture<PartnerOverviewData> refreshPartnerOverviewData(final String locale) {
    SharedExtraPreconditions.checkProviderThread();
    Preconditions.checkNotNull(locale);
    SourceEntry partnerDataRequest = createGetPartnerOverviewSourceEntry(locale, null);
    ListenableFuture<byte[]> storedDataFuture = dbSourcer.get(partnerDataRequest);
    // Blocks on the db read until it completes, on the provider thread.
    DynamicPartnerData localData = getLocalData(storedDataFuture);
    return getPartnerData(locale, localData);
  }

  /**
   * Requests the partner data from the network and returns the local data if there is any,
   * otherwise the network result.
   */
  private ListenableFuture<PartnerOverviewData> getPartnerData(
      final String locale, DynamicPartnerData localDynamicPartnerData) {

    // Sends the hash of the local partner data, if any, with the network request.
    String localPartnerDataHash = null;
    // The hash is sent only when local data exists and carries one; otherwise the request goes out
    // with a null hash.
    if (localDynamicPartnerData != null && localDynamicPartnerData.hasPartnerDataHash()) {
      localPartnerDataHash = localDynamicPartnerData.getPartnerDataHash();
    }
    SourceEntry partnerDataRequest =
        createGetPartnerOverviewSourceEntry(locale, localPartnerDataHash);

    // The network request is started even when local data exists, so it is always sent; only the
    // returned value is replaced by the local data.
    ListenableFuture<DynamicPartnerData> partnerDataFuture =
        resourceProvider.getFromNetworkAndSave(partnerDataRequest, STORE_FUNCTION, DATA_FUNCTION);

    // The local data takes precedence over the network result.
    if (localDynamicPartnerData != null) {
      partnerDataFuture = Futures.immediateFuture(localDynamicPartnerData);
    }
    return Futures.transform(partnerDataFuture, PARTNER_DATA_FUNCTION, providerExecutor);
  }

  /**
   * Returns null for a null future, a null payload, or any exception from waiting or parsing;
   * exceptions are logged.
   */
  private DynamicPartnerData getLocalData(Future<byte[]> localDataFuture) {
    if (localDataFuture == null) {
      return null;
    }

    try {
      byte[] localDataContent = localDataFuture.get();
      if (localDataContent == null) {
        return null;
      }

      return STORE_FUNCTION.fromBytes(localDataContent);
    } catch (Exception e) {
      Log.e(TAG, "The local partner data cannot be parsed.", e);
      return null;
    }
  }

  /** Create the SourceEntry for partner data. */
  static SourceEntry createGetPartnerOverviewSourceEntry(String locale, String partnerDataHash) {
    // Partner data has an empty exhibit id and hash and is sent as a NETWORK_REQUEST;
    // partnerDataHash may be null.
    return new SourceEntry(
        "", // no exhibit id for the partner data.
        "", // no exhibit hash for the partner data.
        locale,
        ResourceNameBuilder.getDynamicPartnerDataName(),
        SourceEntry.Type.NETWORK_REQUEST,
        MobileServiceRequests.forGetDynamicPartnerData(partnerDataHash).toByteArray());
  }
}
