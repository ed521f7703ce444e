package com.google.android.apps.cultural.content.provider;

import com.google.android.apps.cultural.content.sourcer.SourceEntry;
import com.google.android.apps.cultural.content.sourcer.resource.ResourceNameBuilder;
import com.google.android.apps.cultural.network.MobileServiceResourceRequests;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.micro.InvalidProtocolBufferMicroException;
import com.google.protos.micro.cultural.mobile.Resource;

/** Gets the audio files of exhibits: from the local store, else from the server, then stored. */
public class AudioProvider {
  private static final String LOCALE_EMPTY = "";

  private static final ResourceProvider.ProtoFunction<byte[]> GET_AUDIO_BYTES_FUNCTION =
      new ResourceProvider.ProtoFunction<byte[]>() {
        @Override
        public byte[] extract(byte[] data) throws InvalidProtocolBufferMicroException {
          Resource resource = ResourceProvider.getResource(data);
          // Null when the response has no audio data; the network path then fails.
          return (resource != null && resource.hasAudio() && resource.getAudio().hasData())
              ? resource.getAudio().getData().toByteArray() : null;
        }
      };

  private final ResourceProvider resourceProvider;

  public AudioProvider(ResourceProvider resourceProvider) {
    this.resourceProvider = resourceProvider;
  }

  /** The bytes of the audio file, keyed by its id within the exhibit. */
  public ListenableFuture<byte[]> getAudio(String exhibitId, String exhibitHash, String audioId) {
    SourceEntry sourceEntry = new SourceEntry(exhibitId, exhibitHash, LOCALE_EMPTY,
        ResourceNameBuilder.getAudioAssetName(audioId), SourceEntry.Type.DATA,
        MobileServiceResourceRequests.forAudio(exhibitId, exhibitHash, audioId).toByteArray());
    return resourceProvider.getData(
        sourceEntry, ResourceProvider.IDENTITY_STORE_FUNCTION, GET_AUDIO_BYTES_FUNCTION);
  }
}
