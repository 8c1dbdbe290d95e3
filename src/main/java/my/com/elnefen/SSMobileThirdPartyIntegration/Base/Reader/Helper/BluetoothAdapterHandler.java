/*
 * Owns the single Bluetooth RFCOMM link to a reader. connectBlueToothDevice opens the link on a
 * new thread, and startReading starts a second thread that feeds incoming bytes to the current
 * BufferParser and passes each whole frame to dispatchFrame. send writes a command and, when given
 * a timeout, blocks on this object's monitor until dispatchFrame stores a frame the delegate
 * accepted, the deadline passes or the link closes. sendLock lets only one send wait at a time.
 * The instance monitor guards socket, outputStream, reply and isWaitingForReply. Bytes read while
 * no parser is set are discarded.
 */
package my.com.elnefen.SSMobileThirdPartyIntegration.Base.Reader.Helper;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseConstants;
import my.com.elnefen.SSMobileThirdPartyIntegration.Base.Common.BaseLogger;

/**
 * The one Bluetooth (RFCOMM, serial port profile) link to a reader. Incoming bytes are cut into
 * frames by the current BufferParser and handed to the delegate.
 */
public final class BluetoothAdapterHandler {

    private static final String TAG = "BluetoothAdapterHandler";

    /**
     * Callbacks of the link's owner.
     */
    public interface BluetoothAdapterHandlerDelegate {

        /**
         * Called on the connecting thread, which may go on to talk to the reader.
         */
        void bluetoothConnectionEstablished(BluetoothAdapterHandler sender, BluetoothSocket mmSocket, BluetoothDevice mmDevice);

        void bluetoothConnectionFailed(BluetoothAdapterHandler sender);

        /**
         * A whole frame from the reader. async is false while a send waits for its reply; a frame
         * the delegate then accepts (true) is that reply.
         */
        boolean bluetoothConnectionDidReceiveData(BluetoothAdapterHandler sender, byte[] data, boolean async);

        void bluetoothConnectionDisconnecting(BluetoothAdapterHandler sender);
    }

    /**
     * Created lazily under the class lock in getInstance; every reader handler shares this one
     * object.
     */
    private static BluetoothAdapterHandler instance = null;

    /**
     * Used on both the connect thread and the read thread. While it is null, events are dropped
     * and a send never gets its reply, so it waits out its timeout.
     */
    private BluetoothAdapterHandlerDelegate delegate = null;
    /**
     * Volatile because the read thread takes the parser once per chunk while another thread may
     * replace it.
     */
    private volatile BufferParser bufferParser = null;

    private BluetoothSocket socket = null;
    private OutputStream outputStream = null;

    /**
     * Held for the whole of send, so a second sender waits until the first has its reply or gives
     * up. Otherwise the second sender would clear reply and isWaitingForReply while the first is
     * still waiting.
     */
    private final Object sendLock = new Object();
    /**
     * True only while a send with a positive timeout is waiting; dispatchFrame reads it to decide
     * whether a frame is async.
     */
    private boolean isWaitingForReply = false;
    private byte[] reply = null;

    private BluetoothAdapterHandler() {
    }

    public static synchronized BluetoothAdapterHandler getInstance() {
        if (instance == null) {
            instance = new BluetoothAdapterHandler();
        }
        return instance;
    }

    public void setDelegate(BluetoothAdapterHandlerDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Frames are cut by this parser from now on; any partial frame it held is dropped.
     */
    public void setBufferParser(BufferParser parser) {
        // The incoming parser is reset, so bytes it held from earlier use are not joined to new
        // data.
        if (parser != null) {
            parser.reset();
        }
        this.bufferParser = parser;
    }

    /**
     * Opens the link off the caller's thread, then calls bluetoothConnectionEstablished or
     * bluetoothConnectionFailed.
     */
    public void connectBlueToothDevice(final BluetoothDevice device) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothSocket newSocket = null;
                InputStream inputStream;
                try {
                    // BASE_UUID_PIN selects the service record; connect blocks this thread until
                    // the link is up or an IOException is thrown.
                    newSocket = device.createRfcommSocketToServiceRecord(BaseConstants.BASE_UUID_PIN);
                    newSocket.connect();
                    inputStream = newSocket.getInputStream();
                    // The socket and stream are published together under the monitor, so send,
                    // write and disconnect on other threads see a consistent pair.
                    synchronized (BluetoothAdapterHandler.this) {
                        socket = newSocket;
                        outputStream = newSocket.getOutputStream();
                    }
                } catch (IOException e) {
                    BaseLogger.e(TAG, "Connection failed: " + e.getMessage());
                    // The partly opened socket is closed before the delegate hears of the failure;
                    // newSocket is still null if creating it threw.
                    closeQuietly(newSocket);
                    if (delegate != null) {
                        delegate.bluetoothConnectionFailed(BluetoothAdapterHandler.this);
                    }
                    return;
                }
                // Reading starts before the delegate is told, so replies to commands sent from
                // bluetoothConnectionEstablished, such as a handshake, are already being parsed.
                startReading(newSocket, inputStream);
                if (delegate != null) {
                    delegate.bluetoothConnectionEstablished(BluetoothAdapterHandler.this, newSocket, device);
                }
            }
        }).start();
    }

    /**
     * Writes the data and waits up to timeout milliseconds for the reply frame (0: no wait).
     * Returns the reply, or null when none came or the link is down.
     */
    public byte[] send(byte[] data, long timeout) {
        synchronized (sendLock) {
            synchronized (this) {
                // reply is cleared so that a frame left from an earlier send cannot be taken as
                // this send's reply. The flag is set before the write so that a fast reply is not
                // dispatched as async.
                reply = null;
                isWaitingForReply = timeout > 0;
            }
            // A failed write or a timeout of 0 returns null at once, so async commands never
            // block.
            if (!write(data) || timeout <= 0) {
                synchronized (this) {
                    isWaitingForReply = false;
                }
                return null;
            }
            synchronized (this) {
                // wait can return early, for example on notifyAll from disconnect, so the loop
                // recomputes the time left: with timeout 3000 and a wake-up at 1200 ms, it waits
                // 1800 ms more.
                long deadline = System.currentTimeMillis() + timeout;
                long remaining = timeout;
                // The loop ends when a reply is stored, when disconnect sets socket to null, or
                // when the time runs out.
                while (reply == null && socket != null && remaining > 0) {
                    try {
                        wait(remaining);
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored so that the caller can still see it; the
                        // send returns whatever reply it has, usually null.
                        Thread.currentThread().interrupt();
                        break;
                    }
                    remaining = deadline - System.currentTimeMillis();
                }
                isWaitingForReply = false;
                // The reply is taken and cleared in one step; it is null after a timeout or a
                // disconnect.
                byte[] result = reply;
                reply = null;
                return result;
            }
        }
    }

    /**
     * Writes the data without waiting for a reply.
     */
    public void sendAsync(byte[] data) {
        write(data);
    }

    /**
     * Closes the link; the delegate hears bluetoothConnectionDisconnecting.
     */
    public void disconnectBlueToothDevice() {
        BluetoothSocket closing;
        // The socket is detached and waiting senders are woken under the monitor, so their loop
        // sees socket null and returns null. The close itself runs outside the lock.
        synchronized (this) {
            closing = socket;
            socket = null;
            outputStream = null;
            notifyAll();
        }
        // A second call finds null and returns without telling the delegate again, for example
        // when the read thread ends after a manual disconnect.
        if (closing == null) {
            return;
        }
        closeQuietly(closing);
        if (delegate != null) {
            delegate.bluetoothConnectionDisconnecting(this);
        }
    }

    private boolean write(byte[] data) {
        OutputStream out;
        synchronized (this) {
            // The stream is copied under the monitor and then written under its own lock, so that
            // writes from send and sendAsync do not interleave within one command.
            out = outputStream;
        }
        if (out == null || data == null) {
            return false;
        }
        try {
            synchronized (out) {
                out.write(data);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            BaseLogger.e(TAG, "Write failed: " + e.getMessage());
            return false;
        }
    }

    private void startReading(final BluetoothSocket readSocket, final InputStream inputStream) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[1024];
                try {
                    int count;
                    // The loop ends when read returns -1 at end of stream; an IOException, such as
                    // the one thrown when the socket is closed, also ends it.
                    while ((count = inputStream.read(buffer)) >= 0) {
                        // The parser is copied to a local once per chunk, so a swap during parsing
                        // does not split one chunk across two parsers.
                        BufferParser parser = bufferParser;
                        if (parser != null && count > 0) {
                            for (byte[] frame : parser.parse(buffer, count)) {
                                dispatchFrame(frame);
                            }
                        }
                    }
                } catch (IOException e) {
                    BaseLogger.e(TAG, "Read failed: " + e.getMessage());
                }
                boolean isCurrentLink;
                synchronized (BluetoothAdapterHandler.this) {
                    // Only the thread of the current link disconnects; a thread reading a socket
                    // that has already been replaced leaves the newer link open.
                    isCurrentLink = socket == readSocket;
                }
                if (isCurrentLink) {
                    disconnectBlueToothDevice();
                }
            }
        }).start();
    }

    private void dispatchFrame(byte[] frame) {
        boolean async;
        synchronized (this) {
            // A frame counts as async unless a send is waiting; the delegate decides whether it is
            // that send's reply.
            async = !isWaitingForReply;
        }
        boolean accepted = delegate != null
                && delegate.bluetoothConnectionDidReceiveData(this, frame, async);
        if (!async && accepted) {
            synchronized (this) {
                // Checked again under the monitor because the send may have timed out while the
                // delegate ran; the frame is then dropped rather than kept.
                if (isWaitingForReply) {
                    reply = frame;
                    isWaitingForReply = false;
                    notifyAll();
                }
            }
        }
    }

    /**
     * Close failures are only logged, so cleanup carries on.
     */
    private static void closeQuietly(BluetoothSocket closing) {
        if (closing != null) {
            try {
                closing.close();
            } catch (IOException e) {
                BaseLogger.e(TAG, "Close failed: " + e.getMessage());
            }
        }
    }
}
