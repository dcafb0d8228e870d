package com.welvavia.rtc.api;

import com.welvavia.rtc.api.model.RtcPropertyAction;

public interface RtcMessageService {
  /**
   * Every callback has an empty default body, so implement only the ones needed.
   */
  interface Callback {
    default void onServiceStateChanged(Constants.MessageServiceState state, Constants.QResult reason) { };
    default void onUserMessage(long user, byte[] message) { };
    default void onSubscribeResult(String topic, Constants.QResult result) { };
    default void onTopicMessage(String topic, long user, byte[] message) { };
    default void onPropertyChanged(RtcPropertyAction[] actions) { };
  }

  /**
   * Callbacks go to the single object set here, which replaces any earlier one.
   */
  Constants.QResult setCallback(Callback callback);

  /**
   * 设置自定义属性
   *
   * @param key    属性key
   * @param value  属性值
   */
  Constants.QResult setProperty(String key, byte[] value);

  /**
   * 发送点对点消息
   *
   * @param userId       发送目标user id
   * @param message      消息内容
   */
  Constants.QResult sendMessage(long userId, byte[] message);

  /**
   * 广播消息
   *
   * @param message         消息内容
   * @param reliable        消息的可靠性
   */
  Constants.QResult broadcastMessage(byte[] message, boolean reliable);

  /**
   * 发布消息
   *
   * @param topic      主题
   * @param message    消息内容
   */
  Constants.QResult publish(String topic, byte[] message);

  /**
   * 订阅主题消息
   *
   * @param topic    主题
   */
  Constants.QResult subscribe(String topic);

  /**
   * 取消订阅主题消息
   *
   * @param topic    主题
   */
  Constants.QResult unsubscribe(String topic);
}
