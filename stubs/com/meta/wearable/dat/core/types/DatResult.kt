// Stand-in for the wearables SDK's result type (the SDK can't be had here): a value or an error,
// with the error's cause kept.
package com.meta.wearable.dat.core.types

class DatResult<out T, out E> private constructor(
    private val value: T?,
    private val error: E?,
    val cause: Throwable?,
) {
  val isFailure: Boolean get() = error != null

  fun errorOrNull(): E? = error

  fun getOrThrow(): T =
      if (error == null) @Suppress("UNCHECKED_CAST") (value as T)
      else throw IllegalStateException(error.toString(), cause)

  companion object {
    fun <T> success(value: T): DatResult<T, Nothing> = DatResult(value, null, null)

    fun <E : Any> failure(error: E, cause: Throwable? = null): DatResult<Nothing, E> =
        DatResult(null, error, cause)
  }
}
