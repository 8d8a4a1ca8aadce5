/*
 * Holds one device's ABI summary as sent in a tracking event.
 */
package device

data class DeviceAbiProperties(
    val is64BitCapable: Boolean,
    val primaryAbi: String,
    val supportedAbis: String
)
