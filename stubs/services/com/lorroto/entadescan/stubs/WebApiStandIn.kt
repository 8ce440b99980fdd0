// Stand-in for the outside servers that can't be had here: the transport web API and the status web
// API (login, tour query, SSCC status update) and the app's update feed, on 127.0.0.1 (mockwebserver).
// It serves the tours of the data it is given and records the status updates it gets, in order.
package com.lorroto.entadescan.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Each instance makes its own random token. Tour and status calls are answered only with the token
 * from a successful login plus the given API key; anything else gets 401.
 */
class WebApiStandIn(
    private val toursJson: String, // {"tour":[...]}, as the tour query answers
    private val username: String,
    private val password: String,
    private val organization: Int,
    private val apiKey: String
) : Dispatcher(), Closeable {

    data class StatusRecord(
        val sscc: String,
        val nveStatus: Int,
        val transportStatus: Int,
        val statusTime: String,
        val comment: String
    )

    /** The update feed: the newest version and its APK */
    class UpdateFeed(val versionCode: Int, val versionName: String, val changelog: String, val apk: File)

    private val server = MockWebServer()
    private val token = UUID.randomUUID().toString()
    /**
     * Copy-on-write because dispatch runs on the server's threads while the test reads the list.
     */
    val statusUpdates: MutableList<StatusRecord> = CopyOnWriteArrayList()
    /**
     * While this is null, both the feed and the APK answer 404.
     */
    @Volatile var updateFeed: UpdateFeed? = null

    val url: String get() = server.url("/").toString()

    fun start(): WebApiStandIn {
        // The dispatcher must be in place before start, or the first requests would miss it.
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    override fun close() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val requestUrl = request.requestUrl!!
        val filter = requestUrl.queryParameter("\$filter").orEmpty()
        // The route is picked by method and encoded path only. The query carries the key in
        // $filter, and an unknown route gives 404.
        return when ("${request.method} ${requestUrl.encodedPath}") {
            "POST /login" -> login(request.body.readUtf8())
            "GET /api/WEBAPITOUR/v1/Tour/0" -> authorized(request) { tours(filter) }
            "PUT /api/nve/v1/SsccCurrent/0" -> authorized(request) { statusUpdate(filter, request.body.readUtf8()) }
            "GET /update.json" -> updateFeed?.let { feedJson(it) } ?: MockResponse().setResponseCode(404)
            "GET /entladescan.apk" -> updateFeed?.let { MockResponse().setBody(Buffer().write(it.apk.readBytes())) }
                ?: MockResponse().setResponseCode(404)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun login(form: String): MockResponse {
        // Form pairs without "=" are dropped. A repeated key keeps its last value, and values are
        // URL-decoded, so "a%40b" compares as "a@b".
        val fields = form.split("&").filter { it.contains("=") }.associate { field ->
            field.split("=", limit = 2).let { decode(it[0]) to decode(it[1]) }
        }
        val accepted = fields["username"] == username && fields["password"] == password &&
            fields["organizationNumber"] == organization.toString()
        if (!accepted) return MockResponse().setResponseCode(401).setBody("""{"message":"Login refused"}""")
        return json(JsonObject().apply { addProperty("accessToken", token) })
    }

    private fun authorized(request: RecordedRequest, answer: () -> MockResponse): MockResponse =
        if (request.getHeader("Authorization") == "Bearer $token" && request.getHeader("X-API-KEY") == apiKey) {
            answer()
        } else {
            MockResponse().setResponseCode(401).setBody("""{"success":false,"message":"Unauthorized"}""")
        }

    private fun tours(filter: String): MockResponse {
        // The whole filter must be "160026 eq <value>" with no spaces in the value, or the answer
        // is 400. For example, "160026 eq 4711" selects the tours whose tourNumber reads "4711".
        val tourNumber = Regex("""160026 eq (\S+)""").matchEntire(filter)?.groupValues?.get(1)
            ?: return MockResponse().setResponseCode(400)
        val all = JsonParser.parseString(toursJson).asJsonObject.getAsJsonArray("tour")
        val found = JsonArray().apply {
            all.filter { it.asJsonObject["tourNumber"].asString == tourNumber }.forEach { add(it) }
        }
        return json(JsonObject().apply { add("tour", found) })
    }

    private fun statusUpdate(filter: String, body: String): MockResponse {
        // The quoted value uses a doubled apostrophe as its escape, so "170002 eq 'a''b'" records
        // SSCC a'b.
        val sscc = Regex("""170002 eq '((?:[^']|'')*)'""").matchEntire(filter)?.groupValues?.get(1)
            ?.replace("''", "'") ?: return MockResponse().setResponseCode(400)
        val updates = JsonParser.parseString(body).asJsonObject.getAsJsonArray("ssccCurrent")
        // Every entry of the body is recorded under the same SSCC, in body order.
        updates.map { it.asJsonObject }.forEach {
            statusUpdates += StatusRecord(
                sscc,
                it["nVEStatusNumber"].asInt,
                it["transportstatusnumber"].asInt,
                it["statusTime"].asString,
                it["comment"].asString
            )
        }
        return json(JsonObject().apply {
            addProperty("success", true)
            // The count is the number of entries in the body, for example "2 SSCC aktualisiert".
            addProperty("message", "${updates.size()} SSCC aktualisiert")
        })
    }

    private fun feedJson(feed: UpdateFeed) = json(JsonObject().apply {
        addProperty("versionCode", feed.versionCode)
        addProperty("versionName", feed.versionName)
        // url ends in "/", so the APK path is joined without adding another slash.
        addProperty("apkUrl", "${url}entladescan.apk")
        addProperty("changelog", feed.changelog)
        addProperty("isRequired", false)
    })

    private fun json(body: JsonObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")
}
