package com.belvomex.hubapp.log;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Flushes queued log lines to a remote log service during a sync. onPerformSync reads every row
 * from the local log table oldest first and writes them as newline-terminated lines over a TLS
 * socket. Only after a successful send does it delete rows up to the last timestamp sent, so a
 * failed send leaves the queue intact. The database is shared with the logger through the
 * singleton helper, which hands each caller its own reference to close.
 */
public class RemoteLogSyncAdapter extends AbstractThreadedSyncAdapter {

	private static final String TAG = "RemoteLogSyncAdapter";
	private static final String LOGENTRIES_TOKEN = "YOUR_LOGENTRIES_TOKEN";
	/**
	 * Timestamps are written in UTC at minute precision with a numeric zone offset.
	 */
	private static final SimpleDateFormat LOG_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mmZ");
	static {
		LOG_DATE_FORMAT.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
	}
	private static final Charset UTF8 = Charset.forName("UTF-8");
	/**
	 * Column order matters, because getQueuedMessages reads index 0 as the timestamp and index 1
	 * as the text.
	 */
	private static final String[] COLUMNS = new String[] {
		RemoteLogDbHelper.KEY_TIMESTAMP,
		RemoteLogDbHelper.KEY_MESSAGE,
	};
	
	private final RemoteLogDbHelper dbHelper;
	
	public RemoteLogSyncAdapter(Context context, boolean autoInitialize) {
		super(context, autoInitialize);
		
		// Both constructors use the process-wide helper, so this adapter and the logger's handler
		// open the same database.
		dbHelper = RemoteLogDbHelper.getInstance(context);
	}

	public RemoteLogSyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
		super(context, autoInitialize, allowParallelSyncs);
		
		dbHelper = RemoteLogDbHelper.getInstance(context);
	}

	@Override
	public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
		List<LogMessage> messages = getQueuedMessages();
		// When nothing is queued or the read failed, no connection is opened.
		if(messages.isEmpty())
			return;
		
		try {
			sendLogs(messages);
			// Deletion runs only after sendLogs returns without throwing. Any exception skips it,
			// and the messages remain for the next sync.
			removeQueuedLogs(messages);
			Log.i(TAG, "successfully flushed " + messages.size() + " messages");
		}
		catch(Exception ex) {
			Log.e(TAG, "error sending queued logs", ex);
		}
	}
	
	private List<LogMessage> getQueuedMessages() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<LogMessage> messages = new ArrayList<LogMessage>();
		try {
			db = dbHelper.getReadableDatabase();
			// Ordered by timestamp ascending so the last element carries the newest timestamp,
			// which removeQueuedLogs relies on.
			cursor = db.query(RemoteLogDbHelper.TABLE_NAME, COLUMNS, null, null, null, null, RemoteLogDbHelper.KEY_TIMESTAMP);
			while(cursor.moveToNext()) {
				messages.add(new LogMessage(cursor.getLong(0), cursor.getString(1)));
			}
		}
		catch(Exception ex) {
			Log.e(TAG, "couldn't read queued messages", ex);
			// A read error is reported as an empty list, which onPerformSync treats as nothing to
			// send.
			return Collections.emptyList();
		}
		finally {
			// The cursor is closed before the database reference it came from.
			if(cursor != null)
				cursor.close();
			if(db != null)
				db.close();			
		}

		return messages;
	}
	
	@SuppressWarnings("resource")
	private void sendLogs(List<LogMessage> messages) throws Exception {
		// An empty trust store is loaded to satisfy the factory's constructor. The layered socket
		// used below comes from the SSL context built inside EasySSLSocketFactory.
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, null);
		SSLSocketFactory sf = new EasySSLSocketFactory(trustStore);
		sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
		
		Socket s = null;
		SSLSocket ssls = null;
		OutputStream out = null;
		try {
			s = new Socket("api.logentries.com", 20000);
			// TLS is layered over the already connected plain socket with autoClose false, so the
			// plain socket is closed separately in the finally block.
			ssls = (SSLSocket)sf.createSocket(s, "api.logentries.com", 20000, false);
			ssls.setTcpNoDelay(true);
			out = ssls.getOutputStream();
			for(LogMessage m : messages) {
				// Each line is the token, the UTC time, then the text with newlines swapped for
				// U+2028, so a multi-line message such as a stack trace stays on one line. The
				// trailing newline ends the entry.
				byte[] msg = (LOGENTRIES_TOKEN + " " + LOG_DATE_FORMAT.format(new Date(m.timestamp)) + " " + m.text.replace('\n', '\u2028') + "\n").getBytes(UTF8);
				out.write(msg);
			}
			out.flush();
		}
		catch(Exception ex) {
			Log.e(TAG, "error sending logs", ex);
			// Rethrown so that onPerformSync skips deletion.
			throw ex;
		}
		finally {
			if(out != null) {
				try {
					out.close();
				}
				catch(IOException ex) { }
			}
			
			if(ssls != null) {
				try {
					ssls.close();
				}
				catch(IOException ex) { }
			}
			
			// The plain socket is closed last, after the TLS layer on top of it.
			if(s != null && !s.isClosed()) {
				try {
					s.close();
				}
				catch(IOException ex) { }
			}
		}
	}
	
	private void removeQueuedLogs(List<LogMessage> messages) throws Exception {
		// Because messages are sorted by timestamp, the last one holds the newest, and every row
		// at or before it is deleted in one statement.
		long lastMessageTimestamp = messages.get(messages.size() - 1).timestamp;
		SQLiteDatabase db = null;
		try {
			db = dbHelper.getWritableDatabase();
			db.delete(RemoteLogDbHelper.TABLE_NAME,
					RemoteLogDbHelper.KEY_TIMESTAMP + " <= ?",
					new String[] { String.valueOf(lastMessageTimestamp) });
		}
		catch(Exception ex) {
			// Delete failures are only logged, so the rows stay queued and are sent again on the
			// next sync.
			Log.e(TAG, "error removing logs", ex);
		}
		finally {
			if(db != null)
				db.close();
		}
	}
	
	/**
	 * One queued row, holding epoch milliseconds and the message text.
	 */
	private static class LogMessage {
		long timestamp;
		String text;
		
		LogMessage(long timestamp, String text) {
			this.timestamp = timestamp;
			this.text = text;
		}
	}
	
    /**
     * Builds TLS sockets from a context that uses the platform's default key and trust managers,
     * then runs the configured hostname verifier against the target host.
     */
    class EasySSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        
        public EasySSLSocketFactory(KeyStore keystore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(keystore);
            
            // platform default key and trust managers
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            // Verification runs on the new socket before it is returned, and a mismatch throws and
            // ends the send.
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Returns an unconnected socket from the same TLS context.
            return sslContext.getSocketFactory().createSocket();
        }
    }
}
