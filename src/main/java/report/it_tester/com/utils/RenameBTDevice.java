/*
 * Lets the device list ask for a rename and be told when it failed.
 */
package report.it_tester.com.utils;

/**
 * Listener of the device list's rename: renameDevice writes the new name into the instrument
 * (it throws when that fails), failedRenameDevice is told when it failed.
 */
public interface RenameBTDevice {

    void renameDevice(String deviceName) throws Exception;

    void failedRenameDevice();
}
