package com.meta.wearable.dat.mockdevice.api

import com.meta.wearable.dat.core.types.DatResult
import com.meta.wearable.dat.mockdevice.api.permissions.MockPermissions
import java.io.IOException
import java.security.NoSuchAlgorithmException

/**
 * Interface for controlling the Meta Wearables Device Access Toolkit mock device kit. Use this to
 * simulate pairing, connecting, permissions, networking, and media streaming during tests and local
 * development.
 */
public interface MockDeviceKitInterface {
  /**
   * Indicates whether the mock device kit is currently enabled. The mock device kit must be enabled
   * before pairing any devices.
   *
   * @see enable
   * @see disable
   */
  public val isEnabled: Boolean

  /**
   * The permissions controller for the mock device kit.
   *
   * @see MockPermissions
   */
  public val permissions: MockPermissions

  /**
   * Enables the mock device kit with the specified configuration. Must be called before pairing any
   * devices.
   *
   * @param config Configuration options for the mock device kit.
   * @see disable
   */
  @Throws(IOException::class, NoSuchAlgorithmException::class)
  public fun enable(config: MockDeviceKitConfig = MockDeviceKitConfig())

  /**
   * Disables the mock device kit. After disabling, [enable] must be called again before using the
   * mock device kit.
   *
   * @see enable
   */
  public fun disable()

  /**
   * List of currently paired devices.
   *
   * <p>Since [MockDevice] is an interface, use type checks for device-specific capabilities.
   */
  public val pairedDevices: Collection<MockDevice>

  /**
   * Bonds a mock device to the system.
   *
   * @param model The glasses model to create.
   * @return A result containing the created [MockGlasses] on success, or an error code on failure.
   */
  public fun pairGlasses(model: GlassesModel): DatResult<MockGlasses, MockDeviceKitError>

  /**
   * Removes a bonded device.
   *
   * @param device The device to remove.
   */
  public fun unpairDevice(device: MockDevice)

  /**
   * Simulates a registration outcome.
   *
   * @param success Whether the simulated registration succeeds.
   */
  public fun simulateRegistrationOutcome(success: Boolean)

  /**
   * Starts a test server.
   *
   * @param port The port to listen on (0 by default).
   * @return A result containing the assigned port on success, or an error code on failure.
   */
  public fun startTestServer(port: Int = 0): DatResult<Int, MockDeviceKitError>

  /** Stops the test server. */
  public fun stopTestServer()
}
