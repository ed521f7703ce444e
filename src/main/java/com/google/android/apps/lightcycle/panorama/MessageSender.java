package com.google.android.apps.lightcycle.panorama;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Sends messages, such as a button's click, to the subscribers of a GUI element. */
public class MessageSender {

  /** Receives the messages of a sender. */
  public interface MessageSubscriber {
    void message(int messageType, float value, String text);
  }

  private final List<MessageSubscriber> subscribers = new CopyOnWriteArrayList<>();

  public void subscribe(MessageSubscriber subscriber) {
    subscribers.add(subscriber);
  }

  protected void notifyAll(int messageType, float value, String text) {
    for (MessageSubscriber subscriber : subscribers) {
      subscriber.message(messageType, value, text);
    }
  }
}
