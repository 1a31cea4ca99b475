/*
 * Declares a chat connection's lifecycle calls and message sending.
 */
package com.belvomex.hubapp.chat;

public interface ChatManager {
    void start();

    void stop();

    void ensureConnected();

    void sendMessage(String toJabberId, String message);
}
