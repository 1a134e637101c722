// Stand-in for datax's typed RpcSpec (the DataX transport isn't served here): names the service an RPC
// query goes to.
package com.facebook.wearable.datax.typed

class RpcSpec(val serviceId: Int)
