package printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager

import com.jahrawi.pos.MainActivity

/** Enumerates paired Bluetooth printers and USB printers that have a bulk OUT endpoint. */
class PrinterDiscovery(val activity: MainActivity) : x2.a_2 {
    override fun a(): Any? {
        val printers = mutableListOf<Map<String, Any?>>()
        val usbManager = activity.getSystemService(Context.USB_SERVICE) as UsbManager
        usbManager.deviceList.values.forEach { device ->
            if (MainActivity.findBulkOut(device) == null) return@forEach
            // A null or blank product name falls back to the decimal ids, so vendorId 1234 and
            // productId 5678 give "USB 1234:5678".
            val name = device.productName?.takeIf { it.isNotBlank() }
                ?: "USB ${device.vendorId}:${device.productId}"
            val manufacturer = device.manufacturerName
            // A null manufacturer is dropped, and the parts are joined with a space.
            val searchable = listOfNotNull(name, manufacturer).joinToString(" ")
            val hasPrinterClass = (0 until device.interfaceCount).any { index ->
                device.getInterface(index).interfaceClass == UsbConstants.USB_CLASS_PRINTER
            }
            // Lowercasing makes the substring test case-insensitive against the lowercase
            // keywords, so "Thermal POS-58" matches "thermal".
            val looksLikePrinter = searchable.lowercase().let { value ->
                listOf(
                    "printer",
                    "thermal",
                    "receipt",
                    "esc/pos",
                    "xprinter",
                    "gprinter",
                    "hprt",
                    "rongta",
                    "zjiang",
                    "bixolon",
                    "epson tm",
                    "star tsp",
                    "citizen",
                    "sunmi",
                    "zywell",
                    "goojprt",
                    "munbyn",
                ).any { value.contains(it) }
            }
            // Either signal is enough to keep the device.
            if (!hasPrinterClass && !looksLikePrinter) return@forEach
            printers.add(mapOf(
                "name" to name,
                "type" to "usb",
                "connectionUri" to "usb://${device.vendorId}/${device.productId}?deviceId=${device.deviceId}",
                "details" to mapOf(
                    "vendorId" to device.vendorId,
                    "productId" to device.productId,
                    "deviceId" to device.deviceId,
                    "manufacturer" to device.manufacturerName,
                    "connected" to true,
                    "permissionGranted" to usbManager.hasPermission(device),
                    "printerClass" to hasPrinterClass,
                    "source" to "android_usb_host",
                ),
            ))
        }
        // getDefaultAdapter returns null on hardware without Bluetooth, and the safe call then
        // skips this whole block.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        if (adapter?.isEnabled == true && activity.hasBluetoothPermission()) {
            // Unlike USB, bonded devices are listed without any printer filtering, and the address
            // is uppercased in both the URI and the details.
            adapter.bondedDevices.orEmpty().forEach { device ->
                val name = device.name?.takeIf { it.isNotBlank() } ?: "Bluetooth ${device.address}"
                printers.add(mapOf(
                    "name" to name,
                    "type" to "bluetooth",
                    "connectionUri" to "bluetooth://${device.address.uppercase()}",
                    "details" to mapOf(
                        "address" to device.address.uppercase(),
                        "bonded" to (device.bondState == BluetoothDevice.BOND_BONDED),
                        "connected" to false,
                    ),
                ))
            }
        }
        return printers
    }
}
