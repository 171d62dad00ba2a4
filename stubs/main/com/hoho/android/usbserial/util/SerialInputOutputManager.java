/*
 * Stand-in for the usb-serial-for-android library, which no registry here serves: reads a port on its
 * own thread and hands each chunk that comes in to a listener.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager {
    private static final int READ_TIMEOUT = 100;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private volatile Listener listener;
    private volatile Thread thread;
    private int readBufferSize;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
        this.readBufferSize = port.getReadEndpoint().getMaxPacketSize();
    }

    public void setReadBufferSize(int readBufferSize) {
        this.readBufferSize = readBufferSize;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void start() {
        if (thread != null) throw new IllegalStateException("Already started");
        thread = new Thread(this::run, "SerialInputOutputManager");
        thread.start();
    }

    /** Ends the read thread and waits for it, unless it is the read thread itself that stops. */
    public void stop() {
        Thread running = thread;
        thread = null;
        if (running != null && running != Thread.currentThread()) {
            try {
                running.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void run() {
        byte[] buffer = new byte[readBufferSize];
        while (thread == Thread.currentThread()) {
            try {
                int count = port.read(buffer, READ_TIMEOUT);
                Listener current = listener;
                if (count > 0 && current != null) current.onNewData(Arrays.copyOf(buffer, count));
            } catch (Exception e) {
                Listener current = listener;
                if (thread == Thread.currentThread() && current != null) current.onRunError(e);
                return;
            }
        }
    }
}
