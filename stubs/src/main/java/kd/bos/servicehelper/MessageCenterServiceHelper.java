/*
 * Stand-in for the platform's message centre: prints each message sent to a user and keeps it.
 */
package kd.bos.servicehelper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MessageCenterServiceHelper {

    private static final List<String> SENT = new CopyOnWriteArrayList<>();

    public static void sendMessage(long receiverId, String title, String content) {
        String message = "to user " + receiverId + ": " + title + " " + content;
        System.out.println("message " + message);
        SENT.add(message);
    }

    public static List<String> getSentMessages() {
        return SENT;
    }
}
