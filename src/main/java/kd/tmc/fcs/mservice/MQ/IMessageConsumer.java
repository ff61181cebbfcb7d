/*
 * A consumer of one or more log message types: canApply says whether it takes a type, and the
 * MQ dispatcher hands each message it takes to onMessage.
 */
package kd.tmc.fcs.mservice.MQ;

import kd.bos.mq.MessageConsumer;

public interface IMessageConsumer extends MessageConsumer {

    boolean canApply(String type);
}
