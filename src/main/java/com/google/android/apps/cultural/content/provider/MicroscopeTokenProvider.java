/*
 * Fetches an asset's microscope token from the network. A request carrying the asset id is wrapped
 * in a SourceEntry at UI priority and sent through the network sourcer, and the reply is parsed on
 * providerExecutor. A plain token is returned directly. A protected token is decoded by the
 * security util, and its parameters version is compared with the current parameters, triggering a
 * refresh when they differ. A reply with no token gives a null result instead of an error.
 */
package com.google.android.apps.cultural.content.provider;

import android.util.Log;

import com.google.android.apps.cultural.content.ResourceKey;
import com.google.android.apps.cultural.content.sourcer.SourceEntry;
import com.google.android.apps.cultural.content.sourcer.resource.NetworkSourcer;
import com.google.android.apps.cultural.content.sourcer.resource.ResourceNameBuilder;
import com.google.android.apps.cultural.util.MicroscopeSecurityUtil;
import com.google.android.apps.cultural.util.execution.Prioritized;
import com.google.common.base.Preconditions;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protos.micro.cultural.mobile.GetMicroscopeParametersResponse.MicroscopeParameters;
import com.google.protos.micro.cultural.mobile.GetMicroscopeTokenRequest;
import com.google.protos.micro.cultural.mobile.MobileRequest.RequestBody;
import com.google.protos.micro.cultural.mobile.MobileResponse.ResponseBody;

import java.security.GeneralSecurityException;

/** Provides microscope tokens */
public class MicroscopeTokenProvider {

  private static final String TAG = "ci.MicroscopeTokenProvider";

  private static final String LOCALE_EMPTY = "";

  private final MicroscopeParametersProvider parametersProvider;
  private final ListeningExecutorService providerExecutor;
  private final NetworkSourcer networkSourcer;
  private final MicroscopeSecurityUtil securityUtil;

  public MicroscopeTokenProvider(
      MicroscopeParametersProvider parametersProvider,
      NetworkSourcer networkSourcer,
      ListeningExecutorService providerExecutor,
      MicroscopeSecurityUtil securityUtil) {
    // Each dependency is checked at construction, so a null one throws immediately instead of at
    // first use.
    this.parametersProvider = Preconditions.checkNotNull(parametersProvider);
    this.networkSourcer = Preconditions.checkNotNull(networkSourcer);
    this.providerExecutor = Preconditions.checkNotNull(providerExecutor);
    this.securityUtil = Preconditions.checkNotNull(securityUtil);
  }

  /** Retrieves the token */
  public ListenableFuture<String> getToken(ResourceKey resourceKey) {
    // Convenience overload that takes the exhibit id, exhibit hash and asset id from the key.
    return getToken(
        resourceKey.getExhibitId(), resourceKey.getExhibitHash(), resourceKey.getAssetId());
  }

  public ListenableFuture<String> getToken(String exhibitId, String exhibitHash, String assetId) {
    RequestBody request = new RequestBody();
    request.setGetMicroscopeToken(new GetMicroscopeTokenRequest().setAssetId(assetId));

    SourceEntry sourceEntry =
        new SourceEntry(
            exhibitId,
            exhibitHash,
            LOCALE_EMPTY,
            ResourceNameBuilder.getImageTokenName(assetId),
            SourceEntry.Type.DATA,
            request.toByteArray(),
            Prioritized.Priority.UI);
    // Try to get the token from the network
    final ListenableFuture<byte[]> rawData = networkSourcer.get(sourceEntry);
    // Parsing and any decoding run on providerExecutor rather than on the network thread.
    return Futures.transform(rawData, getDataFunction(), providerExecutor);
  }

  /**
   * Checks the reply in order. A reply without a token section gives null. A plain token wins over
   * a protected one if both are set. A protected token is decoded. If neither is present, the
   * result is null. Parse and decode errors fail the future.
   */
  private AsyncFunction<byte[], String> getDataFunction() {
    return new AsyncFunction<byte[], String>() {
      @Override
      public ListenableFuture<String> apply(byte[] data)
          throws InvalidProtocolBufferMicroException, GeneralSecurityException {
        final ResponseBody responseBody = new ResponseBody();
        responseBody.mergeFrom(data);
        if (!responseBody.hasGetMicroscopeToken()) {
          return Futures.immediateFuture(null);
        }
        if (responseBody.getGetMicroscopeToken().hasToken()) {
          return Futures.immediateFuture(responseBody.getGetMicroscopeToken().getToken());
        }
        if (responseBody.getGetMicroscopeToken().hasProtectedToken()) {

          // Decode new token
          byte[] tokenBytes = securityUtil.decodeProtectedData(
              responseBody.getGetMicroscopeToken().getProtectedToken().toByteArray());

          // If the parameters are not up to date, we need to fetch them again
          Futures.addCallback(
              parametersProvider.getMicroscopeParameters(),
              new FutureCallback<MicroscopeParameters>() {
                @Override
                public void onFailure(Throwable t) {
                  Log.e(TAG, "Unable to get microscope parameters", t);
                }

                @Override
                public void onSuccess(MicroscopeParameters result) {
                  // Only a version mismatch triggers the refresh; equal versions leave the cached
                  // parameters as they are.
                  if (result.getVersion() !=
                        responseBody.getGetMicroscopeToken().getParametersVersion()) {
                    parametersProvider.refreshMicroscopeParameters();
                  }
                }
            }
          );

          // The decoded bytes become a String using the platform default charset.
          return Futures.immediateFuture(new String(tokenBytes));
        }
        return Futures.immediateFuture(null);
      }
    };
  }
}
