// Stand-in for the micro protobuf runtime (com.google.protobuf.micro), which is not served: the
// exception thrown when bytes are not a valid encoding of the message being read.
package com.google.protobuf.micro;

import java.io.IOException;

/** Thrown when parsing bytes that are not a valid protocol message. */
public class InvalidProtocolBufferMicroException extends IOException {

  public InvalidProtocolBufferMicroException(String description) {
    super(description);
  }
}
