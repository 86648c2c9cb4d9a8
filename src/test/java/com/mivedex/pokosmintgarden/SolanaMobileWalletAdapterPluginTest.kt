package com.mivedex.pokosmintgarden

import com.mivedex.wallet.StandInWalletActivity.Companion.keyPair
import com.mivedex.wallet.StandInWalletActivity.Companion.publicKey
import io.github.novacrypto.base58.Base58
import java.security.Signature
import java.util.Base64
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild

@RunWith(RobolectricTestRunner::class)
class SolanaMobileWalletAdapterPluginTest {
  private val page = Page()
  /**
   * Accounts are reported as base64 of the raw 32-byte key, and the Base58 form comes separately
   * as publicKeyBase58.
   */
  private val address = Base64.getEncoder().encodeToString(publicKey)

  private fun invoke(options: String) = page.call("invoke", options)
  private fun JSONObject.data() = getJSONObject("data")
  private fun JSONObject.error() = getJSONObject("error").getString("message")
  private fun authToken() = invoke("""{"method":"authorize"}""").data().getString("auth_token")
  private fun signatures(options: String) = invoke(options).data().getJSONArray("signatures")

  /**
   * Verifies with the wallet's public key over the decoded payload bytes, so the signature has to
   * cover exactly what the page sent.
   */
  private fun assertSigned(payload: String, signature: Any) = assertTrue(Signature.getInstance("Ed25519").run {
    initVerify(keyPair.public)
    update(Base64.getDecoder().decode(payload))
    verify(Base64.getDecoder().decode(signature as String))
  })

  @Test
  fun getDeviceInfoReportsAndroidWithWalletLogin() {
    val data = page.call("getDeviceInfo").data()
    assertEquals("android", data.getString("platform"))
    assertTrue(data.getBoolean("supportsWalletLogin"))
  }

  @Test
  fun isSeekerFollowsTheModelNotASolanaBrandAlone() {
    // Only the brand is set here, and isSeeker stays false. The brand is still Solana when the
    // model becomes seeker, so the model alone turns it true, as startSession reports.
    ShadowBuild.setBrand("Solana")
    assertFalse(page.call("getDeviceInfo").data().getBoolean("isSeeker"))
    ShadowBuild.setModel("seeker")
    assertTrue(page.call("startSession").data().getBoolean("isSeeker"))
  }

  @Test
  fun startSessionNeedsThePluginLoadedBeforeTheActivityStarted() {
    assertEquals("v1", page.call("startSession").data().getString("protocolVersion"))
    // A second load() after setup has started the activity, when registering for activity results
    // throws, must leave startSession answering that login is not ready.
    page.activity.bridge.getPlugin("SolanaMobileWalletAdapter").instance.load()
    assertEquals("Wallet login is not ready yet", page.call("startSession").error())
  }

  @Test
  fun invokeRejectsAMissingOrUnknownMethod() {
    assertEquals("Missing method", invoke("{}").error())
    assertEquals("Unsupported method: sign_in", invoke("""{"method":"sign_in"}""").error())
  }

  @Test
  fun authorizeWithoutAWalletAppIsNoWalletFound() {
    // Makes Robolectric refuse intents that no declared activity resolves, so the wallet launch
    // throws ActivityNotFoundException, which the adapter reports as NO_WALLET_FOUND.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
    assertEquals("NO_WALLET_FOUND", invoke("""{"method":"authorize"}""").getJSONObject("error").getString("code"))
  }

  @Test
  fun authorizeReturnsTheWalletAccount() {
    val data = invoke("""{"method":"authorize"}""").data()
    val account = data.getJSONArray("accounts").getJSONObject(0)
    assertEquals(address, account.getString("address"))
    assertEquals(Base58.base58Encode(publicKey), data.getString("publicKeyBase58"))
    assertEquals("Stand-in wallet", account.getString("label"))
    assertEquals("https://wallet.example", data.getString("wallet_uri_base"))
    assertFalse(data.getString("auth_token").isBlank())
  }

  @Test
  fun signMessagesSignsPayloadsFromParamsOrTopLevelForTheAuthorizedAccount() {
    val fromParams = signatures("""{"method":"sign_messages","params":{"payloads":["aGk=","eW8=","bm8="],"addresses":["$address"," "]}}""")
    assertSigned("aGk=", fromParams[0])
    assertSigned("eW8=", fromParams[1])
    assertSigned("bm8=", fromParams[2])
    // Payloads given at the top level of options, without params, are accepted too.
    assertSigned("dG9w", signatures("""{"method":"sign_messages","payloads":["dG9w"]}""")[0])
  }

  @Test
  fun signMessagesRejectsAnotherAccountOrNoPayloads() {
    val other = Base64.getEncoder().encodeToString(ByteArray(32))
    val options = """{"method":"sign_messages","params":{"payloads":["aGk="],"addresses":["$other"]}}"""
    assertEquals("Address is not an account of this wallet", invoke(options).error())
    // An empty payloads array counts as missing, the same as none at all.
    assertEquals("Missing payloads", invoke("""{"method":"sign_messages","params":{"payloads":[]}}""").error())
  }

  @Test
  fun signAndSendTransactionsSignsEachPayload() {
    assertSigned("dHg=", signatures("""{"method":"sign_and_send_transactions","params":{"payloads":["dHg="]}}""")[0])
    assertEquals("Missing payloads", invoke("""{"method":"sign_and_send_transactions"}""").error())
  }

  @Test
  fun theAuthTokenIsSentBackUntilEndSession() {
    val first = authToken()
    // The wallet echoes back any token it receives, so an unchanged token shows the second
    // authorize sent the first one.
    assertEquals(first, authToken())
    assertEquals(first, page.walletRequest!!.getStringExtra("auth_token"))
    assertTrue(page.call("endSession").getBoolean("success"))
    assertNotEquals(first, authToken())
    assertNull(page.walletRequest!!.getStringExtra("auth_token"))
  }

  @Test
  fun theWalletSeesASanitizedIdentity() {
    // A localhost uri falls back to the default app uri, an absolute icon is cut to its path, and
    // a blank name gets the default name.
    invoke("""{"method":"authorize","params":{"identity":{"uri":"http://localhost:3000","icon":"https://cdn.example/a.png","name":" "}}}""")
    val request = page.walletRequest!!
    assertEquals("https://app.example", request.getStringExtra("identity_uri"))
    assertEquals("/a.png", request.getStringExtra("icon_uri"))
    assertEquals("Example App", request.getStringExtra("identity_name"))
    // A relative uri falls back to the default app uri as well.
    invoke("""{"method":"authorize","params":{"identity":{"uri":"/garden"}}}""")
    assertEquals("https://app.example", page.walletRequest!!.getStringExtra("identity_uri"))
  }
}
