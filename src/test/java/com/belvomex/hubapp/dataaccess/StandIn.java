/*
 * Helpers for tests that talk to the locally started servers: a port check, unique emails, an
 * AccountManager sign-in, and two waits. One wait drives a HubServer callback by idling the main
 * looper. The other sends a Volley request through a private queue. Every wait is bounded by 30
 * seconds, and a failure the server reports is rethrown to the test.
 */
package com.belvomex.hubapp.dataaccess;

import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.android.volley.ExecutorDelivery;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.android.volley.toolbox.RequestFuture;

import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * For tests against the servers that stubs/server/servers.sh starts (the README's test command
 * starts them): without them the tests fail at once.
 */
public final class StandIn {
    /**
     * Static helpers only; no instances.
     */
    private StandIn() {
    }

    public static void requireRunning() {
        boolean up;
        try (Socket socket = new Socket()) {
            // A one-second connect timeout; any failure, such as a refused connection or a
            // timeout, counts as not running.
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 1000);
            up = true;
        } catch (Exception e) {
            up = false;
        }
        String message = "backend stand-in not running (stubs/server/servers.sh start)";
        assertTrue(message, up);
    }

    public static String uniqueEmail(String name) {
        // The name, a dot and the first 8 hex characters of a random UUID, so each call gives a
        // new address with the same domain.
        return name + "." + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
    }

    /** The account that sign-in leaves in the AccountManager, which HubServer(Context) reads. */
    public static void signIn(Context context, String userId, String password) {
        AccountManager manager = AccountManager.get(context);
        // Every account of this type is removed first, so exactly one remains and
        // HubServer(Context) cannot pick up an earlier user.
        for (Account account : manager.getAccountsByType("com.belvomex.hub")) {
            manager.removeAccountExplicitly(account);
        }
        manager.addAccountExplicitly(new Account(userId, "com.belvomex.hub"), password, null);
    }

    /** Runs one of HubServer's callback methods; its result comes through the main looper. */
    public static <T> T await(Consumer<HubServer.HubServerCallback<T>> call) throws Exception {
        AtomicReference<Object[]> result = new AtomicReference<>();
        // The callback stores a value-and-exception pair; a non-null array marks completion even
        // when both entries are null.
        call.accept((value, ex) -> result.set(new Object[] { value, ex }));
        long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(30);
        while (result.get() == null && System.currentTimeMillis() < end) {
            // Robolectric holds main-looper tasks until idled, so without this the callback posted
            // there would never run.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (result.get() == null) {
            throw new AssertionError("no callback");
        }
        if (result.get()[1] != null) {
            // A reported error is rethrown as an Exception, so tests can catch HubServer's own
            // exception types.
            throw (Exception) result.get()[1];
        }
        @SuppressWarnings("unchecked")
        T value = (T) result.get()[0];
        return value;
    }

    /** Sends a Volley request the app builds, answered on the network thread, and waits. */
    public static <T> T send(RequestFuture<T> future, Request<T> request) throws Exception {
        // No cache and one network thread; ExecutorDelivery with Runnable::run delivers on that
        // thread, so the future completes without the main looper.
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()), 1,
                new ExecutorDelivery(Runnable::run));
        queue.start();
        try {
            // Linking the request lets the future cancel it.
            future.setRequest(queue.add(request));
            return future.get(30, TimeUnit.SECONDS);
        } finally {
            // Stopped in finally, so a timeout or error does not leave the network thread running.
            queue.stop();
        }
    }
}
