// Stand-in for the ACDC SDK's ConcreteSubscription (the ACDC SDK isn't served here): runs its onDispose
// action on the first dispose() only.
package com.meta.wearable.acdc.sdk.subscription

import com.meta.wearable.acdc.sdk.api.Subscription
import java.util.concurrent.atomic.AtomicBoolean

class ConcreteSubscription(private val name: String, private val onDispose: () -> Unit) : Subscription {
  private val disposed = AtomicBoolean(false)

  override fun dispose() {
    if (!disposed.getAndSet(true)) onDispose()
  }

  override fun toString(): String = "ConcreteSubscription($name)"
}
