// Stand-in for the mock device kit's API types (the kit can't be had here): the types
// MockDeviceKitInterface names, with no behaviour of their own, since nothing calls the interface.
package com.meta.wearable.dat.mockdevice.api

/** Options for enabling the mock device kit; the defaults are used. */
class MockDeviceKitConfig

/** A device paired through the mock device kit. */
interface MockDevice

/** Simulated glasses paired through the mock device kit. */
interface MockGlasses : MockDevice

/** The glasses models the mock device kit can pair. */
enum class GlassesModel {
  RAYBAN_META,
  OAKLEY_META_HSTN,
  OAKLEY_META_VANGUARD,
  META_RAYBAN_DISPLAY,
}

/** Why a mock device kit call failed. */
enum class MockDeviceKitError {
  NOT_ENABLED,
  PAIRING_FAILED,
  TEST_SERVER_FAILED,
}
