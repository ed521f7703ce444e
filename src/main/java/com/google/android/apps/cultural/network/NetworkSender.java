package com.google.android.apps.cultural.network;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.protos.micro.cultural;

import java.util.Collection;

/** Sends batches of requests to the server. */
public interface NetworkSender {

  /**
   * Sends the requests in one exchange. Each reply is set on the response future at its place;
   * the returned future tells how the whole exchange ended.
   */
  ListenableFuture<NetworkResponse> sendRequests(
      Collection<NetworkRequest> networkRequests,
      Collection<SettableFuture<NetworkResponse>> networkResponses);

  /** The device header sent with each exchange. */
  cultural.mobile.Device getDeviceHeader();
}
