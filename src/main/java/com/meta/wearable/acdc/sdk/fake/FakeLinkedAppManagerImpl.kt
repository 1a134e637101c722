/*
 * Keeps an in-memory registry of fake linked devices keyed by UUID and reports them to subscribed
 * callbacks, with a lifecycle state driven by the secure registrar's registration callback. start
 * subscribes to the registrar once; a registered signal sets RUNNING and announces every stored
 * device as connected to every device monitor, while an unregistered signal sets UNREGISTERED and
 * announces them as gone. Pairing and unpairing notify device monitors only while RUNNING. stop
 * disposes the registrar subscription, drops all device monitors and devices, and returns to
 * STOPPED, after which start can subscribe again.
 */
package com.meta.wearable.acdc.sdk.fake

import com.meta.wearable.acdc.sdk.ACDC_SDK_VERSION
import com.meta.wearable.acdc.sdk.api.ACDCSecureRegistrar
import com.meta.wearable.acdc.sdk.api.ACDCState
import com.meta.wearable.acdc.sdk.api.LinkedDevice
import com.meta.wearable.acdc.sdk.api.Subscription
import com.meta.wearable.acdc.sdk.fake.api.FakeLinkedAppManager
import com.meta.wearable.acdc.sdk.fake.api.FakeLinkedDevice
import com.meta.wearable.acdc.sdk.subscription.ConcreteSubscription
import java.io.PrintWriter
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

internal class FakeLinkedAppManagerImpl(private val registrar: ACDCSecureRegistrar) :
    FakeLinkedAppManager {
  private var registrationMonitor: Subscription? = null
  private val devices = mutableMapOf<UUID, FakeLinkedDeviceImpl>()

  private val deviceMonitors = mutableListOf<DeviceMonitor>()

  var state: ACDCState = ACDCState.STOPPED
  /**
   * The setter notifies state monitors only on an actual change, so a repeated registered signal
   * does not re-notify them, though device monitors are still re-announced every device.
   */
  private set(value) {
      if (field != value) {
        field = value
        for (monitor in stateMonitors) {
            monitor(field)
        }
      }
  }

  val version: String
    get() = ACDC_SDK_VERSION

  override fun dump(writer: PrintWriter) {}

  override fun monitorDevices(deviceCallback: DeviceMonitor): Subscription {
    deviceMonitors.add(deviceCallback)

    // Only the new callback is told about the devices already paired.
    if (state == ACDCState.RUNNING) {
      for (device in devices.values) {
        deviceCallback(device, true)
      }
    }

    return ConcreteSubscription("deviceMonitors") { deviceMonitors.remove(deviceCallback) }
  }

  private val stateMonitors: MutableList<StateMonitor> = mutableListOf<StateMonitor>()

  override fun monitorState(stateCallback: StateMonitor): Subscription {
    stateMonitors.add(stateCallback)

    // The new callback gets the current state at once, even STOPPED, so it need not wait for a
    // change to learn it.
    stateCallback(state)

    return ConcreteSubscription("stateMonitors") { stateMonitors.remove(stateCallback) }
  }

  override fun pairFakeDevice(
      deviceName: String,
      deviceType: Int,
      autoAdvanceDataXPackets: Boolean,
  ): FakeLinkedDevice {
    val device =
        FakeLinkedDeviceImpl(
            deviceName = deviceName,
            deviceType = deviceType,
            autoAdvanceDataXPackets = autoAdvanceDataXPackets,
        )

    // The device is stored even when not RUNNING; it is announced later once the registrar reports
    // registration.
    devices[device.metadata.deviceUUID] = device

    if (state == ACDCState.RUNNING) {
      for (monitor in deviceMonitors) {
          monitor(device, true)
      }
    }

    return device
  }

  private val isStarted: AtomicBoolean = AtomicBoolean(false)

  override fun start() {
    if (state == ACDCState.INCOMPATIBLE_SDK_LEVEL) {
      return
    }

    // getAndSet makes a second start do nothing until stop clears the flag, so the registrar is
    // subscribed only once per start.
    if (!isStarted.getAndSet(true)) {
      registrationMonitor =
          registrar.monitorState { registered ->
            if (registered) {
              state = ACDCState.RUNNING
              for (device in devices.values) {
                for (monitor in deviceMonitors) {
                  monitor(device, true)
                }
              }
            } else {
              state = ACDCState.UNREGISTERED
              for (device in devices.values) {
                for (monitor in deviceMonitors) {
                  monitor(device, false)
                }
              }
            }
          }
    }
  }

  override fun stop() {
    // Only a started manager tears down; otherwise stop leaves the state and devices as they are.
    if (isStarted.getAndSet(false)) {
      registrationMonitor?.dispose()
      registrationMonitor = null
      deviceMonitors.clear()
      devices.clear()
      state = ACDCState.STOPPED
    }
  }

  override fun unpairFakeDevice(device: FakeLinkedDevice) {
    val removed = devices.remove(device.metadata.deviceUUID)

    // Removing an unknown UUID yields null, so nothing is disposed and no monitor is told.
    removed?.dispose()
    if (removed != null && state == ACDCState.RUNNING) {
      for (monitor in deviceMonitors) {
          monitor(device, false)
      }
    }
  }
}
