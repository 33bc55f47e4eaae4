package ir.co.quaberex.dastine.model.webservice

import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import o00o0Oo.r0

import o00o0OoO.b0

import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object RetrofitHelper {

    val baseUrl = "https://api.service.example/api/"
    val activationUrl = "https://activation.service.example"


    /**
     * Each call builds a new client, so callers share no connection pool or configuration.
     */
    fun getInstance(): r0 {
        // Connections to this host must present a key matching this hash; update both copies
        // together.
        val pinner = CertificatePinner.Builder()
            .add("service.example", "sha256/qf3T3vqMl1rfYPnqKC1rPXY6FEsGcs3v1QKxMjLcbsA=")
            .build()
        val loggingInterceptor = HttpLoggingInterceptor()
        // Read and write each time out after 60 seconds.
        val client = OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .certificatePinner(pinner)
            .build()

        val gson = GsonBuilder()
            .create()

        return r0.b()
            .OooO0O0(baseUrl)
            .OooO0o(client)
            .OooO00o(b0.OooO0oO(gson))
            .OooO0Oo()
    }


    /**
     * Same client settings, but requests go to the given base URL instead of the default.
     */
    fun getInstance(customBaseUrl: String): r0 {
        val loggingInterceptor = HttpLoggingInterceptor()
        val pinner = CertificatePinner.Builder()
            .add("service.example", "sha256/qf3T3vqMl1rfYPnqKC1rPXY6FEsGcs3v1QKxMjLcbsA=")
            .build()
        val client = OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .certificatePinner(pinner)
            .build()

        // Unlike the default instance, this one is not handed the locally built Gson object.
        return r0.b()
            .OooO0O0(customBaseUrl)
            .OooO0o(client)
            .OooO00o(b0.OooO0o())
            .OooO0Oo()
    }
}
