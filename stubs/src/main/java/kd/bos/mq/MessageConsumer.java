/*
 * Stand-in for the MQ host's consumer interface: the class that a queue's configuration names.
 */
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
