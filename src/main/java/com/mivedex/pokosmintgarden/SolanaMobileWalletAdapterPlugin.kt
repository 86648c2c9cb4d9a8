/*
 * Connects a Capacitor web layer to a Solana wallet app through the Mobile Wallet Adapter client
 * library. load() creates one ActivityResultSender from the host activity. getDeviceInfo and
 * startSession report whether that sender exists, and every wallet call needs it. invoke picks a
 * handler by method name and runs it on the activity's coroutine scope. Each handler builds a
 * fresh adapter through buildAdapter, seeded with the stored authToken, and copies the token back
 * after success, while endSession clears it. Keys, messages, transactions and signatures cross the
 * bridge as Base64 strings.
 */
package com.mivedex.pokosmintgarden

import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.solana.mobilewalletadapter.clientlib.ActivityResultSender
import com.solana.mobilewalletadapter.clientlib.ConnectionIdentity
import com.solana.mobilewalletadapter.clientlib.MobileWalletAdapter
import com.solana.mobilewalletadapter.clientlib.Solana
import com.solana.mobilewalletadapter.clientlib.TransactionResult
import com.solana.mobilewalletadapter.common.util.Base58
import java.util.Locale
import kotlinx.coroutines.launch

@CapacitorPlugin(name = "SolanaMobileWalletAdapter")
class SolanaMobileWalletAdapterPlugin : Plugin() {
  companion object {
    private const val TAG = "SolanaMWA"
    private const val DEFAULT_IDENTITY_URI = "https://app.example"
    private const val DEFAULT_ICON_URI = "/app-icon.jpeg"
    private const val DEFAULT_IDENTITY_NAME = "Example App"
  }

  /**
   * Stays null when load() found no activity or construction threw, and every wallet path then
   * rejects with "not ready".
   */
  private var activityResultSender: ActivityResultSender? = null
  /**
   * Shared across calls: buildAdapter attaches it to each new adapter, successful operations copy
   * it back, and endSession resets it.
   */
  private var authToken: String? = null

  override fun load() {
    super.load()
    val activity: ComponentActivity? = activity
    if (activity != null) {
      // A construction error is swallowed so plugin load still succeeds, leaving wallet features
      // unavailable.
      activityResultSender = try {
        ActivityResultSender(activity)
      } catch (e: Exception) {
        null
      }
    }
  }

  @PluginMethod
  fun getDeviceInfo(call: PluginCall) {
    val data = JSObject()
    data.put("platform", "android")
    data.put("manufacturer", Build.MANUFACTURER ?: "")
    data.put("brand", Build.BRAND ?: "")
    data.put("model", Build.MODEL ?: "")
    data.put("device", Build.DEVICE ?: "")
    data.put("product", Build.PRODUCT ?: "")
    data.put("fingerprint", Build.FINGERPRINT ?: "")
    data.put("isSeeker", isSeekerDevice())
    // Uses the same readiness test that startSession and invoke enforce.
    data.put("supportsWalletLogin", activityResultSender != null)
    call.resolve(data)
  }

  @PluginMethod
  fun startSession(call: PluginCall) {
    // Talks to no wallet. It only checks readiness and returns a fixed protocol string.
    if (activityResultSender == null) {
      call.reject("Wallet login is not ready yet")
      return
    }
    val data = JSObject()
    data.put("protocolVersion", "v1")
    data.put("isSeeker", isSeekerDevice())
    call.resolve(data)
  }

  @PluginMethod
  fun invoke(call: PluginCall) {
    val method = call.getString("method")
    if (method.isNullOrBlank()) {
      call.reject("Missing method")
      return
    }

    val activity: ComponentActivity? = activity
    val sender = activityResultSender
    if (activity == null || sender == null) {
      call.reject("Wallet login is not ready yet")
      return
    }

    // The lifecycle scope cancels the coroutine if the activity is destroyed. Exceptions thrown
    // inside a handler, such as the IllegalStateException from the signing block or a Base64
    // decode error, reach the catch below and become rejections.
    activity.lifecycleScope.launch {
      try {
        when (method) {
          "authorize" -> handleAuthorize(call, sender)
          "sign_messages" -> handleSignMessages(call, sender)
          "sign_and_send_transactions" -> handleSignAndSendTransactions(call, sender)
          else -> call.reject("Unsupported method: $method")
        }
      } catch (error: Exception) {
        Log.e(TAG, "invoke failed method=$method", error)
        call.reject(error.message ?: "Wallet operation failed", error)
      }
    }
  }

  @PluginMethod
  fun endSession(call: PluginCall) {
    authToken = null
    call.resolve()
  }

  private suspend fun handleAuthorize(call: PluginCall, sender: ActivityResultSender) {
    val adapter = buildAdapter(call)
    // connect only authorizes. The token is saved before the account check, so it is kept even if
    // no account comes back.
    when (val result = adapter.connect(sender)) {
      is TransactionResult.Success -> {
        authToken = adapter.authToken
        // Only the first authorized account is reported, even when the wallet returns several.
        val account = result.authResult.accounts.firstOrNull()
          ?: run {
            call.reject("No wallet account returned")
            return
          }
        val accountsArray = JSArray()
        accountsArray.put(
          JSObject().apply {
            // The key is sent twice, as Base64 here and as Base58 under publicKeyBase58. For
            // example, a 32-byte key becomes 44 Base64 characters.
            put("address", account.publicKey.toBase64NoWrap())
            put("label", account.accountLabel ?: "")
          }
        )
        call.resolve(
          JSObject().apply {
            put("accounts", accountsArray)
            put("auth_token", adapter.authToken ?: "")
            put("publicKeyBase58", Base58.encode(account.publicKey))
            put("wallet_uri_base", result.authResult.walletUriBase?.toString() ?: "")
            put("isSeeker", isSeekerDevice())
          }
        )
      }
      is TransactionResult.Failure -> call.reject(result.message, result.e)
      is TransactionResult.NoWalletFound -> call.reject(result.message, "NO_WALLET_FOUND")
    }
  }

  private suspend fun handleSignMessages(call: PluginCall, sender: ActivityResultSender) {
    val params = call.getObject("params")
    // Payloads are looked up in params first, then at the top level of the call.
    val payloads = params?.optJSONArray("payloads") ?: call.getArray("payloads")
    if (payloads == null || payloads.length() == 0) {
      call.reject("Missing payloads")
      return
    }

    // Addresses are optional, and when present they pair with payloads by index.
    val addresses = params?.optJSONArray("addresses") ?: call.getArray("addresses")
    val adapter = buildAdapter(call)

    when (val result = adapter.transact(sender) { walletClient, authResult ->
      val authorizedAccount = authResult.accounts.firstOrNull()?.publicKey
        ?: throw IllegalStateException("No authorized wallet account")

      val messages = Array(payloads.length()) { index ->
        base64ToBytes(payloads.getString(index) ?: "")
      }
      // A blank or missing address falls back to the authorized account
      val signingAddresses = Array(payloads.length()) { index ->
        val address = addresses?.optString(index) ?: ""
        // A given address is decoded as Base64, not Base58. For example, with two payloads and
        // addresses ["", "X"], message 0 uses the authorized key and message 1 uses the bytes
        // decoded from X.
        if (address.isBlank()) authorizedAccount else base64ToBytes(address)
      }

      walletClient.signMessagesDetached(messages, signingAddresses)
    }) {
      is TransactionResult.Success -> {
        val signatures = JSArray()
        result.payload.messages.forEach { message ->
          val primarySignature = message.signatures.firstOrNull() ?: ByteArray(0)
          signatures.put(primarySignature.toBase64NoWrap())
        }
        // Copied back so the next buildAdapter starts from whatever token this adapter now holds.
        authToken = adapter.authToken
        call.resolve(
          JSObject().apply {
            put("signatures", signatures)
          }
        )
      }
      is TransactionResult.Failure -> call.reject(result.message, result.e)
      is TransactionResult.NoWalletFound -> call.reject(result.message, "NO_WALLET_FOUND")
    }
  }

  private suspend fun handleSignAndSendTransactions(call: PluginCall, sender: ActivityResultSender) {
    val params = call.getObject("params")
    val payloads = params?.optJSONArray("payloads") ?: call.getArray("payloads")
    if (payloads == null || payloads.length() == 0) {
      call.reject("Missing payloads")
      return
    }

    val adapter = buildAdapter(call)

    // The authorization result is not used. The wallet signs and submits the decoded transactions.
    when (val result = adapter.transact(sender) { walletClient, _ ->
      val transactions = Array(payloads.length()) { index ->
        base64ToBytes(payloads.getString(index) ?: "")
      }
      walletClient.signAndSendTransactions(transactions)
    }) {
      is TransactionResult.Success -> {
        val signatures = JSArray()
        // Signatures are encoded in the order the wallet returned them.
        result.payload.signatures.forEach { signatureBytes ->
          signatures.put(signatureBytes.toBase64NoWrap())
        }
        authToken = adapter.authToken
        call.resolve(
          JSObject().apply {
            put("signatures", signatures)
          }
        )
      }
      is TransactionResult.Failure -> call.reject(result.message, result.e)
      is TransactionResult.NoWalletFound -> call.reject(result.message, "NO_WALLET_FOUND")
    }
  }

  /**
   * Each handler gets a new adapter. Identity fields come from params.identity, with defaults for
   * missing or rejected values, and the network is fixed to mainnet.
   */
  private fun buildAdapter(call: PluginCall? = null): MobileWalletAdapter {
    val params = call?.getObject("params")
    val identity = params?.getJSObject("identity")
    val uriValue = sanitizeIdentityUri(identity?.getString("uri"), DEFAULT_IDENTITY_URI)
    val iconValue = sanitizeIconUri(identity?.getString("icon"), DEFAULT_ICON_URI)
    // A blank name falls back to the default just like a missing one.
    val nameValue = identity?.getString("name")?.takeIf { it.isNotBlank() } ?: DEFAULT_IDENTITY_NAME

    val adapter = MobileWalletAdapter(ConnectionIdentity(uriValue, iconValue, nameValue))
    adapter.blockchain = Solana.Mainnet
    adapter.authToken = authToken
    return adapter
  }

  // Detects a Solana Seeker phone from the build properties
  private fun isSeekerDevice(): Boolean {
    // Every property is null-guarded and lowercased with Locale.ROOT, so matching ignores case and
    // the device locale.
    val brand = (Build.BRAND ?: "").lowercase(Locale.ROOT)
    val manufacturer = (Build.MANUFACTURER ?: "").lowercase(Locale.ROOT)
    val model = (Build.MODEL ?: "").lowercase(Locale.ROOT)
    val device = (Build.DEVICE ?: "").lowercase(Locale.ROOT)
    val product = (Build.PRODUCT ?: "").lowercase(Locale.ROOT)
    val fingerprint = (Build.FINGERPRINT ?: "").lowercase(Locale.ROOT)

    // Model or device must equal "seeker", while product and fingerprint only need to contain it.
    // The last clause pairs a solana brand or manufacturer with seeker anywhere in model, device
    // or product. For example, brand "SolanaMobile", model "Seeker Pro", device and product "x1"
    // pass only through that last clause.
    return model == "seeker"
      || device == "seeker"
      || product.contains("seeker")
      || fingerprint.contains("seeker")
      || ((brand.contains("solana") || manufacturer.contains("solana"))
        && (model.contains("seeker") || device.contains("seeker") || product.contains("seeker")))
  }

  private fun sanitizeIdentityUri(value: String?, fallback: String): Uri {
    // Null input or a parse failure uses the fallback.
    val parsed = try { Uri.parse(value ?: fallback) } catch (e: Exception) { Uri.parse(fallback) }
    val host = parsed.host?.lowercase(Locale.ROOT) ?: ""
    if (!parsed.isAbsolute || host == "localhost" || host == "127.0.0.1" || host == "::1") {
      return Uri.parse(fallback)
    }
    return parsed
  }

  // The icon must be relative to the identity URI, so absolute URIs are reduced to their path
  private fun sanitizeIconUri(value: String?, fallback: String): Uri {
    val parsed = try { Uri.parse(value ?: fallback) } catch (e: Exception) { Uri.parse(fallback) }
    // Relative icons pass unchanged.
    if (parsed.isRelative) return parsed

    val path = parsed.encodedPath?.takeIf { it.isNotBlank() } ?: fallback
    // Guarantees a leading slash so the icon is rooted at the identity URI.
    return Uri.parse(if (path.startsWith("/")) path else "/$path")
  }

  fun base64ToBytes(value: String): ByteArray {
    // Malformed input makes Base64.decode throw IllegalArgumentException, which invoke's catch
    // turns into a rejection.
    return Base64.decode(value, Base64.DEFAULT)
  }

  private fun ByteArray.toBase64NoWrap(): String {
    // NO_WRAP leaves out line breaks so each encoded value stays one unbroken string.
    return Base64.encodeToString(this, Base64.NO_WRAP)
  }
}
