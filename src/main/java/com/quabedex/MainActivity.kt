/*
 * Connects a Flutter method channel to the Lanmerio Bluetooth SDK so the Dart side can connect,
 * disconnect, lock and unlock. configureFlutterEngine builds the manager first, then registers the
 * channel handler only when both location permissions are held, and otherwise asks for them. On a
 * grant, onRequestPermissionsResult runs configureFlutterEngine again, which builds a new manager
 * and registers the handler. Every handled call replies with a status string rather than an error,
 * and verification results arrive through the listener methods at the end.
 */
package com.quabedex

import android.Manifest
import android.content.pm.PackageManager
import android.util.Log
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.lanmerio.BluetoothManager
import com.lanmerio.model.BluetoothErrorInfo
import com.lanmerio.ohbikeinterface.OnLockListener
import com.lanmerio.ohbikeinterface.OnUnlockListener
import com.lanmerio.ohbikeinterface.OnVerficationListenter
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.util.UUID

class MainActivity: FlutterFragmentActivity(), OnVerficationListenter {
  /**
   * The Dart side must create its MethodChannel with this same name, or its calls never reach this
   * handler.
   */
  private val CHANNEL = "method_channel_sharingos"

  /**
   * The handler only reads this after it has been assigned, because configureFlutterEngine assigns
   * it before registering the handler.
   */
  private lateinit var mBluetoothManager: BluetoothManager



  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)

    // Passing this activity to verfication routes the SDK's verification outcome to
    // onVerficationSuccessful and onVerficationFailed.
    mBluetoothManager = BluetoothManager.Builder(this)
      .appKey("YOUR_APP_KEY")
      .partnerKey("YOUR_PARTNER_KEY")
      .timeOut(20000)
      .verfication(this)
      .build()


    // Both coarse and fine location must be granted, and one alone still leads to the permission
    // request.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
      == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
        this,
        Manifest.permission.ACCESS_FINE_LOCATION
      ) == PackageManager.PERMISSION_GRANTED
    ) {

      MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL)
        .setMethodCallHandler { call, result ->
          when(call.method) {

            "connect" -> {
              if (call.hasArgument("qr_code")){
                val qrCode = call.argument<String>("qr_code")
                qrCode?.let {
                  // A reconnect after a dropped link calls back again, and a Result takes one reply.
                  var replied = false
                  mBluetoothManager.wakeUp(
                    it,
                    UUID.randomUUID().toString(),
                    20000
                  ) { wakeUpType, message ->
                    Log.i("MainActivity", "Status callback: $wakeUpType | $message")
                    // A wake-up reports the battery level (0-99); the SDK's error codes start at 1000.
                    if (!replied) {
                      replied = true
                      // A callback with wakeUpType 57 replies "Connected", while one with 1003
                      // replies "ConnectFailed".
                      result.success(if (wakeUpType < 1000) "Connected" else "ConnectFailed")
                    }
                  }
                }
              }
            }

            "disconnect" -> {
              // Replies at once, without waiting for any confirmation from the SDK.
              mBluetoothManager.disconnect()
              result.success("Disconnected")
            }

            "lock" -> mBluetoothManager.lock(object : OnLockListener {
              override fun lockSuccessful(tripId: String) {
                Log.i("MainActivity", "tripId: $tripId")
                result.success("LockSuccess")
              }

              override fun lockFailed(errorCode: String) {
                Log.i("MainActivity", "tripId errorCode=: $errorCode")
                result.success("LockFailed")
              }
            })

            "unlock" -> mBluetoothManager.unlock(object : OnUnlockListener {
              override fun unlockSuccessful(tripId: String) {
                Log.i("MainActivity", "tripId: $tripId")
                result.success("UnlockSuccess")
              }

              override fun unlockFailed(errorCode: String) {
                Log.i("MainActivity", "tripId: $errorCode")
                result.success("UnlockFailed")
              }
            })

            else -> result.notImplemented()
          }
        }
    } else {
      // The method channel is only set up once location permissions are granted
      ActivityCompat.requestPermissions(
        this,
        arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
        0
      )
    }

  }

  // Permissions granted at the request open the channel that configureFlutterEngine withheld.
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
      // Runs for any request code and only when every requested permission was granted.
      flutterEngine?.let { configureFlutterEngine(it) }
    }
  }

  /**
   * Shows a short toast on this activity.
   */
  private fun showToast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
  }

  /**
   * Only logs the result and sends nothing to Dart.
   */
  override fun onVerficationSuccessful() {
    Log.i("MainActivity", "Verification Successful")
  }

  override fun onVerficationFailed(errorInfo: BluetoothErrorInfo?) {
    // If errorInfo or its errorMessage is null, the Kotlin template prints "null".
    showToast("Verification failed ${errorInfo?.errorMessage}")
  }


}
