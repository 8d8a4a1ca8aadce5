/*
 * Turns the platform's ABI lists into a DeviceAbiProperties value: 64-bit capability, the first
 * listed ABI, and a comma-joined list.
 */
package device

import java.io.IOException

object AbiPropertiesFactory {
    @Throws(IOException::class)
    fun readAbiProperties(
        supported64BitAbis: Array<String>,
        supportedAbis: Array<String>
    ): DeviceAbiProperties = DeviceAbiProperties(
        is64BitCapable = supported64BitAbis.isNotEmpty(),
        primaryAbi = supportedAbis.firstOrNull() ?: "unknown",
        supportedAbis = supportedAbis.joinToString(",")
    )
}
