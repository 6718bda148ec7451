package hf

import kr.jungrammer.common.chatting.Message
import kr.jungrammer.common.chatting.http.ConnectForm
import kr.jungrammer.common.chatting.http.DisconnectForm
import kr.jungrammer.common.safety.AttestVerifyRequest
import okhttp3.MultipartBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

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
