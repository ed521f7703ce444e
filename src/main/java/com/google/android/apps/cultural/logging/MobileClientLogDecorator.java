package com.google.android.apps.cultural.logging;

import com.google.protos.micro.cultural;

/** Adds what identifies the client to a log before it is sent. */
public interface MobileClientLogDecorator {

  void decorate(cultural.logs.MobileClientLog log);
}
