// In the fragment's package: DestructorManagerImpl is package-private.
package com.facebook.common.phantomdestructors

import java.lang.ref.ReferenceQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertTrue
import org.junit.Test

class DestructorManagerImplTest {
  @Test(timeout = 20_000)
  fun runsDestructorAfterTargetIsCollectedThenThreadEndsWhenIdle() {
    val manager = DestructorManagerImpl(ReferenceQueue<Any>(), 50)
    val destructed = CountDownLatch(1)
    // The target is never kept, so it can be collected right away.
    manager.register(ByteArray(1024)) { destructed.countDown() }

    var ran = false
    while (!ran) {
      System.gc()
      ran = destructed.await(100, TimeUnit.MILLISECONDS)
    }
    assertTrue(ran)
    // Returns once the thread has seen no references for the idle timeout.
    manager.waitForThreadExit()
  }
}
