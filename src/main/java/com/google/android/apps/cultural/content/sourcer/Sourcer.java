package com.google.android.apps.cultural.content.sourcer;

import com.google.common.util.concurrent.ListenableFuture;

/** A source of the bytes of entries: the network, a cache or the database. */
public interface Sourcer {

  /** The bytes of the entry; null when the source doesn't hold it. */
  ListenableFuture<byte[]> get(SourceEntry sourceEntry);
}
