/*
 * Stand-in for the usb-serial-for-android library, which no registry here serves: a serial port over
 * a bulk IN and OUT endpoint pair. The line coding and the control lines go to the device as CDC
 * class requests; the modem status (DSR, CTS) is read with this stand-in's own vendor request.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;

public class UsbSerialPort {
    public static final int REQUEST_TYPE_CLASS_OUT = 0x21;
    public static final int REQUEST_TYPE_VENDOR_IN = 0xC1;
    public static final int SET_LINE_CODING = 0x20;
    public static final int SET_CONTROL_LINE_STATE = 0x22;
    public static final int GET_MODEM_STATUS = 0x01;
    /** Bits of the control line state: DTR and RTS out, DSR and CTS back in the modem status. */
    public static final int LINE_DTR_DSR = 0x01;
    public static final int LINE_RTS_CTS = 0x02;
    private static final int CONTROL_TIMEOUT = 1000;

    private final UsbSerialDriver driver;
    private final UsbInterface dataInterface;
    private final UsbEndpoint readEndpoint;
    private final UsbEndpoint writeEndpoint;
    private volatile UsbDeviceConnection connection;
    private int controlLines;

    UsbSerialPort(UsbSerialDriver driver, UsbInterface dataInterface, UsbEndpoint readEndpoint, UsbEndpoint writeEndpoint) {
        this.driver = driver;
        this.dataInterface = dataInterface;
        this.readEndpoint = readEndpoint;
        this.writeEndpoint = writeEndpoint;
    }

    public UsbSerialDriver getDriver() {
        return driver;
    }

    public UsbEndpoint getReadEndpoint() {
        return readEndpoint;
    }

    public void open(UsbDeviceConnection connection) throws IOException {
        if (this.connection != null) throw new IOException("Already open");
        if (connection == null) throw new IOException("No connection to the device");
        if (!connection.claimInterface(dataInterface, true)) {
            throw new IOException("Could not claim interface " + dataInterface.getId());
        }
        this.connection = connection;
        controlLines = 0;
    }

    public boolean isOpen() {
        return connection != null;
    }

    public void close() {
        UsbDeviceConnection closing = connection;
        connection = null;
        if (closing != null) {
            closing.releaseInterface(dataInterface);
            closing.close();
        }
    }

    /** Stop bits 1, 2, or 3 for one and a half; parity 0 none, 1 odd, 2 even, 3 mark, 4 space. */
    public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
        // This stub checks only the stop bits. The library's CDC driver also throws
        // IllegalArgumentException for a baud rate of 0 or less, for data bits outside 5 to 8, and
        // for a parity other than 0 to 4.
        int stopBitsFormat;
        switch (stopBits) {
            case 1: stopBitsFormat = 0; break;
            case 3: stopBitsFormat = 1; break;
            case 2: stopBitsFormat = 2; break;
            default: throw new IllegalArgumentException("Invalid stop bits: " + stopBits);
        }
        byte[] lineCoding = {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopBitsFormat, (byte) parity, (byte) dataBits};
        control(REQUEST_TYPE_CLASS_OUT, SET_LINE_CODING, 0, lineCoding);
    }

    public void write(byte[] src, int timeout) throws IOException {
        UsbDeviceConnection current = openConnection();
        int offset = 0;
        while (offset < src.length) {
            int length = Math.min(src.length - offset, writeEndpoint.getMaxPacketSize());
            int sent = current.bulkTransfer(writeEndpoint, src, offset, length, timeout);
            if (sent <= 0) throw new IOException("Write failed after " + offset + " of " + src.length + " bytes");
            offset += sent;
        }
    }

    /** Returns the count read into dest, 0 when nothing came within the timeout. */
    public int read(byte[] dest, int timeout) throws IOException {
        UsbDeviceConnection current = openConnection();
        long start = System.currentTimeMillis();
        int count = current.bulkTransfer(readEndpoint, dest, dest.length, timeout);
        if (count >= 0) return count;
        if (connection != current || current.getFileDescriptor() < 0) throw new IOException("Connection closed");
        if (System.currentTimeMillis() - start < timeout) throw new IOException("Read failed: the device does not answer");
        return 0;
    }

    public void setDTR(boolean value) throws IOException {
        setControlLine(LINE_DTR_DSR, value);
    }

    public void setRTS(boolean value) throws IOException {
        setControlLine(LINE_RTS_CTS, value);
    }

    public boolean getDSR() throws IOException {
        return (modemStatus() & LINE_DTR_DSR) != 0;
    }

    public boolean getCTS() throws IOException {
        return (modemStatus() & LINE_RTS_CTS) != 0;
    }

    private void setControlLine(int line, boolean value) throws IOException {
        int lines = value ? controlLines | line : controlLines & ~line;
        control(REQUEST_TYPE_CLASS_OUT, SET_CONTROL_LINE_STATE, lines, null);
        controlLines = lines;
    }

    private int modemStatus() throws IOException {
        byte[] status = new byte[1];
        control(REQUEST_TYPE_VENDOR_IN, GET_MODEM_STATUS, 0, status);
        return status[0];
    }

    private void control(int requestType, int request, int value, byte[] data) throws IOException {
        int length = data == null ? 0 : data.length;
        int result = openConnection().controlTransfer(requestType, request, value, dataInterface.getId(), data, length, CONTROL_TIMEOUT);
        if (result < length) throw new IOException("Control request " + request + " failed: " + result);
    }

    private UsbDeviceConnection openConnection() throws IOException {
        UsbDeviceConnection current = connection;
        if (current == null) throw new IOException("Connection closed");
        return current;
    }
}
