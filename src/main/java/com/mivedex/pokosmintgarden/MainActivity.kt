/*
 * Registers the wallet adapter plugin before super.onCreate, which builds the Capacitor bridge
 * from the plugins registered so far.
 */
package com.mivedex.pokosmintgarden

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    registerPlugin(SolanaMobileWalletAdapterPlugin::class.java)
    super.onCreate(savedInstanceState)
  }
}
