/*
 * Declares the Retrofit chat API and one shared client that adds the Session token as a header to
 * each request. launchRequest runs a request in a scope and turns a network IOException into a
 * toast. Sync fetches a new token, sending the stored FCM token. Prefs wraps one private
 * SharedPreferences file. Prefs.init and Strings.init must run first, because the client reads its
 * base URL from Strings when it is first used.
 */
package hf

import android.content.Context
import android.content.SharedPreferences
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kr.jungrammer.common.R
import kr.jungrammer.common.chatting.Message
import kr.jungrammer.common.chatting.http.ConnectForm
import kr.jungrammer.common.chatting.http.DisconnectForm
import kr.jungrammer.common.safety.AttestVerifyRequest
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import qe.Session
import qe.Strings
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import java.io.IOException

class SyncResult(val token: String)
class RanchatUser(val completeAuth: Boolean, val needAuth: Boolean)
class AttestKey(val key: String)
class CountryInfo(val countryCode: String)

interface Api {
    @POST("sync") suspend fun sync(@Query("fcmToken") fcmToken: String?): Response<SyncResult>
    @GET("user") suspend fun ranchatUser(): Response<RanchatUser>
    @GET("attest/key") suspend fun attestKey(): Response<AttestKey>
    @POST("attest/verify") suspend fun attestVerify(@Body request: AttestVerifyRequest): Response<Unit>
    @GET("country") suspend fun countryInfo(): Response<CountryInfo>
    @POST("connect") suspend fun connect(@Body form: ConnectForm): Response<Unit>
    @POST("disconnect") suspend fun disconnect(@Body form: DisconnectForm): Response<Unit>
    @POST("room/{roomId}/block") suspend fun blockUser(@Path("roomId") roomId: String): Response<Unit>
    @POST("room/{roomId}/report") suspend fun report(@Path("roomId") roomId: String, @Query("reason") reason: String): Response<Unit>
    @POST("room/{roomId}/message") suspend fun message(@Path("roomId") roomId: String, @Body message: Message): Response<Unit>
    @Multipart @POST("room/{roomId}/file")
    suspend fun file(@Path("roomId") roomId: String, @Part("message") message: Message, @Part file: MultipartBody.Part): Response<Unit>
    @POST("room/{roomId}/typing") suspend fun typing(@Path("roomId") roomId: String): Response<Unit>
}

object ApiProvider {
    /**
     * Built lazily on the first api() call, so Strings must be initialised by then; after that the
     * same instance and base URL are reused.
     */
    private val api by lazy {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val token = Session.token()
            // The token is read per request, so a token set later by Sync applies to every call
            // after it; with no token the request goes out unchanged.
            chain.proceed(if (token == null) chain.request() else chain.request().newBuilder().header("token", token).build())
        }.build()
        Retrofit.Builder().baseUrl(Strings.get(R.string.api_url)).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(Api::class.java)
    }

    fun api(): Api = api
}

/**
 * Only IOException is caught; an HTTP error status returns normally inside block, and any other
 * exception propagates to the scope.
 */
fun CoroutineScope.launchRequest(context: Context, block: suspend CoroutineScope.() -> Unit) = launch {
    try {
        block()
    } catch (e: IOException) {
        Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show()
    }
}

object Sync {
    /**
     * Launches in a new MainScope that is not stored anywhere, so no activity can cancel it; a
     * null body leaves the old token in place.
     */
    fun refresh() = MainScope().launch {
        ApiProvider.api().sync(Prefs.getString("fcm.token")).body()?.let { Session.setToken(it.token) }
    }
}

object Prefs {
    /**
     * Any call before init fails with Kotlin's UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    }

    fun contains(key: String) = prefs.contains(key)
    fun getBoolean(key: String, default: Boolean) = prefs.getBoolean(key, default)
    /**
     * apply() writes to disk in the background, but the new value is readable at once.
     */
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    /**
     * Returns null when the key is absent.
     */
    fun getString(key: String): String? = prefs.getString(key, null)
    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
}
