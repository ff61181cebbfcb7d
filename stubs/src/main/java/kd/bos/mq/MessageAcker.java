/*
 * Stand-in for the MQ host's acknowledgement callback.
 */
package kd.bos.mq;

public interface MessageAcker {

    void ack(String messageId);

    void deny(String messageId);
}
