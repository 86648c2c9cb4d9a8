// Replacement for the Mobile Wallet Adapter's Base58 helper; it hands on to novacrypto's Base58.
package com.solana.mobilewalletadapter.common.util

object Base58 {
  fun encode(bytes: ByteArray): String = io.github.novacrypto.base58.Base58.base58Encode(bytes)
}
