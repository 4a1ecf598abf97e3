package tech.briteno.solaryscharackters

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callback running cancel(); a receiver that is not a LifeController throws
 * ClassCastException.
 */
private class CancelReference(controller: Any) : FunctionReferenceImpl(0, controller, LifeController::class.java, "cancel", "cancel()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as LifeController).cancel()
}
