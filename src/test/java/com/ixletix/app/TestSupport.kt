package com.ixletix.app

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.ixletix.app.stubs.ContactsStub
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The stub backend's test-only calls. */
object Backend {
    fun call(path: String, body: JSONObject? = null): JSONObject {
        val c = URL(Api.base + path).openConnection() as HttpURLConnection
        if (body != null) {
            c.requestMethod = "POST"
            c.doOutput = true
            c.outputStream.use { it.write(body.toString().toByteArray()) }
        }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    fun otp(phone: String): String = call("/test/otp?phone=$phone").getString("code")

    /** A fresh Indian mobile number, so every test meets a backend user of its own. */
    fun newPhone(): String = "+9198" + (10_000_000..99_999_999).random()
}

val app: Context get() = ApplicationProvider.getApplicationContext()

/** Someone else on 2U, signed in through the app's own Api with a store of their own. */
class Person(val phone: String = Backend.newPhone()) {
    val store = Store(object : ContextWrapper(app) {
        override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("p$phone", mode)
    })
    val api = Api(store)
    val hash: String get() = store.myHash!!

    init {
        api.sendOtp(phone)
        val (token, hash) = api.verifyOtp(phone, Backend.otp(phone))
        store.token = token
        store.myHash = hash
    }
}

/** The phone's contacts, as the stand-in provider serves them: name to number. */
fun contacts(vararg people: Pair<String, String>): ContactsStub = ContactsStub.install().apply {
    data = JSONObject().put("contacts", JSONArray(people.mapIndexed { i, (name, phone) ->
        JSONObject().put("id", i + 1).put("name", name).put("phones", JSONArray().put(JSONArray().put(phone).put(2)))
    })).toString()
}

/** Signs the app's own store in as a new user with a finished profile and contacts granted. */
fun signedIn(): Person = Person().also { me ->
    val store = Store(app)
    store.token = me.store.token
    store.myHash = me.hash
    store.myPhone = me.phone
    store.profileDone = true
    me.api.saveProfile("Me", "", "m", "a", 25)
    shadowOf(app as android.app.Application).grantPermissions(Manifest.permission.READ_CONTACTS)
}

/** Runs the main looper, its clock moving too, until [done] holds; Api calls finish on their own threads. */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        Thread.sleep(20)
    }
}
