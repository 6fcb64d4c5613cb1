// Stand-in of the host platform: the message centre, filing messages in memory.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * Files sent messages with ids from a sequence and marks retracted ones. The host reads them back
 * with getMessages() and isRetracted(id).
 */
public class MessageCenterServiceHelper {

    private static final AtomicLong SEQUENCE = new AtomicLong();
    private static final Map<Long, MessageInfo> MESSAGES = new LinkedHashMap<>();
    private static final Set<Long> RETRACTED = new LinkedHashSet<>();

    public static long sendMessage(MessageInfo messageInfo) {
        long id = SEQUENCE.incrementAndGet();
        synchronized (MESSAGES) {
            MESSAGES.put(id, messageInfo);
        }
        return id;
    }

    public static void retractMessage(Long messageId) {
        synchronized (MESSAGES) {
            if (MESSAGES.containsKey(messageId)) {
                RETRACTED.add(messageId);
            }
        }
    }

    /** Host side: the filed messages, in the order they were sent. */
    public static List<MessageInfo> getMessages() {
        synchronized (MESSAGES) {
            return new ArrayList<>(MESSAGES.values());
        }
    }

    /** Host side: whether the message with this id was retracted. */
    public static boolean isRetracted(long messageId) {
        synchronized (MESSAGES) {
            return RETRACTED.contains(messageId);
        }
    }

    /** Host side: forgets every filed message. */
    public static void clear() {
        synchronized (MESSAGES) {
            MESSAGES.clear();
            RETRACTED.clear();
        }
    }
}
