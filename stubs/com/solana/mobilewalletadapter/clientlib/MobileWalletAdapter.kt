// Replacement for the Mobile Wallet Adapter client library, which no registry here serves: only the members the
// plugin calls. Each wallet request is one activity-result round trip to the wallet app, carried in intent extras.
package com.solana.mobilewalletadapter.clientlib

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import java.io.Serializable
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

class ActivityResultSender(rootActivity: ComponentActivity) {
  private var onResult: ((ActivityResult) -> Unit)? = null

  // Registering throws once the activity is STARTED.
  private val launcher = rootActivity.registerForActivityResult(StartActivityForResult()) { onResult?.invoke(it) }

  internal suspend fun send(intent: Intent): ActivityResult = suspendCancellableCoroutine { continuation ->
    onResult = { continuation.resume(it) }
    launcher.launch(intent)
  }
}

class ConnectionIdentity(val identityUri: Uri, val iconUri: Uri, val identityName: String)

enum class Solana(val chain: String) { Mainnet("solana:mainnet") }

class AuthorizedAccount(val publicKey: ByteArray, val accountLabel: String?)

class AuthorizationResult(val accounts: List<AuthorizedAccount>, val walletUriBase: Uri?)

class SignedMessage(val signatures: List<ByteArray>)

class SignMessagesResult(val messages: List<SignedMessage>)

class SignAndSendTransactionsResult(val signatures: List<ByteArray>)

sealed class TransactionResult<T> {
  class Success<T>(val payload: T, val authResult: AuthorizationResult) : TransactionResult<T>()
  class Failure<T>(val message: String, val e: Exception) : TransactionResult<T>()
  class NoWalletFound<T>(val message: String) : TransactionResult<T>()
}

class WalletClient internal constructor(private val sender: ActivityResultSender) {
  internal suspend fun request(method: String, vararg extras: Pair<String, Serializable?>): Intent {
    // Each method here is its own activity round trip, with its data in intent extras. The real
    // client library instead opens one association with the wallet through a solana-wallet
    // associate URI and, for the whole session, exchanges encrypted JSON-RPC messages over a local
    // WebSocket.
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("solana-wallet:/v1/$method"))
    extras.forEach { (name, value) -> intent.putExtra(name, value) }
    val result = sender.send(intent)
    val answer = result.data ?: Intent()
    if (result.resultCode != Activity.RESULT_OK) {
      throw Exception(answer.getStringExtra("message") ?: "The wallet declined $method")
    }
    return answer
  }

  @Suppress("UNCHECKED_CAST", "DEPRECATION")
  private fun Intent.signatures() = (getSerializableExtra("signatures") as Array<ByteArray>).toList()

  suspend fun signMessagesDetached(messages: Array<ByteArray>, addresses: Array<ByteArray>): SignMessagesResult {
    val signatures = request("sign_messages", "payloads" to messages, "addresses" to addresses).signatures()
    return SignMessagesResult(signatures.map { SignedMessage(listOf(it)) })
  }

  suspend fun signAndSendTransactions(transactions: Array<ByteArray>) =
    SignAndSendTransactionsResult(request("sign_and_send_transactions", "payloads" to transactions).signatures())
}

class MobileWalletAdapter(private val connectionIdentity: ConnectionIdentity) {
  var blockchain = Solana.Mainnet
  var authToken: String? = null

  suspend fun connect(sender: ActivityResultSender) = transact(sender) { _, _ -> }

  // Authorizes (sending the kept token, if any, and keeping the wallet's), then runs the block in the same session.
  suspend fun <T> transact(
    sender: ActivityResultSender,
    block: suspend (WalletClient, AuthorizationResult) -> T
  ): TransactionResult<T> = try {
    val client = WalletClient(sender)
    val answer = client.request(
      "authorize",
      "identity_uri" to connectionIdentity.identityUri.toString(),
      "icon_uri" to connectionIdentity.iconUri.toString(),
      "identity_name" to connectionIdentity.identityName,
      "chain" to blockchain.chain,
      "auth_token" to authToken
    )
    authToken = answer.getStringExtra("auth_token")
    val account = answer.getByteArrayExtra("public_key")?.let { AuthorizedAccount(it, answer.getStringExtra("label")) }
    val authResult = AuthorizationResult(listOfNotNull(account), answer.getStringExtra("wallet_uri_base")?.let(Uri::parse))
    TransactionResult.Success(block(client, authResult), authResult)
  } catch (e: ActivityNotFoundException) {
    TransactionResult.NoWalletFound("No wallet app found")
  } catch (e: Exception) {
    TransactionResult.Failure(e.message ?: "Wallet request failed", e)
  }
}
