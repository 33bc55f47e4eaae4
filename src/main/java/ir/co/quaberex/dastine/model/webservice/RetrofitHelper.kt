/*
 * Builds Retrofit clients for the web service, each over an OkHttp client with 60-second read and
 * write timeouts, a logging interceptor and a certificate pin. Every call constructs a new client
 * and Retrofit, with nothing cached, so callers that want reuse must keep the returned instance.
 */
package ir.co.quaberex.dastine.model.webservice

import com.google.gson.GsonBuilder

import java.util.concurrent.TimeUnit

import retrofit2.Retrofit

import retrofit2.converter.gson.GsonConverterFactory

import okhttp3.CertificatePinner
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object RetrofitHelper {

    val baseUrl = "https://api.service.example/api/"
    val activationUrl = "https://activation.service.example"


    fun getInstance(): Retrofit {
        // Connections to the pinned host fail unless its certificate chain holds a key with this
        // SHA-256 hash.
        val pinner = CertificatePinner.Builder()
            .add("service.example", "sha256/qf3T3vqMl1rfYPnqKC1rPXY6FEsGcs3v1QKxMjLcbsA=")
            .build()
        val loggingInterceptor = HttpLoggingInterceptor()
        val client = OkHttpClient.Builder()
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(loggingInterceptor)
            .certificatePinner(pinner)
            .build()

        val gson = GsonBuilder()
            .create()

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
    }


    /**
     * Same setup as the no-argument overload, but aimed at the caller's base URL, which Retrofit
     * rejects if its path does not end in a slash.
     */
    fun getInstance(customBaseUrl: String): Retrofit {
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

        return Retrofit.Builder()
            .baseUrl(customBaseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }
}
