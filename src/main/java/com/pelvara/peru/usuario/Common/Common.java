/*
 * Builds the Retrofit clients for the Google Maps web services and for Firebase Cloud Messaging.
 * Both return response bodies as plain strings and run their callbacks on the main looper through
 * a Handler. The Google client can be sent to another server through a system property, which is
 * read each time getGoogleService is called. currentUser is shared static state: MainActivity
 * writes it and the screens read it.
 */
package com.pelvara.peru.usuario.Common;

import android.os.Handler;
import android.os.Looper;

import com.pelvara.peru.usuario.Model.User;
import com.pelvara.peru.usuario.Remote.IFCMService;
import com.pelvara.peru.usuario.Remote.IGoogleAPI;

import java.io.IOException;
import java.util.concurrent.Executor;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class Common {
    public static final String googleAPIUrl = "https://maps.googleapis.com/";
    public static final String fcmURL = "https://fcm.googleapis.com/";
    /**
     * When this system property is set (e.g. http://127.0.0.1:8080), Google API requests go to that
     * server instead, keeping their path and query.
     */
    public static final String servidorDirecciones = "directions.url";

    /**
     * The signed-in passenger, loaded by MainActivity.
     */
    public static User currentUser;

    public static IGoogleAPI getGoogleService() {
        OkHttpClient.Builder cliente = new OkHttpClient.Builder();
        // Read on every call, so the property must be set before the service is built. A service
        // built earlier keeps its old routing.
        final String servidor = System.getProperty(servidorDirecciones);
        if (servidor != null) {
            cliente.addInterceptor(new Interceptor() {
                @Override
                public okhttp3.Response intercept(Chain chain) throws IOException {
                    HttpUrl destino = HttpUrl.get(servidor);
                    Request pedido = chain.request();
                    HttpUrl url = pedido.url().newBuilder()
                            .scheme(destino.scheme()).host(destino.host()).port(destino.port()).build();
                    return chain.proceed(pedido.newBuilder().url(url).build());
                }
            });
        }
        return getClient(googleAPIUrl, cliente.build()).create(IGoogleAPI.class);
    }

    public static IFCMService getFCMService() {
        // No interceptor is added here, so the redirect property never affects FCM calls.
        return getClient(fcmURL, new OkHttpClient()).create(IFCMService.class);
    }

    /**
     * The scalars converter lets Call<String> hand back the raw body text, which callers then
     * parse themselves.
     */
    private static Retrofit getClient(String baseUrl, OkHttpClient cliente) {
        // Callbacks are delivered on the main thread, where the screens update their views.
        final Handler principal = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(cliente)
                .addConverterFactory(ScalarsConverterFactory.create())
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        principal.post(command);
                    }
                })
                .build();
    }
}
