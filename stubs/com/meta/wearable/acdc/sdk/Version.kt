// Stand-in for the ACDC SDK's version constant (the ACDC SDK isn't served here).
package com.meta.wearable.acdc.sdk

const val ACDC_SDK_VERSION: String = "1.0.0"
