/*
 * Fetches the signed-in user's information straight from the network sourcer, with no local store
 * involved. The response body is parsed on providerExecutor, and the returned future fails when
 * the body lacks user information.
 */
package com.google.android.apps.cultural.content.provider;

import com.google.android.apps.cultural.content.sourcer.SourceEntry;
import com.google.android.apps.cultural.content.sourcer.resource.NetworkSourcer;
import com.google.android.apps.cultural.content.sourcer.resource.ResourceNameBuilder;
import com.google.android.apps.cultural.network.MobileServiceRequests;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protos.micro.cultural;

import java.io.IOException;

/** Gets what the server knows of the signed-in user; never stored. */
public class UserInformationProvider {

  private final NetworkSourcer networkSourcer;
  private final ListeningExecutorService providerExecutor;

  public UserInformationProvider(
      NetworkSourcer networkSourcer, ListeningExecutorService providerExecutor) {
    this.networkSourcer = networkSourcer;
    this.providerExecutor = providerExecutor;
  }

  /** Fails when the server's answer carries no user information. */
  public ListenableFuture<cultural.mobile.GetUserInformationResponse> getUserInformation() {
    // Exhibit id, hash and locale are null because the request belongs to no exhibit. The entry
    // carries the encoded request as its bytes.
    SourceEntry sourceEntry = new SourceEntry(null, null, null,
        ResourceNameBuilder.getUserInformationName(), SourceEntry.Type.NETWORK_REQUEST,
        MobileServiceRequests.forGetUserInformation().toByteArray());
    // apply runs on providerExecutor only after the network future succeeds. A network failure
    // passes through to the returned future unchanged.
    return Futures.transform(networkSourcer.get(sourceEntry),
        new AsyncFunction<byte[], cultural.mobile.GetUserInformationResponse>() {
          @Override
          public ListenableFuture<cultural.mobile.GetUserInformationResponse> apply(byte[] data)
              throws IOException {
            cultural.mobile.MobileResponse.ResponseBody body =
                new cultural.mobile.MobileResponse.ResponseBody();
            // An exception thrown while merging or checking the body fails the returned future
            // rather than reaching the caller directly.
            body.mergeFrom(data);
            if (!body.hasGetUserInformation()) {
              throw new IOException("No user information");
            }
            return Futures.immediateFuture(body.getGetUserInformation());
          }
        }, providerExecutor);
  }
}
