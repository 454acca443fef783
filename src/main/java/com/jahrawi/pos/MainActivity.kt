package com.jahrawi.pos

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.net.Uri
import android.os.Build
import java.util.UUID

import c2.i_2

import printer.NativePrintJob
import printer.PrinterDiscovery

/** The app's start: takes the front end's calls and runs the printer task that each one names. */
class MainActivity : Activity() {
    /** Runs the task named by the call's method and returns its result. */
    fun handle(call: i_2): Any? = when (call.method) {
        "discoverPrinters" -> PrinterDiscovery(this)
        "print" -> NativePrintJob(this, call, 0)
        "testConnection" -> NativePrintJob(this, call, 1)
        else -> throw IllegalArgumentException("Unknown method: ${call.method}")
    }.a()

    /** BLUETOOTH_CONNECT is a runtime permission from SDK 31 on; below it the manifest grants Bluetooth. */
    fun hasBluetoothPermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED

    /** Returns when the app may open the device; otherwise asks the user and ends the call. */
    fun requestPermission(usbManager: UsbManager, device: UsbDevice) {
        if (usbManager.hasPermission(device)) return
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(packageName)
        usbManager.requestPermission(device, PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE))
        throw IllegalStateException("USB permission requested. Try again once it is allowed.")
    }

    /** Connects an RFCOMM socket for the Serial Port Profile to the address in a bluetooth:// or bt:// URI. */
    fun openBluetooth(uri: String): BluetoothSocket {
        check(hasBluetoothPermission()) { "Bluetooth permission is not granted." }
        val adapter = BluetoothAdapter.getDefaultAdapter()
        check(adapter?.isEnabled == true) { "Bluetooth is not enabled." }
        val device = adapter.getRemoteDevice(uri.substringAfter("://").uppercase())
        val socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
        try {
            socket.connect()
        } catch (e: Throwable) {
            socket.close()
            throw e
        }
        return socket
    }

    companion object {
        const val ACTION_USB_PERMISSION = "com.jahrawi.pos.USB_PERMISSION"
        val SERIAL_PORT_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /** The first interface that has a bulk OUT endpoint, with that endpoint. */
        fun findBulkOut(device: UsbDevice): Pair<UsbInterface, UsbEndpoint>? =
            (0 until device.interfaceCount).asSequence().map(device::getInterface).firstNotNullOfOrNull { usbInterface ->
                (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint).firstOrNull {
                    it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == UsbConstants.USB_DIR_OUT
                }?.let { usbInterface to it }
            }

        fun requireConnectionUri(request: i_2): String =
            (request.u("connectionUri") as String?)?.takeIf { it.isNotBlank() }
                ?: throw IllegalArgumentException("connectionUri is required.")

        /** The device named by a usb://VENDOR/PRODUCT?deviceId=N URI: by deviceId, else by vendor and product. */
        fun requireUsbDevice(usbManager: UsbManager, uri: String): UsbDevice {
            val parsed = Uri.parse(uri)
            val deviceId = parsed.getQueryParameter("deviceId")?.toIntOrNull()
            val vendorId = parsed.host?.toIntOrNull()
            val productId = parsed.pathSegments.firstOrNull()?.toIntOrNull()
            val devices = usbManager.deviceList.values
            return devices.firstOrNull { it.deviceId == deviceId }
                ?: devices.firstOrNull { it.vendorId == vendorId && it.productId == productId }
                ?: throw IllegalStateException("USB printer not attached: $uri")
        }
    }
}
