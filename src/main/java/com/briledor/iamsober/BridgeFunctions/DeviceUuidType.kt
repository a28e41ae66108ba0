package com.briledor.iamsober.BridgeFunctions

/** Where saveNewDeviceUuid takes a new device id from. */
enum class DeviceUuidType {
    UUID,
    AndroidID
}
