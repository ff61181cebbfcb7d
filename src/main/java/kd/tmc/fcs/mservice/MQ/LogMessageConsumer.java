/*
 * The consumer that the MQ host's queue configuration names for log messages. A message is a map
 * with "type" and "data"; it is handed, with its id, the resend flag and the acker, to the first
 * log consumer whose canApply accepts the type. A type that none accepts is logged and
 * acknowledged, so it is not redelivered.
 */
package kd.tmc.fcs.mservice.MQ;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public class LogMessageConsumer implements MessageConsumer {

	private static Log logger = LogFactory.getLog(LogMessageConsumer.class);

	private static final List<IMessageConsumer> CONSUMERS = Arrays.asList(new BankLogConsumer(), new RepeatLogConsumer(),
			new TdaLogConsumer());

	@Override
	public void onMessage(Object message, String messageId, boolean resend, MessageAcker acker) {
		String type = (String) ((Map<String, Object>) message).get("type");
		for (IMessageConsumer consumer : CONSUMERS) {
			if (consumer.canApply(type)) {
				consumer.onMessage(message, messageId, resend, acker);
				return;
			}
		}
		logger.warn("no consumer for message {} of type {}", messageId, type);
		acker.ack(messageId);
	}
}
