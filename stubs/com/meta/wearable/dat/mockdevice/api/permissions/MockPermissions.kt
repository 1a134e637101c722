// Stand-in for the mock device kit's permissions controller (the kit can't be had here): only its type
// is named, by MockDeviceKitInterface.permissions.
package com.meta.wearable.dat.mockdevice.api.permissions

interface MockPermissions
