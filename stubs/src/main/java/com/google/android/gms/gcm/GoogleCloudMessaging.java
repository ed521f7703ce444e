// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm), a messaging service that is
// not rebuilt: registration gives this app instance an id of its own for the sender, kept on the
// device, and messages are the intents that reach the app's receiver.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/** Registers the app for cloud messages and tells the kinds of messages apart. */
public class GoogleCloudMessaging {

  public static final String MESSAGE_TYPE_MESSAGE = "gcm";
  public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
  public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

  private static final String PREFERENCES = "gcm";

  private final Context context;

  private GoogleCloudMessaging(Context context) {
    this.context = context.getApplicationContext();
  }

  public static GoogleCloudMessaging getInstance(Context context) {
    return new GoogleCloudMessaging(context);
  }

  /** Returns this app instance's registration id for the senders. */
  public synchronized String register(String... senderIds) throws IOException {
    if (senderIds == null || senderIds.length == 0) {
      throw new IllegalArgumentException("No senderIds");
    }
    String key = String.join(",", senderIds);
    SharedPreferences preferences =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    String id = preferences.getString(key, null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      preferences.edit().putString(key, id).commit();
    }
    return id;
  }

  /** The type of a received message; plain messages carry none. */
  public String getMessageType(Intent intent) {
    String type = intent.getStringExtra("message_type");
    return type == null ? MESSAGE_TYPE_MESSAGE : type;
  }
}
