/*
 * Drives MainActivity.handle under Robolectric the way the front end would, with USB printers
 * built in memory, one paired Bluetooth device and a shadow that records what USB bulk transfers
 * send. Each test attaches devices, reads the discovered connection URIs back through
 * discoverPrinters, then prints or tests connections and checks the exact bytes that reach the USB
 * recorder or the Bluetooth socket. The tests also check the error message each bad call raises.
 */
package com.jahrawi.pos

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowUsbDeviceConnection

import c2.i_2

/** Keeps what reaches ShadowUsbDeviceConnection's outgoing data, which releaseInterface discards. */
@Implements(UsbDeviceConnection::class)
class RecordingUsbConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int =
        super.bulkTransfer(endpoint, buffer, length, timeout).also { sent.write(outgoingDataStream.readNBytes(it)) }

    companion object {
        /**
         * Lives in the companion, so it is shared by every test instance and must be cleared
         * before each test.
         */
        val sent = ByteArrayOutputStream()
    }
}

/** Starts the app under Robolectric and sends MainActivity the front end's calls. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbConnection::class])
class MainActivityTest {
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val usb = shadowOf(activity.getSystemService(Context.USB_SERVICE) as UsbManager)
    private val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
    private val bluetoothPrinter = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:FF")
    /**
     * Two command bytes followed by text, compared byte for byte after printing.
     */
    private val bytes = byteArrayOf(0x1b, 0x40) + "Hello\n".toByteArray()

    @Before
    fun pairBluetoothPrinter() {
        RecordingUsbConnection.sent.reset()
        adapter.setEnabled(true)
        adapter.setBondedDevices(setOf(bluetoothPrinter))
        // Granted here so the permission check passes for every test that does not deny it itself.
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
    }

    private fun call(method: String, vararg arguments: Pair<String, Any?>) = activity.handle(i_2(method, mapOf(*arguments)))

    @Suppress("UNCHECKED_CAST")
    private fun printers() = (call("discoverPrinters") as List<Map<String, Any?>>).associate { it["connectionUri"] to it["name"] }

    private fun assertFails(message: String, method: String, vararg arguments: Pair<String, Any?>) =
        assertEquals(message, assertThrows(RuntimeException::class.java) { call(method, *arguments) }.message)

    /** Attaches a USB device with one interface of the given class and one bulk endpoint at the given address. */
    private fun attachUsb(vendorId: Int, name: String?, interfaceClass: Int, address: Int = UsbConstants.USB_DIR_OUT + 1): UsbDevice {
        val usbInterface = UsbInterface(0, 0, null, interfaceClass, 0, 0)
        usbInterface.setEndpoints(arrayOf(UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0)))
        val configuration = UsbConfiguration(0, null, 0, 0).apply { setInterfaces(arrayOf(usbInterface)) }
        return UsbDevice.Builder("/dev/bus/usb/001/$vendorId", vendorId, 7, 0, 0, 0, "Maker", name, "1.0", arrayOf(configuration),
            "", false, false, false, false, false).build(IUsbSerialReader.Default()).also { usb.addOrUpdateUsbDevice(it, true) }
    }

    @Test
    fun listsUsbPrintersAndPairedBluetoothDevices() {
        attachUsb(1, null, UsbConstants.USB_CLASS_PRINTER)
        attachUsb(2, "Thermal Receipt", UsbConstants.USB_CLASS_VENDOR_SPEC)
        // Its only bulk endpoint points IN, so findBulkOut finds nothing and the device is left
        // out.
        attachUsb(3, "Printer", UsbConstants.USB_CLASS_PRINTER, UsbConstants.USB_DIR_IN + 1)
        attachUsb(4, "Keyboard", UsbConstants.USB_CLASS_HID)
        // The unnamed device 1 is expected to be listed as "USB 1:7". Device 2 is listed despite
        // its vendor-specific class, and the HID keyboard is not listed.
        val usbPrinters = mapOf("usb://1/7?deviceId=0" to "USB 1:7", "usb://2/7?deviceId=0" to "Thermal Receipt")
        assertEquals(usbPrinters + ("bluetooth://AA:BB:CC:DD:EE:FF" to "Bluetooth AA:BB:CC:DD:EE:FF"), printers())
        // Without the permission, or with the adapter off, only the Bluetooth entry is expected to
        // disappear.
        shadowOf(activity.application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(usbPrinters, printers())
        shadowOf(activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        adapter.setEnabled(false)
        assertEquals(usbPrinters, printers())
    }

    @Test
    fun printsAndChecksUsbPrinter() {
        attachUsb(1155, "Receipt", UsbConstants.USB_CLASS_PRINTER)
        val uri = printers().keys.first()
        assertNull(call("testConnection", "connectionUri" to uri))
        // No device has deviceId 9, so requireUsbDevice falls back to vendor 1155 and product 7
        // and finds the same printer.
        assertNull(call("testConnection", "connectionUri" to "usb://1155/7?deviceId=9"))
        assertEquals(0, RecordingUsbConnection.sent.size())
        assertNull(call("print", "connectionUri" to uri, "bytes" to bytes))
        assertArrayEquals(bytes, RecordingUsbConnection.sent.toByteArray())
    }

    @Test
    fun rejectsBadUsbCalls() {
        val printer = attachUsb(1155, "Receipt", UsbConstants.USB_CLASS_PRINTER)
        val uri = "usb://1155/7?deviceId=0"
        assertFails("Unknown method: scan", "scan")
        // A blank string fails the isNotBlank check just as a missing one would.
        assertFails("connectionUri is required.", "print", "connectionUri" to " ", "bytes" to bytes)
        assertFails("ESC/POS bytes are required.", "print", "connectionUri" to uri)
        assertFails("ESC/POS bytes are empty.", "print", "connectionUri" to uri, "bytes" to ByteArray(0))
        assertFails("Unsupported native printer URI: lpt://1", "testConnection", "connectionUri" to "lpt://1")
        // Neither deviceId 9 nor vendor 1 with product 2 matches the attached printer.
        assertFails("USB printer not attached: usb://1/2?deviceId=9", "testConnection", "connectionUri" to "usb://1/2?deviceId=9")
        // With permission revoked, requestPermission throws before any transfer, so nothing is
        // recorded.
        usb.revokePermission(printer, activity.packageName)
        assertFails("USB permission requested. Try again once it is allowed.", "print", "connectionUri" to uri, "bytes" to bytes)
        assertEquals(0, RecordingUsbConnection.sent.size())
    }

    /** ShadowBluetoothDevice hands every caller one socket until it is reset. */
    private fun socket() = shadowOf(bluetoothPrinter.createRfcommSocketToServiceRecord(MainActivity.SERIAL_PORT_UUID))

    @Test
    fun printsAndChecksBluetoothPrinter() {
        val listed = printers().keys.single()
        assertNull(call("testConnection", "connectionUri" to listed))
        // Opening and closing the socket for a test must leave its sink empty.
        assertEquals(0, socket().outputStreamSink.available())
        for (uri in listOf(listed, "bt://aa:bb:cc:dd:ee:ff")) {
            // A fresh socket per loop makes the sink hold only this iteration's bytes.
            ShadowBluetoothDevice.reset()
            assertNull(call("print", "connectionUri" to uri, "bytes" to bytes))
            socket().outputStreamSink.let { assertArrayEquals(bytes, it.readNBytes(it.available())) }
        }
    }

    @Test
    fun refusesBluetoothWithoutAdapterOrPermission() {
        adapter.setEnabled(false)
        // The permission is still granted here, so the adapter check is the one that fails.
        assertFails("Bluetooth is not enabled.", "testConnection", "connectionUri" to "bt://AA:BB:CC:DD:EE:FF")
        shadowOf(activity.application).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        // openBluetooth checks the permission before the adapter, so this message wins even though
        // the adapter is off. The check applies only from SDK 31 on, since hasBluetoothPermission
        // returns true below that.
        assertFails("Bluetooth permission is not granted.", "print", "connectionUri" to "bt://AA:BB:CC:DD:EE:FF", "bytes" to bytes)
    }
}
