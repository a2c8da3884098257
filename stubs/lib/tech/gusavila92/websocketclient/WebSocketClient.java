// Stand-in for tech.gusavila92's java-android-websocket-client: the same callbacks, with the socket work done by Java-WebSocket.
package tech.gusavila92.websocketclient;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

/**
 * A WebSocket client whose callbacks run on the socket's own thread. A failed connect or a lost
 * connection is reported once through onException; a close frame from the server through
 * onCloseReceived. isRunning is true while the connection is open.
 */
public abstract class WebSocketClient {

    public volatile boolean isRunning;

    private final org.java_websocket.client.WebSocketClient socket;
    private volatile boolean failed;
    private volatile boolean closedHere;

    public WebSocketClient(URI uri) {
        socket = new org.java_websocket.client.WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                isRunning = true;
                WebSocketClient.this.onOpen();
            }

            @Override
            public void onMessage(String message) {
                onTextReceived(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                onBinaryReceived(toArray(bytes));
            }

            @Override
            public void onWebsocketPing(org.java_websocket.WebSocket conn, Framedata f) {
                super.onWebsocketPing(conn, f);
                onPingReceived(toArray(f.getPayloadData()));
            }

            @Override
            public void onWebsocketPong(org.java_websocket.WebSocket conn, Framedata f) {
                onPongReceived(toArray(f.getPayloadData()));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                isRunning = false;
                if (closedHere || failed) return;
                if (code == CloseFrame.NORMAL || code == CloseFrame.GOING_AWAY) {
                    onCloseReceived();
                } else {
                    fail(new IOException("Connection closed: " + code + " " + reason));
                }
            }

            @Override
            public void onError(Exception ex) {
                isRunning = false;
                if (closedHere) return;
                fail(ex);
            }
        };
    }

    private void fail(Exception e) {
        if (failed) return;
        failed = true;
        onException(e);
    }

    private static byte[] toArray(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        return data;
    }

    public abstract void onOpen();

    public abstract void onTextReceived(String message);

    public abstract void onBinaryReceived(byte[] data);

    public abstract void onPingReceived(byte[] data);

    public abstract void onPongReceived(byte[] data);

    public abstract void onException(Exception e);

    public abstract void onCloseReceived();

    /** Opens the connection on a background thread. */
    public void connect() {
        socket.connect();
    }

    /** Sends a text message; dropped while the connection is not open. */
    public void send(String message) {
        if (socket.isOpen()) socket.send(message);
    }

    /** Closes the connection; no callback follows. */
    public void close() {
        closedHere = true;
        isRunning = false;
        socket.close();
    }
}
