package tech.briteno.solaryscharackters

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero-argument callback running compose(); a receiver that is not a LifeController throws
 * ClassCastException.
 */
private class ComposeReference9(controller: Any) : FunctionReferenceImpl(0, controller, LifeController::class.java, "compose", "compose()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as LifeController).compose()
}
