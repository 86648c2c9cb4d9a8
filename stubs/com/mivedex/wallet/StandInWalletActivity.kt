// Stand-in for a Solana wallet app on the phone: it answers the client replacement's requests with one Ed25519
// account key of its own, and sends nothing to any network.
package com.mivedex.wallet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.UUID

class StandInWalletActivity : Activity() {
  companion object {
    val keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()!!

    // The raw 32-byte key ends its X.509 encoding.
    val publicKey = keyPair.public.encoded.copyOfRange(12, 44)
  }

  @Suppress("UNCHECKED_CAST", "DEPRECATION")
  private fun byteArrays(name: String) = intent.getSerializableExtra(name) as Array<ByteArray>

  private fun signPayloads() = byteArrays("payloads").map { payload ->
    Signature.getInstance("Ed25519").run {
      initSign(keyPair.private)
      update(payload)
      sign()
    }
  }.toTypedArray()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val answer = Intent()
    val refusal = when (intent.data?.lastPathSegment) {
      "authorize" -> {
        answer.putExtra("public_key", publicKey).putExtra("label", "Stand-in wallet")
          .putExtra("wallet_uri_base", "https://wallet.example")
          .putExtra("auth_token", intent.getStringExtra("auth_token") ?: UUID.randomUUID().toString())
        null
      }
      "sign_messages" -> if (byteArrays("addresses").all { it.contentEquals(publicKey) }) {
        answer.putExtra("signatures", signPayloads())
        null
      } else "Address is not an account of this wallet"
      "sign_and_send_transactions" -> {
        answer.putExtra("signatures", signPayloads())
        null
      }
      else -> "Unsupported request"
    }
    if (refusal == null) setResult(RESULT_OK, answer) else setResult(RESULT_CANCELED, answer.putExtra("message", refusal))
    finish()
  }
}
