package tech.briteno.solaryscharackters

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callback running confirm(); a receiver that is not a LifeController throws
 * ClassCastException.
 */
private class ConfirmReference(controller: Any) : FunctionReferenceImpl(0, controller, LifeController::class.java, "confirm", "confirm()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as LifeController).confirm()
}
