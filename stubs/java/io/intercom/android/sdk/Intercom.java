/*
 * Stand-in for the Intercom messenger SDK. The real SDK needs Intercom's servers, an app's
 * credentials and many AndroidX libraries; this keeps only what the app calls: the unread
 * conversation count with its listeners, and a messenger that marks the conversations read.
 */
package io.intercom.android.sdk;

import java.util.ArrayList;
import java.util.List;

public class Intercom {
    private static final Intercom CLIENT = new Intercom();
    private final List<UnreadConversationCountListener> listeners = new ArrayList<>();
    private int unreadCount;

    public static Intercom client() {
        return CLIENT;
    }

    public synchronized void addUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeUnreadConversationCountListener(UnreadConversationCountListener listener) {
        listeners.remove(listener);
    }

    public synchronized int getUnreadConversationCount() {
        return unreadCount;
    }

    /** Opening the messenger shows every conversation, so none stays unread. */
    public void displayMessenger() {
        setUnreadCount(0);
    }

    /** What the SDK's connection does when support answers: one more unread conversation. */
    public void receiveConversation() {
        setUnreadCount(getUnreadConversationCount() + 1);
    }

    private void setUnreadCount(int count) {
        List<UnreadConversationCountListener> toTell;
        synchronized (this) {
            if (count == unreadCount) {
                return;
            }
            unreadCount = count;
            toTell = new ArrayList<>(listeners);
        }
        for (UnreadConversationCountListener listener : toTell) {
            listener.onCountUpdate(count);
        }
    }
}
