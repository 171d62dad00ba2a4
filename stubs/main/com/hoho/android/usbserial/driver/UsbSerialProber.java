/*
 * Stand-in for the usb-serial-for-android library, which no registry here serves: own code written
 * from the plug-in's calls. A device is a serial device when one of its interfaces has a bulk IN and
 * a bulk OUT endpoint.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private static final UsbSerialProber DEFAULT_PROBER = new UsbSerialProber();

    public static UsbSerialProber getDefaultProber() {
        return DEFAULT_PROBER;
    }

    /** One driver for each attached device that has a bulk IN and OUT pair; other devices get none. */
    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface dataInterface = device.getInterface(i);
                UsbEndpoint readEndpoint = null;
                UsbEndpoint writeEndpoint = null;
                for (int e = 0; e < dataInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = dataInterface.getEndpoint(e);
                    if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        readEndpoint = endpoint;
                    } else {
                        writeEndpoint = endpoint;
                    }
                }
                if (readEndpoint != null && writeEndpoint != null) {
                    drivers.add(new UsbSerialDriver(device, dataInterface, readEndpoint, writeEndpoint));
                    break;
                }
            }
        }
        return drivers;
    }
}
