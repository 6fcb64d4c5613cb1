// Stand-in of the host platform: a message-queue consumer.
package kd.bos.mq;

/**
 * Receives the messages of a queue.
 */
public interface MessageConsumer {

    void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
