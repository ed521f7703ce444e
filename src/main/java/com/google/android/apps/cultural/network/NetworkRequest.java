package com.google.android.apps.cultural.network;

import com.google.common.base.Preconditions;
import com.google.protos.micro.cultural;

/** One message of a batch sent to the server. */
public class NetworkRequest {

  final cultural.mobile.MobileRequest request;

  public NetworkRequest(cultural.mobile.MobileRequest request) {
    this.request = Preconditions.checkNotNull(request);
  }
}
