/*
 * Holds one scanned instrument for the lists and the service: the Bluetooth device the socket is
 * opened on, a display name, a status, and the identity texts that BTService fills in after
 * connecting.
 */
package report.it_tester.com.modeles;

import android.bluetooth.BluetoothDevice;

/**
 * An instrument found by the Bluetooth scan. The product reference is the name prefix it matched
 * ("MX535" or "C.A6133"). Status: 0 idle, 1 connecting, 2 connected. Serial number, firmware and
 * hardware versions are read from the instrument once connected.
 */
public class Device {

    /**
     * Read directly by BTService to open its socket.
     */
    public BluetoothDevice bdevice;
    private String name;
    /**
     * Starts at 0, idle, since the constructor does not set it.
     */
    private int status;
    private String productReference;
    private String serialNumber;
    private String firmwareVersion;
    private String hardwareVersion;

    public Device(BluetoothDevice bdevice, String productReference) {
        this.bdevice = bdevice;
        this.productReference = productReference;
        // The name is copied once from the Bluetooth device; setName later changes only this
        // field.
        this.name = bdevice.getName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getProductReference() {
        return productReference;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.hardwareVersion = hardwareVersion;
    }
}
