/*
 * Builds its own TestServer to check that enabling sets Metamorphosis.instance and registers meta.
 * It also checks that stopping finishes within five seconds, after the producer and the Redis
 * subscriber have both logged their exit.
 */
package fish.evatuna.metamorphosis

import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertTimeoutPreemptively
import java.time.Duration

class StartStopTest {
    @Test
    fun `enables against Redis, registers meta and disables once both runnables are done`() {
        val test = TestServer()
        assertSame(test.plugin, Metamorphosis.instance)
        assertNotNull(test.plugin.getCommand("meta"))
        // Preemptive, so a runnable that never ends fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(5)) { test.stop() }
        assertTrue(test.log.contains("Server is closing... (Producer)"))
        assertTrue(test.log.any { it.startsWith("Metamorphosis has unsubscribed from channel") })
    }
}
