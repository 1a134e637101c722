// Stand-in for the ACDC SDK's fake linked device (the ACDC SDK isn't served here): a linked device made
// up for tests.
package com.meta.wearable.acdc.sdk.fake.api

import com.meta.wearable.acdc.sdk.api.LinkedDevice

interface FakeLinkedDevice : LinkedDevice
