/*
 * Undoes an account route's setup when it leaves composition. It detaches the lifecycle observer
 * and hides one-time codes. It clears FLAG_SECURE only if the window was not already secure.
 */
package tech.briteno.solaryscharackters

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class AccountRouteDisposable(
  private val owner:LifecycleOwner,
  private val observer:LifecycleEventObserver,
  private val controller:AccountController,
  private val alreadySecure:Boolean,
  private val activity:Activity?
):DisposableEffectResult{
  override fun dispose(){
    owner.lifecycle.removeObserver(observer)
    controller.hideSecrets()
    if(!alreadySecure)activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
  }
}
