/*
 * Runs an XMPP chat client through Smack on a dedicated handler thread and mirrors chat messages
 * and the contact roster into the app's content providers. The public methods only post messages
 * to that thread. The inner ChatHandler then does all network and database work there and keeps
 * the connection, roster and last credentials as thread-confined state. start must run first
 * because it creates mHandler, and the other calls do nothing while mHandler is null. Failed
 * connects are retried after 30 seconds when a network is up, or else when a connectivity
 * broadcast reports one, and messages stored unsent while offline go out after the next successful
 * login.
 */
package com.belvomex.hubapp.chat;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.belvomex.hubapp.Constants;
import com.belvomex.hubapp.auth.Session;
import com.belvomex.hubapp.provider.ChatProvider;
import com.belvomex.hubapp.provider.RosterProvider;

import java.util.Collection;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.DelayInformation;

public class XmppChatManager implements ChatManager
{

    private static final String TAG = "XmppChatManager";

    /**
     * Set in start only after the handler thread exists, and torn down by handleClose on that
     * thread; stays null if the thread could not start.
     */
    private SmackAndroid mSmack;
    private final Session mSession;
    private final Context mContext;
    private final ContentResolver mContentResolver;
    private final ConnectivityManager mConnectivityManager;

    /**
     * Null until startHandlerThread succeeds, so every public method except start checks it and
     * silently drops the request before start or after a failed start.
     */
    private Handler mHandler;

    /**
     * Codes dispatched by ChatHandler.handleMessage: MESSAGE_CONNECT carries Credentials, or null
     * from the retry paths; MESSAGE_SEND carries a ChatMessage; MESSAGE_CLOSE carries nothing.
     */
    private static final int MESSAGE_CONNECT = 0;
    private static final int MESSAGE_CLOSE = 1;
    private static final int MESSAGE_SEND = 2;

    public XmppChatManager(final Context context, final Session session)
    {
        // The application context is kept because the handler thread registers receivers and sends
        // broadcasts for as long as the manager lives, independent of any single Activity.
        mContext = context.getApplicationContext();
        mSession = session;

        mConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mContentResolver = context.getContentResolver();
    }

    /**
     * Each call creates a new handler thread and replaces mHandler, while an earlier thread keeps
     * running until it handles a MESSAGE_CLOSE.
     */
    public void start()
    {
        try
        {
            startHandlerThread();
        }
        catch (IllegalStateException ex)
        {
            Log.e(TAG, "Couldn't start handler thread. Chat won't work.", ex);
            return;
        }

        // Smack is only initialised once the thread is known to be running, so a failed thread
        // start returns before any Smack setup.
        mSmack = SmackAndroid.init(mContext);

        // Without credentials nothing connects here; ensureConnected can post the connect later
        // once the session has them.
        if (mSession.hasCredentials())
        {
            // offload network stuff to the handler thread
            Message message = mHandler.obtainMessage(MESSAGE_CONNECT,
                    new Credentials(mSession.getUserId(), mSession.getPassword()));
            mHandler.sendMessage(message);
        }
    }

    /**
     * Can be called repeatedly: handleConnect returns early when already authenticated with equal
     * credentials, so a redundant request costs only a queued message.
     */
    public void ensureConnected()
    {
        if (mSession.hasCredentials() && mHandler != null)
        {
            // offload network stuff to the handler thread
            Message message = mHandler.obtainMessage(MESSAGE_CONNECT,
                    new Credentials(mSession.getUserId(), mSession.getPassword()));
            mHandler.sendMessage(message);
        }
    }

    public void stop()
    {
        if (mHandler != null)
        {
            // offload network stuff to the handler thread
            Message message = mHandler.obtainMessage(MESSAGE_CLOSE);
            // Put at the front so the close runs before queued connects or sends; anything still
            // queued behind it is discarded when handleClose quits the looper.
            mHandler.sendMessageAtFrontOfQueue(message);
        }
    }

    /**
     * handleSend always records the message in the chat provider, but sends it right away only
     * when the connection is authenticated.
     */
    public void sendMessage(final String to, final String message)
    {
        if (mHandler != null)
        {
            // offload network stuff to the handler thread
            Message chatMessage = mHandler.obtainMessage(MESSAGE_SEND, new ChatMessage(to, message));
            mHandler.sendMessage(chatMessage);
        }
    }

    /**
     * HandlerThread.getLooper blocks until the new thread has prepared its looper and returns null
     * only if the thread is not alive, which is the case turned into an exception here.
     */
    private void startHandlerThread() throws IllegalStateException
    {
        HandlerThread thread = new HandlerThread("XmppChatManager-Handler");
        thread.start();
        Looper looper = thread.getLooper();

        if (looper == null)
        {
            throw new IllegalStateException("could not start handler thread: no looper");
        }

        mHandler = new Handler(looper, new ChatHandler());
    }

    /**
     * A snapshot of the session's user id and password taken when the request is posted, so later
     * session changes do not alter a queued connect.
     */
    private static class Credentials
    {
        public String userId;
        public String password;

        public Credentials(final String userId, final String password)
        {
            this.userId = userId;
            this.password = password;
        }

        /**
         * Equal when both sides have both fields null, or when both fields are non-null and match.
         * A mixed value such as a userId with a null password matches nothing, itself included, so
         * handleConnect then always reconnects.
         */
        @Override
        public boolean equals(Object other)
        {
            boolean equal = false;

            if (other instanceof Credentials)
            {
                Credentials otherCredentials = (Credentials) other;

                if ((userId == null && otherCredentials.userId == null && password == null
                        && otherCredentials.password == null) || (userId != null && userId.equals(otherCredentials.userId)
                        && password != null && password.equals(otherCredentials.password)))
                {
                    equal = true;
                }
            }

            return equal;
        }
    }

    /**
     * Recipient address and body handed from sendMessage to the handler thread.
     */
    private static class ChatMessage
    {
        public String mTo;
        public String mMessage;

        public ChatMessage(final String to, final String message)
        {
            mTo = to;
            mMessage = message;
        }
    }

    /**
     * All fields are used only on the handler thread except mBroadcastReceiverRegistered. That one
     * is volatile because onReceive, on a receiver registered without a handler, runs on the main
     * thread and writes it.
     */
    private class ChatHandler implements Handler.Callback
    {
        private XMPPConnection mConnection;
        private Roster mRoster;
        /**
         * Set by handleClose; afterwards any late connect, including a delayed 30-second retry, is
         * ignored.
         */
        private boolean mQuit;
        /**
         * Last credentials used to log in; retry messages carry a null obj and reuse these.
         */
        private Credentials mCredentials;

        private volatile boolean mBroadcastReceiverRegistered;
        private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // see if we're now online again
                if (deviceIsOnline())
                {
                    Log.d(TAG, "Network is back up. Retrying connection.");
                    mHandler.sendEmptyMessage(MESSAGE_CONNECT);
                    mContext.unregisterReceiver(this);
                    mBroadcastReceiverRegistered = false;
                }
            }
        };

        private RosterListener mRosterListener = new RosterListener() {
            @Override
            public void entriesAdded(Collection<String> addresses)
            {
                Log.d(TAG, "Roster listener got " + addresses.size() + " new entries.");

                for (String address : addresses)
                {
                    // Addresses the roster no longer returns an entry for are skipped rather than
                    // written.
                    RosterEntry rosterEntry = mRoster.getEntry(address);

                    if (rosterEntry != null)
                    {
                        updateDbRosterEntry(rosterEntry);
                    }
                }
            }

            public void entriesUpdated(Collection<String> addresses)
            {
                Log.d(TAG, "Roster listener got " + addresses.size() + " updated entries.");

                for (String address : addresses)
                {
                    RosterEntry rosterEntry = mRoster.getEntry(address);

                    if (rosterEntry != null)
                    {
                        updateDbRosterEntry(rosterEntry);
                    }
                }
            }

            public void entriesDeleted(Collection<String> addresses)
            {
                Log.d(TAG, "Roster listener got " + addresses.size() + " deleted entries.");

                for (String address : addresses)
                {
                    // Rows are removed by exact jid; an address with no row just deletes nothing.
                    deleteDbRosterEntry(address);
                }
            }

            public void presenceChanged(Presence presence)
            {
                // presence changes are ignored
            }
        };

        @Override
        public boolean handleMessage(Message msg)
        {
            // Unrecognized codes return false, which tells Handler the message was not handled.
            boolean success = true;

            switch (msg.what)
            {
                case MESSAGE_CONNECT:
                    handleConnect((Credentials) msg.obj);
                    break;
                case MESSAGE_CLOSE:
                    handleClose();
                    break;
                case MESSAGE_SEND:
                    handleSend((ChatMessage) msg.obj);
                    break;
                default:
                    Log.w(TAG, "Handler got unrecognized message type: " + msg.what);
                    success = false;
            }

            return success;
        }

        private void handleConnect(Credentials credentials)
        {
            if (mQuit)
            {
                return;
            }

            // A null argument comes from a retry path; with nothing stored from an earlier connect
            // there is nothing to log in with.
            if (credentials == null && mCredentials == null)
            {
                Log.w(TAG, "Can't connect to XMPP server: no credentials.");
                return;
            }

            // if we are already connected & authenticated with the same credentials, do nothing
            if (mConnection != null && mConnection.isAuthenticated()
                    && (credentials == null || credentials.equals(mCredentials)))
            {
                Log.d(TAG, "Already connected with the given credentials.");
                return;
            }

            // A retry keeps the stored credentials; only an explicit request replaces them.
            if (credentials != null)
            {
                mCredentials = credentials;
            }

            // shutdown and re-create the connection
            disconnectSafely();

            AndroidConnectionConfiguration config = null;

            try
            {
                config = new AndroidConnectionConfiguration("chat.messaging.example", Constants.CHAT_PORT);
            }
            catch (XMPPException ex)
            {
                Log.e(TAG, "Couldn't create XMPP configuration. Chat won't start.", ex);
                return;
            }

            // Smack's own reconnection is turned off so that only this class's retry paths
            // (30-second delay or the connectivity receiver) schedule new attempts.
            config.setCompressionEnabled(false);
            config.setReconnectionAllowed(false);

            mConnection = new XMPPConnection(config);

            // connect
            try
            {
                mConnection.connect();
            }
            catch (XMPPException | IllegalArgumentException e)
            {
                Log.w(TAG, "Couldn't connect to XMPP server.", e);
                handleConnectionFailure();
                return;
            }

            // connect can return without throwing yet leave the connection down; that case takes
            // the same retry path as an exception.
            if (!mConnection.isConnected())
            {
                Log.w(TAG, "Couldn't connect to XMPP server (but there was no exception).");
                handleConnectionFailure();
            }
            else
            {
                // Smack takes a connection listener only once connected.
                addConnectionListener();

                // we can start listening to any incoming messages now
                startListeningToChats();

                // authenticate
                try
                {
                    mConnection.login(mCredentials.userId, mCredentials.password);
                }
                catch (XMPPException ex)
                {
                    Log.w(TAG, "Couldn't authenticate with XMPP server.", ex);
                    // Unlike a connection failure, an authentication failure retries after 30
                    // seconds whether or not a network is up.
                    disconnectSafely();
                    handleAuthenticationFailure();
                    return;
                }

                Log.i(TAG, "Successfully connected to and authenticated with XMPP server.");

                // start watching our roster for any changes
                mRoster = mConnection.getRoster();
                startWatchingRoster();

                // send any messages we queued while we were offline
                sendOfflineMessages();
            }
        }

        private void handleClose()
        {
            disconnectSafely();

            if (mBroadcastReceiverRegistered)
            {
                // Only unregistered when registered, since unregistering a receiver that is not
                // registered throws IllegalArgumentException.
                mContext.unregisterReceiver(mBroadcastReceiver);
            }

            if (mSmack != null)
            {
                mSmack.onDestroy();
            }

            mQuit = true;

            // terminate this message handling thread (mHandler may already be a new one's)
            Looper.myLooper().quit();
        }

        private void handleSend(ChatMessage chatMessage)
        {
            try
            {
                // send the message via smack
                org.jivesoftware.smack.packet.Message smackMessage = new org.jivesoftware.smack.packet.Message(chatMessage.mTo,
                        org.jivesoftware.smack.packet.Message.Type.chat);
                smackMessage.setBody(chatMessage.mMessage);

                // if we're currently connected & authenticated, send the message
                if (mConnection != null && mConnection.isAuthenticated())
                {
                    // add it to the local chat history database (outgoing) and mark it as sent
                    addChatMessageToDb(1, chatMessage.mTo, chatMessage.mMessage, 1,
                            System.currentTimeMillis(), smackMessage.getPacketID());
                    mConnection.sendPacket(smackMessage);
                }
                else
                {
                    // if we're not currently connected/authenticated then don't send it: once connected,
                    // the offline messages are sent then

                    // but write it to the DB (outgoing, not yet sent) so that the UI shows it right away
                    addChatMessageToDb(1, chatMessage.mTo, chatMessage.mMessage, 0,
                            System.currentTimeMillis(), smackMessage.getPacketID());
                }
            }
            catch (Exception ex)
            {
                // The broad catch keeps a failure in building, storing or sending one message from
                // escaping handleMessage on the handler thread.
                Log.e(TAG, "Error sending chat message", ex);
            }
        }

        /**
         * Tolerates a null or already closed connection. mConnection itself is kept, so later
         * isAuthenticated checks read the closed connection's state.
         */
        private void disconnectSafely()
        {
            if (mRoster != null)
            {
                mRoster.removeRosterListener(mRosterListener);
                mRoster = null;
            }

            if (mConnection != null && mConnection.isConnected())
            {
                mConnection.disconnect();
            }
        }

        private void addConnectionListener()
        {
            // Only an error close acts: handleConnectionFailure just posts a delayed connect or
            // registers the receiver, so the retry itself still runs on the handler thread.
            mConnection.addConnectionListener(new ConnectionListener() {
                @Override
                public void connectionClosed()
                {
                    // only connectionClosedOnError is handled
                }

                @Override
                public void connectionClosedOnError(Exception ex)
                {
                    Log.w(TAG, "XMPP connection closed with error.", ex);
                    handleConnectionFailure();
                }

                @Override
                public void reconnectingIn(int seconds)
                {
                    // we use our own reconnection logic
                }

                @Override
                public void reconnectionSuccessful()
                {
                    // we use our own reconnection logic
                }

                @Override
                public void reconnectionFailed(Exception ex)
                {
                    // we use our own reconnection logic
                }
            });
        }

        private void startWatchingRoster()
        {
            // The listener is attached before the full reload, and the reload then brings the
            // provider in line with the whole current roster.
            Roster roster = mConnection.getRoster();
            roster.addRosterListener(mRosterListener);
            reloadDbRoster(roster);
        }

        private void startListeningToChats()
        {
            PacketTypeFilter filter = new PacketTypeFilter(org.jivesoftware.smack.packet.Message.class);

            mConnection.addPacketListener(new PacketListener() {
                public void processPacket(Packet packet)
                {
                    if (packet instanceof org.jivesoftware.smack.packet.Message)
                    {
                        org.jivesoftware.smack.packet.Message message = (org.jivesoftware.smack.packet.Message) packet;
                        String chatMessage = message.getBody();

                        // Message packets with a null or empty body are ignored entirely, and
                        // error-type ones are only logged.
                        if (!TextUtils.isEmpty(chatMessage))
                        {
                            if (message.getType() == org.jivesoftware.smack.packet.Message.Type.error)
                            {
                                if (Log.isLoggable(TAG, Log.ERROR))
                                {
                                    Log.e(TAG, "got XMPP error message for chat message: " + chatMessage);
                                }
                            }
                            else
                            {
                                // if the message was delayed, use the timestamp from the original message
                                // rather than now
                                long messageTs;
                                // Offline-stored messages carry the legacy delay extension
                                // (element x in the jabber:x:delay namespace), and its stamp gives
                                // the original send time.
                                DelayInformation delayInfo = (DelayInformation) message.getExtension("x", "jabber:x:delay");

                                if (delayInfo != null)
                                {
                                    messageTs = delayInfo.getStamp().getTime();
                                }
                                else
                                {
                                    // undelayed messages use the time they were received
                                    messageTs = System.currentTimeMillis();
                                }

                                // incoming message, unread
                                addChatMessageToDb(0, getJabberId(message.getFrom()), chatMessage,
                                        0, messageTs, message.getPacketID());

                                // ChatNotificationReceiver posts it, unless an open chat window
                                // takes the ordered broadcast first
                                Intent notification = new Intent("com.belvomex.hubapp.CHAT_NOTIFICATION");
                                notification.setPackage(mContext.getPackageName());
                                notification.putExtra("alert", chatMessage);
                                notification.putExtra("userId", getJabberId(message.getFrom()).split("@")[0]);
                                mContext.sendOrderedBroadcast(notification, null);
                            }
                        }
                    }
                }
            }, filter);
        }

        /**
         * An address without a slash is returned whole, only lowercased.
         */
        private String getJabberId(final String fullJid)
        {
            // extract the bare jabber ID from a full one or just a regular address (strip the XMPP resource):
            // someone@host.example/tablet -> someone@host.example
            return fullJid.split("/")[0].toLowerCase();
        }

        /**
         * delivery_status lands in the read column; for incoming rows 0 means unread, and for
         * outgoing rows 0 means not yet sent.
         */
        private void addChatMessageToDb(int direction, final String jid, final String message, int delivery_status, long ts,
                final String packetId)
        {
            ContentValues values = new ContentValues();

            values.put("from_me", direction);
            values.put("jid", jid);
            values.put("message", message);
            values.put("read", delivery_status);
            values.put("date", ts);
            values.put("pid", packetId);

            mContentResolver.insert(ChatProvider.CONTENT_URI, values);
        }

        /**
         * Upserts every roster entry, then deletes provider rows whose jid is not in the roster.
         * With an empty roster the block is skipped, so no rows are deleted.
         */
        private void reloadDbRoster(Roster roster)
        {
            Log.d(TAG, "Reloading " + roster.getEntries().size() + " roster entries.");

            if (!roster.getEntries().isEmpty())
            {
                StringBuilder where = new StringBuilder("jid").append(" NOT IN (");
                boolean firstLoop = true;

                // add all roster entries to DB
                for (RosterEntry rosterEntry : roster.getEntries())
                {
                    // add/update entry in provider
                    updateDbRosterEntry(rosterEntry);

                    // keep track of entries, so we can remove orphaned ones
                    if (firstLoop)
                    {
                        firstLoop = false;
                    }
                    else
                    {
                        where.append(", ");
                    }

                    // escape single quotes for the SQL literal
                    where.append("'").append(String.valueOf(rosterEntry.getUser()).replace("'", "''")).append("'");
                }

                where.append(')');

                int deleted = mContentResolver.delete(RosterProvider.CONTENT_URI, where.toString(), null);
                Log.d(TAG, "Deleted " + deleted + " roster entries.");
            }
        }

        private void updateDbRosterEntry(final RosterEntry rosterEntry)
        {
            ContentValues values = getContentValuesForRosterEntry(rosterEntry);

            // Acts as an upsert keyed on jid: update first, and insert only when no row matched.
            int rowsUpdated = mContentResolver.update(RosterProvider.CONTENT_URI, values, "jid = ?", new String[] {
                    rosterEntry.getUser()});

            if (rowsUpdated == 0)
            {
                addDbRosterEntry(values);
            }
            else
            {
                Log.d(TAG, "Updated roster entry " + rosterEntry.getUser());
            }
        }

        private void addDbRosterEntry(final ContentValues rosterEntryValues)
        {
            Uri insertedUri = mContentResolver.insert(RosterProvider.CONTENT_URI, rosterEntryValues);
            Log.d(TAG, "Inserted roster entry: " + insertedUri);
        }

        private void deleteDbRosterEntry(String jid)
        {
            int rowsDeleted = mContentResolver.delete(RosterProvider.CONTENT_URI, "jid = ?", new String[] {
                    jid});

            if (rowsDeleted > 0)
            {
                Log.d(TAG, "Deleted roster entry " + jid);
            }
        }

        /**
         * Only the jid column is written, so updating an existing row rewrites the same value and
         * mostly serves as the existence check.
         */
        private ContentValues getContentValuesForRosterEntry(final RosterEntry entry)
        {
            ContentValues values = new ContentValues();

            values.put("jid", entry.getUser());

            return values;
        }

        private void handleConnectionFailure()
        {
            // figure out if we're able to connect to the internet or not
            // if we are then schedule a retry for 30 seconds from now
            // if not, set up a BroadcastReceiver to listen for changes to the network state
            if (deviceIsOnline())
            {
                Log.w(TAG, "Connection to chat failed even though network is available. Scheduling retry.");
                // The empty message has a null obj, so the retry logs in again with the stored
                // credentials.
                mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT, TimeUnit.SECONDS.toMillis(30));
            }
            else
            {
                Log.i(TAG, "Network is down. Waiting for it to come back up.");

                // The flag keeps repeated failures during one outage from registering the receiver
                // more than once.
                if (!mBroadcastReceiverRegistered)
                {
                    mBroadcastReceiverRegistered = true;
                    mContext.registerReceiver(mBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                }
            }
        }

        private void handleAuthenticationFailure()
        {
            // for authentication failure, retry in 30 seconds
            mHandler.sendEmptyMessageDelayed(MESSAGE_CONNECT, TimeUnit.SECONDS.toMillis(30));
        }

        private boolean deviceIsOnline()
        {
            NetworkInfo activeNetwork = mConnectivityManager.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        }

        /**
         * Each queued row is marked sent and given the new packet id before sendPacket, and the
         * cursor is closed in finally even if a send throws.
         */
        private void sendOfflineMessages()
        {
            // find any outgoing chat messages that were written while we were offline and send them
            String[] projection = new String[] {"_id", "jid", "message"};
            String selection = "from_me = 1 AND read = 0";

            Cursor cursor = null;

            try
            {
                cursor = mContentResolver.query(ChatProvider.CONTENT_URI, projection, selection, null, null);

                if (cursor != null)
                {
                    while (cursor.moveToNext())
                    {
                        long id = cursor.getLong(cursor.getColumnIndex("_id"));
                        String jid = cursor.getString(cursor.getColumnIndex("jid"));
                        String message = cursor.getString(cursor.getColumnIndex("message"));

                        org.jivesoftware.smack.packet.Message smackMessage = new org.jivesoftware.smack.packet.Message(jid,
                                org.jivesoftware.smack.packet.Message.Type.chat);
                        smackMessage.setBody(message);

                        // update the packet ID and mark the message as sent
                        ContentValues values = new ContentValues();
                        values.put("read", 1);
                        values.put("pid", smackMessage.getPacketID());
                        // Addresses the single row by its _id, so only that message's read and pid
                        // values change.
                        Uri rowUri = Uri.parse("content://com.belvomex.hubapp.provider.Chats/chats/" + id);
                        mContentResolver.update(rowUri, values, null, null);

                        // send the message
                        mConnection.sendPacket(smackMessage);
                    }
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
    }
}
