// Stand-in for com.facebook.debug.log.BLog (not served here): passes each message on to android.util.Log.
package com.facebook.debug.log

import android.util.Log

object BLog {
  @JvmStatic fun d(tag: String, msg: String) {
    Log.d(tag, msg)
  }

  @JvmStatic fun d(tag: String, tr: Throwable, msg: String) {
    Log.d(tag, msg, tr)
  }

  @JvmStatic fun e(tag: String, msg: String) {
    Log.e(tag, msg)
  }
}
