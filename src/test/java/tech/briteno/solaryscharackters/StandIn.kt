package tech.briteno.solaryscharackters

import org.robolectric.RuntimeEnvironment
import stubs.AndroidKeyStoreStandIn
import stubs.StubServer

/** Starts the stand-in server and makes it the app's server setting, as a run would. */
object StandIn {
    fun start(): StubServer {
        AndroidKeyStoreStandIn.install()
        val server = StubServer()
        BetaEndpoint43.save(RuntimeEnvironment.getApplication(), server.start())
        return server
    }
}
