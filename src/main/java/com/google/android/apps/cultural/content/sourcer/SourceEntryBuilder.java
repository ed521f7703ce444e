package com.google.android.apps.cultural.content.sourcer;

/** Builds a {@link SourceEntry} from a copy of another one, with some of its parts replaced. */
public class SourceEntryBuilder {

  private String exhibitId;
  private String exhibitHash;
  private String locale;
  private String id;
  private SourceEntry.Type type;
  private int maxAgeSeconds = -1;
  private byte[] bytes;

  /** Starts from a copy of the entry, or from nothing when it is null. */
  public SourceEntryBuilder(SourceEntry src) {
    if (src != null) {
      exhibitId = src.exhibitId;
      exhibitHash = src.exhibitHash;
      locale = src.locale;
      id = src.id;
      type = src.type;
      maxAgeSeconds = src.maxAgeSeconds;
      bytes = src.bytes;
    }
  }

  public SourceEntryBuilder setBytes(byte[] bytes) {
    this.bytes = bytes;
    return this;
  }

  public SourceEntryBuilder setHash(String exhibitHash) {
    this.exhibitHash = exhibitHash;
    return this;
  }

  public SourceEntry build() {
    return new SourceEntry(exhibitId, exhibitHash, locale, id, type, maxAgeSeconds, bytes);
  }
}
