// Stand-in of the host platform: acknowledges or refuses a queue message.
package kd.bos.mq;

/**
 * Tells the queue whether a message was consumed.
 */
public interface MessageAcker {

    void ack(String messageId);

    void deny(String messageId);
}
