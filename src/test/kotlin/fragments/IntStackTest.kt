/*
 * Tests IntStack: growing past an initial capacity of 1, reusing a popped slot, reset, and errors
 * on an empty stack or an index outside the current size.
 */
package fragments

import com.facebook.common.collectlite.IntStack
import java.util.EmptyStackException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class IntStackTest {
  @Test
  fun pushReusesPoppedSlotsAndResetEmpties() {
    // Capacity 1 means the second and third pushes must grow the storage.
    val stack = IntStack(1)
    stack.push(1)
    stack.push(2)
    stack.push(3)
    assertEquals(3, stack.pop())
    stack.push(4)

    assertEquals(3, stack.size())
    assertEquals(4, stack.peek())
    // 4 took the slot at index 2 that 3 held before the pop.
    assertEquals(listOf(1, 2, 4), (0 until stack.size()).map { stack.getAt(it) })

    // After reset the stack starts again from index 0.
    stack.reset()
    stack.push(7)
    assertEquals(1, stack.size())
    assertEquals(7, stack.getAt(0))
  }

  @Test
  fun emptyStackAndStaleSlotsAreRejected() {
    val stack = IntStack(4)
    assertThrows(EmptyStackException::class.java) { stack.pop() }
    assertThrows(EmptyStackException::class.java) { stack.peek() }
    stack.push(5)
    stack.push(6)
    stack.pop()
    // The popped value is still in the backing array but out of range.
    assertThrows(IndexOutOfBoundsException::class.java) { stack.getAt(1) }
    // A negative index is rejected too.
    assertThrows(IndexOutOfBoundsException::class.java) { stack.getAt(-1) }
  }
}
