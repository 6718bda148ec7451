package hf

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kr.jungrammer.common.R
import okhttp3.OkHttpClient
import qe.Session
import qe.Strings
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

object ApiProvider {
    private val api by lazy {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val token = Session.token()
            val request = chain.request()
            chain.proceed(if (token == null) request else request.newBuilder().header("token", token).build())
        }.build()
        Retrofit.Builder().baseUrl(Strings.get(R.string.api_url)).client(client)
            .addConverterFactory(GsonConverterFactory.create()).build().create(Api::class.java)
    }

    fun api(): Api = api
}

fun CoroutineScope.launchRequest(context: Context, block: suspend CoroutineScope.() -> Unit) = launch {
    try {
        block()
    } catch (e: IOException) {
        Toast.makeText(context, R.string.network_error, Toast.LENGTH_SHORT).show()
    }
}

object Sync {
    fun refresh() = MainScope().launch {
        ApiProvider.api().sync(Prefs.getString("fcm.token")).body()?.let { Session.setToken(it.token) }
    }
}
