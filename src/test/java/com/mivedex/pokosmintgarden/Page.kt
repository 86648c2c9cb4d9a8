package com.mivedex.pokosmintgarden

import android.content.Intent
import com.getcapacitor.MessageHandler
import com.mivedex.wallet.StandInWalletActivity
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The app as its page uses it: MainActivity started under Robolectric, each call posted through Capacitor's
 * androidBridge as `Capacitor.Plugins.SolanaMobileWalletAdapter.<method>(options)` posts it, and Android's part
 * between the app and the stand-in wallet done by hand. Run alone (-Dtest=Page -Dcalls=FILE) it replays a calls
 * file, one {"method", "options"} object a line, and prints each reply the page receives.
 */
@RunWith(RobolectricTestRunner::class)
class Page {
  /**
   * Built on first use, so device settings made before the first call are already in place when
   * the activity and its plugin start.
   */
  val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get()!! }
  var walletRequest: Intent? = null
  private var callbackId = 0

  fun call(method: String, options: String = "{}"): JSONObject {
    val webView = shadowOf(activity.bridge.webView)
    // A fresh id per call tells this reply apart from the previous one, which
    // lastEvaluatedJavascript may still hold.
    val id = ++callbackId
    (webView.getJavascriptInterface("androidBridge") as MessageHandler).postMessage(
      """{"callbackId":"$id","pluginId":"SolanaMobileWalletAdapter","methodName":"$method","options":$options}"""
    )
    repeat(100) {
      ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
      val script = webView.lastEvaluatedJavascript ?: ""
      // The reply script wraps the JSON in one function call. Cutting up to the first parenthesis
      // and dropping the closing one leaves the JSON.
      if (script.contains("\"callbackId\":\"$id\"")) return JSONObject(script.substringAfter("(").dropLast(1))
      // nextStartedActivityForResult hands each started wallet request out once, so a pass with no
      // reply and no new request just idles again.
      val request = shadowOf(activity).nextStartedActivityForResult ?: return@repeat
      walletRequest = request.intent
      val wallet = shadowOf(Robolectric.buildActivity(StandInWalletActivity::class.java, Intent(request.intent)).create().get())
      shadowOf(activity).receiveResult(request.intent, wallet.resultCode, wallet.resultIntent)
    }
    throw AssertionError("No reply to $method")
  }

  @Test
  fun replay() = File(System.getProperty("calls")).forEachLine { line ->
    val call = JSONObject(line)
    println(call(call.getString("method"), call.optJSONObject("options")?.toString() ?: "{}"))
  }
}
