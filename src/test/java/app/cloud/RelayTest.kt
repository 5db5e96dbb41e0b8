/*
 * Connects OkHttp WebSockets to a Relay host as a fleet server and its workers, then checks which
 * frames the relay forwards and how a refused token is handled. Each End opens its socket in its
 * own initializer, so building one connects at once, and the listener callbacks fill queues that
 * the test thread polls with timeouts. setUp starts the hosts and signs out, so TokenResolver
 * starts without Firebase. The second test signs in, sees the relay refuse the Firebase token,
 * then blocks Firebase to get the fleet token.
 */
package app.cloud

import android.content.Context
import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.hosts.BackOffice
import stubs.hosts.Relay
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RelayTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val http = OkHttpClient()
    private lateinit var backOffice: BackOffice
    private lateinit var relay: Relay

    /** One end of a relay socket: the frames it received, or how it failed. */
    private inner class End(role: String) : WebSocketListener() {
        /**
         * Blocking queues, because OkHttp calls the listener on its own threads and the test
         * thread waits on them with a timeout.
         */
        val frames = LinkedBlockingQueue<JSONObject>()
        val failures = LinkedBlockingQueue<Pair<Throwable, Response?>>()
        /**
         * Released by onOpen; opened() waits up to five seconds on it.
         */
        private val open = CountDownLatch(1)
        /**
         * Runs during construction, so relay must already be started; runBlocking is needed
         * because resolve suspends.
         */
        val socket: WebSocket = runBlocking {
            val token = TokenResolver.resolve("fleet-1")
            // The role argument is spliced into the query as it stands, so callers pass
            // "role=server" or "role=worker&worker_id=w1".
            http.newWebSocket(Request.Builder().url("${relay.url}/?$role&fleet_id=fleet-1&token=${TokenResolver.encodeForUrl(token.token)}").build(), this@End)
        }

        override fun onOpen(webSocket: WebSocket, response: Response) = open.countDown()
        override fun onMessage(webSocket: WebSocket, text: String) { frames.add(JSONObject(text)) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) { failures.add(t to response) }
        /**
         * If five seconds pass with no frame, the !! throws and fails the test.
         */
        fun next(): JSONObject = frames.poll(5, TimeUnit.SECONDS)!!
        /**
         * apply returns this End, so building and waiting chain into one expression.
         */
        fun opened() = apply { assertTrue(open.await(5, TimeUnit.SECONDS)) }
    }

    @Before
    fun setUp() {
        backOffice = BackOffice("test-key").startFor(context)
        relay = Relay("test-key").start()
        FirebaseAuth.getInstance().signOut()
    }

    @After
    fun tearDown() {
        relay.stop()
        backOffice.stop()
    }

    @Test
    fun relayPairsAFleetsServerWithItsWorkersAndForwardsBothWays() {
        val server = End("role=server").opened()
        val worker = End("role=worker&worker_id=w1").opened()
        // Comparing whole strings also fixes the field order of the worker_connected frame.
        assertEquals(JSONObject().put("type", "worker_connected").put("worker_id", "w1").toString(), server.next().toString())

        worker.socket.send("""{"type":"ready"}""")
        assertEquals("w1", server.next().getString("worker_id"))
        // target_worker_id routes the job to w1 only.
        server.socket.send("""{"type":"job","target_worker_id":"w1","data":{"job":{"job_id":"J1"}}}""")
        assertEquals("J1", worker.next().getJSONObject("data").getJSONObject("job").getString("job_id"))

        // Close code 1000 is a normal closure; the relay passes it on to the worker.
        server.socket.close(1000, null)
        assertEquals("server_disconnected", worker.next().getString("type"))
    }

    @Test
    fun aRefusedFirebaseTokenFallsBackToTheFleetHmac() {
        val claims = JSONObject().put("sub", "uid-1").put("email", "agent@shop.ke").toString().toByteArray()
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("e30." + Base64.encodeToString(claims, Base64.URL_SAFE or Base64.NO_WRAP) + ".sig", null))
        assertTrue(runBlocking { TokenResolver.resolve("fleet-1") }.isFirebase)

        // The relay refuses the Firebase token, so onFailure fires and this End never opens.
        val (failure, response) = End("role=server").failures.poll(5, TimeUnit.SECONDS)!!
        // Given the same message and status code, isAuthFailure reports an auth failure when the
        // first argument is true and not when it is false.
        assertTrue(TokenResolver.isAuthFailure(true, false, null, failure.message, response?.code))
        assertFalse(TokenResolver.isAuthFailure(false, false, null, failure.message, response?.code))

        // The block counts three hours from now, so the next resolve skips Firebase.
        TokenResolver.blockForThreeHours(System.currentTimeMillis())
        assertFalse(runBlocking { TokenResolver.resolve("fleet-1") }.isFirebase)
        val server = End("role=server").opened()
        // The worker is not awaited; the server's worker_connected frame shows that it connected.
        End("role=worker&worker_id=w2")
        assertEquals("worker_connected", server.next().getString("type"))
    }
}
