/*
 * AuthHttpTransport over Cronet (org.chromium.net cronet-api): one engine per process, made in
 * BradeLinApp.onCreate. Where no Cronet provider is installed (Robolectric, a plain JVM) building
 * the engine fails; hasEngine is then false and AuthClient sends over BradeLinHttp instead.
 */
package ru.bradelin.viewer.net

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.UploadDataProviders
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo
import ru.bradelin.viewer.auth.AuthHttpTransport

class CronetAuthHttp(context: Context) : AuthHttpTransport {

    private val engine: CronetEngine? = try {
        CronetEngine.Builder(context).enableHttp2(true).enableQuic(true).build()
    } catch (t: Throwable) {
        Log.i("BradeLin", "no Cronet engine, plain HTTP is used: $t")
        null
    }

    private val executor by lazy { Executors.newCachedThreadPool() }

    val hasEngine: Boolean get() = engine != null

    override fun post(url: String, body: String, headers: Map<String, String>, readTimeoutMs: Int): Pair<Int, String> {
        val cronet = engine ?: throw IOException("no Cronet engine")
        val done = CountDownLatch(1)
        val out = ByteArrayOutputStream()
        var status = 0
        var failure: IOException? = null
        val callback = object : UrlRequest.Callback() {
            override fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String) =
                request.followRedirect()

            override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
                status = info.httpStatusCode
                request.read(ByteBuffer.allocateDirect(16384))
            }

            override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, buffer: ByteBuffer) {
                buffer.flip()
                val chunk = ByteArray(buffer.remaining()).also { buffer.get(it) }
                out.write(chunk)
                buffer.clear()
                request.read(buffer)
            }

            override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) = done.countDown()

            override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException) {
                failure = IOException(error.message, error)
                done.countDown()
            }

            override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) {
                if (failure == null) failure = SocketTimeoutException("request cancelled")
                done.countDown()
            }
        }
        val builder = cronet.newUrlRequestBuilder(url, callback, executor)
            .setHttpMethod("POST")
            .addHeader("Content-Type", "application/json")
            .setUploadDataProvider(UploadDataProviders.create(body.toByteArray(Charsets.UTF_8)), executor)
        headers.forEach { (k, v) -> builder.addHeader(k, v) }
        val request = builder.build()
        request.start()
        if (!done.await(readTimeoutMs.toLong() + 10_000L, TimeUnit.MILLISECONDS)) {
            request.cancel()
            throw SocketTimeoutException("read timed out after $readTimeoutMs ms")
        }
        failure?.let { throw it }
        return status to out.toString(Charsets.UTF_8.name())
    }
}
