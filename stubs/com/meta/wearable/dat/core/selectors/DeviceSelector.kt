// Stand-in for the wearables SDK's device selectors (the SDK can't be had here): a specific device by
// its id, or the first listed device (Wearables.createSession resolves them).
package com.meta.wearable.dat.core.selectors

import com.meta.wearable.dat.core.types.DeviceIdentifier

sealed interface DeviceSelector

class SpecificDeviceSelector(val device: DeviceIdentifier) : DeviceSelector

class AutoDeviceSelector : DeviceSelector
