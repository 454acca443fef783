package printer

import android.bluetooth.BluetoothSocket
import android.content.Context
import android.hardware.usb.UsbManager

import c2.i_2

import com.jahrawi.pos.MainActivity

/**
 * Mode 0 sends the request's ESC/POS bytes to a USB or Bluetooth printer;
 * any other mode only checks that the printer can be reached.
 */
class NativePrintJob(val activity: MainActivity, val request: i_2, val mode: Int) : x2.a_2 {
    /**
     * Only 0 selects printing; every other value, negatives included, takes the reachability
     * branch.
     */
    override fun a(): Any? = when (mode) {
        0 -> {
            val uri = MainActivity.requireConnectionUri(request)
            // A null value fails requireNotNull with IllegalArgumentException, while a non-null
            // value of another type fails the cast with ClassCastException before that check runs.
            val data = requireNotNull(request.u("bytes") as ByteArray?) { "ESC/POS bytes are required." }
            // An empty array is rejected here, since a zero-length USB transfer returning 0 would
            // pass the written == data.size check below.
            require(data.isNotEmpty()) { "ESC/POS bytes are empty." }
            when {
                uri.startsWith("usb://", ignoreCase = true) -> {
                    val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
                    val device = MainActivity.requireUsbDevice(usbManager, uri)
                    // Permission is requested before openDevice, because opening a USB device
                    // needs it.
                    activity.requestPermission(usbManager, device)
                    val connection = usbManager.openDevice(device)
                        ?: throw IllegalStateException("Unable to open USB printer.")
                    try {
                        // The pair is used with first as the interface to claim and second as the
                        // endpoint to write to.
                        val endpoints = checkNotNull(MainActivity.findBulkOut(device)) {
                            "USB printer has no bulk OUT endpoint."
                        }
                        // Passing true forces the claim, detaching a kernel driver bound to the
                        // interface if one is.
                        check(connection.claimInterface(endpoints.first, true)) {
                            "Unable to claim USB printer interface."
                        }
                        try {
                            // The whole buffer goes in one transfer with a 10000 ms timeout, and a
                            // failed transfer returns a negative count, so the check reports for
                            // example "accepted -1 of 512 bytes".
                            val written = connection.bulkTransfer(endpoints.second, data, data.size, 10000)
                            check(written == data.size) { "USB printer accepted $written of ${data.size} bytes." }
                        } finally {
                            // Release runs even when the count check throws, and before the
                            // connection is closed in the outer finally.
                            connection.releaseInterface(endpoints.first)
                        }
                    } finally {
                        connection.close()
                    }
                    null
                }
                uri.startsWith("bluetooth://", ignoreCase = true) || uri.startsWith("bt://", ignoreCase = true) -> {
                    val socket: BluetoothSocket = activity.openBluetooth(uri)
                    try {
                        // use closes the stream after the flush or on an exception, and the socket
                        // itself is still closed in the finally below.
                        socket.outputStream.use {
                            it.write(data)
                            it.flush()
                        }
                    } finally {
                        // Failures while closing the socket are ignored.
                        try {
                            socket.close()
                        } catch (ignored: Throwable) {
                        }
                    }
                    null
                }
                else -> throw IllegalArgumentException("Unsupported native printer URI: $uri")
            }
        }
        else -> {
            val uri = MainActivity.requireConnectionUri(request)
            when {
                uri.startsWith("usb://", ignoreCase = true) -> {
                    val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
                    val device = MainActivity.requireUsbDevice(usbManager, uri)
                    activity.requestPermission(usbManager, device)
                    val connection = usbManager.openDevice(device)
                        ?: throw IllegalStateException("Unable to open USB printer.")
                    try {
                        // Only confirms that an OUT endpoint exists: no interface is claimed and
                        // no data is sent, so an openable device with that endpoint counts as
                        // reachable.
                        checkNotNull(MainActivity.findBulkOut(device)) { "USB printer has no bulk OUT endpoint." }
                    } finally {
                        connection.close()
                    }
                    null
                }
                uri.startsWith("bluetooth://", ignoreCase = true) || uri.startsWith("bt://", ignoreCase = true) -> {
                    val socket: BluetoothSocket = activity.openBluetooth(uri)
                    try {
                        // Nothing is written; the socket is only tested for a connection and then
                        // closed.
                        check(socket.isConnected) { "Bluetooth printer is not connected." }
                    } finally {
                        // Failures while closing the socket are ignored.
                        try {
                            socket.close()
                        } catch (ignored: Throwable) {
                        }
                    }
                    null
                }
                else -> throw IllegalArgumentException("Unsupported native printer URI: $uri")
            }
        }
    }
}
