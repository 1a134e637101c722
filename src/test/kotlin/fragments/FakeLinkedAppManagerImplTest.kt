/*
 * Tests FakeLinkedAppManagerImpl driven by TestRegistrar, through which the test reports whether
 * the app is registered. The first test checks the order of reported states. It also checks that
 * device link events arrive only while the manager is running, including for a device paired
 * before start, and that stop releases the registrar monitor. The second test checks that a newly
 * added device monitor hears of already paired devices only when running.
 */
package fragments

import com.meta.wearable.acdc.sdk.api.ACDCSecureRegistrar
import com.meta.wearable.acdc.sdk.api.ACDCState
import com.meta.wearable.acdc.sdk.api.Subscription
import com.meta.wearable.acdc.sdk.fake.FakeLinkedAppManagerImpl
import com.meta.wearable.acdc.sdk.fake.FakeLinkedDeviceImpl
import com.meta.wearable.acdc.sdk.subscription.ConcreteSubscription
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** A registrar the test drives: [report] tells every current monitor whether the app is registered. */
private class TestRegistrar : ACDCSecureRegistrar {
  /**
   * Holds the callbacks of live subscriptions; disposing a subscription removes its callback.
   */
  val monitors = mutableListOf<(Boolean) -> Unit>()

  override fun monitorState(callback: (Boolean) -> Unit): Subscription {
    monitors += callback
    return ConcreteSubscription("registrar") { monitors -= callback }
  }

  /**
   * toList copies the monitors first, so a callback that subscribes or disposes during a report
   * does not change the list being walked.
   */
  fun report(registered: Boolean) = monitors.toList().forEach { it(registered) }
}

class FakeLinkedAppManagerImplTest {
  @Test
  fun tellsMonitorsOfStateChangesAndOfDevicesOnlyWhileRunning() {
    val registrar = TestRegistrar()
    val manager = FakeLinkedAppManagerImpl(registrar)
    val states = mutableListOf<ACDCState>()
    val events = mutableListOf<Pair<String, Boolean>>()
    manager.monitorState { states += it }
    manager.monitorDevices { device, linked -> events += device.metadata.deviceName to linked }

    // Paired before start, yet its "early" to true event is expected later, once the manager runs.
    val early = manager.pairFakeDevice("early", 1, false)
    manager.start()
    manager.start()
    // Two start calls leave one registrar monitor, so the second start does not subscribe again.
    assertEquals(1, registrar.monitors.size)
    assertEquals(emptyList<Pair<String, Boolean>>(), events)

    registrar.report(true)
    manager.pairFakeDevice("late", 2, true)
    manager.unpairFakeDevice(early)
    // Unpairing the same device twice yields a single "early" to false event.
    manager.unpairFakeDevice(early)
    // Reporting unregistered gives UNREGISTERED and reports the still-paired "late" device as
    // unlinked.
    registrar.report(false)
    // Not running any more: a new pairing is kept quiet.
    manager.pairFakeDevice("quiet", 3, false)
    manager.stop()

    // RUNNING appears only after the registrar reports registered, not on start alone.
    assertEquals(
        listOf(ACDCState.STOPPED, ACDCState.RUNNING, ACDCState.UNREGISTERED, ACDCState.STOPPED),
        states,
    )
    assertEquals(
        listOf("early" to true, "late" to true, "early" to false, "late" to false),
        events,
    )
    assertTrue((early as FakeLinkedDeviceImpl).isDisposed)
    // stop disposed the registrar subscription, leaving no monitors.
    assertEquals(0, registrar.monitors.size)
  }

  @Test
  fun newDeviceMonitorHearsOfPairedDevicesOnlyWhenRunning() {
    val registrar = TestRegistrar()
    val manager = FakeLinkedAppManagerImpl(registrar)
    manager.pairFakeDevice("glasses", 1, false)
    val before = mutableListOf<Boolean>()
    // Not running yet, so this monitor hears nothing before it is disposed.
    manager.monitorDevices { _, linked -> before += linked }.dispose()
    manager.start()
    registrar.report(true)
    val after = mutableListOf<Boolean>()
    val subscription = manager.monitorDevices { _, linked -> after += linked }
    subscription.dispose()
    manager.pairFakeDevice("second", 1, false)

    assertEquals(emptyList<Boolean>(), before)
    // Subscribing while running reports the one paired device at once. After disposal, the
    // "second" pairing no longer reaches it.
    assertEquals(listOf(true), after)
  }
}
