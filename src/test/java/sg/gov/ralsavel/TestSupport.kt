package sg.gov.ralsavel

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract

import com.facebook.react.bridge.Promise
import com.facebook.soloader.SoLoader
import com.sun.net.httpserver.HttpServer

import backend.ScamCheckBackend

import java.lang.reflect.Proxy
import java.net.InetSocketAddress

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver

/**
 * MainApplication, created lazily (robolectric.properties) once SoLoader, which finds no native
 * library folder here, is in test mode.
 */
fun application(): Application {
  SoLoader.setInTestMode()
  return RuntimeEnvironment.getApplication()
}

/** A Promise that records each call made on it: the method's name, then its arguments. */
fun recordingPromise(calls: MutableList<Any?>): Promise =
  Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
    calls += method.name
    calls += args?.toList()
    null
  } as Promise

/** Runs the main looper, where Volley delivers, until done holds or the time is up. */
fun idleMainLooperUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
  val deadline = System.currentTimeMillis() + timeoutMillis
  while (!done() && System.currentTimeMillis() < deadline) {
    shadowOf(Looper.getMainLooper()).idle()
    Thread.sleep(10)
  }
}

/** The contacts provider, as PhoneLookup sees it: one row for each of these numbers, none else. */
fun addContacts(vararg numbers: String) {
  ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, object : ContentProvider() {
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
        sortOrder: String?) =
      MatrixCursor(projection).apply { if (uri.lastPathSegment in numbers) addRow(arrayOfNulls<Any>(columnCount)) }
    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
  })
}

/**
 * The backend stand-in of stubs/ where the develop base URL (surefire's setting) points; it blocks
 * the given senders and records the fields of each request in received.
 */
fun startBackend(received: MutableList<Map<String, String>>, vararg blockedSenders: String): HttpServer =
  ScamCheckBackend.start(8080, blockedSenders.toList(), received)

/** A backend at the same address that gives every request this successful reply. */
fun startBackendReplying(reply: String): HttpServer =
  HttpServer.create(InetSocketAddress("localhost", 8080), 0).apply {
    createContext("/api") { exchange ->
      exchange.sendResponseHeaders(200, reply.length.toLong())
      exchange.responseBody.use { it.write(reply.toByteArray()) }
    }
    start()
  }
