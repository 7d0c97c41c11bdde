/*
 * Lazily builds one Retrofit instance per provider object. It is backed by an OkHttp client whose
 * interceptors send stored cookies and save new ones, and subclasses call getRetrofit to create
 * their services.
 */
package org.melrarel.vip.util;

import okhttp3.OkHttpClient;

import org.melrarel.vip.AppStub;
import org.melrarel.vip.storage.StoragePaths;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * An abstract class to provide customized Retrofit object for subclasses
 *
 */
public abstract class RetrofitProvider {


    private Retrofit retrofit;

    protected Retrofit getRetrofit() {
        if (retrofit == null) {
            OkHttpClient.Builder client = new OkHttpClient.Builder();
            // Added first, the send interceptor sits outermost: it attaches stored cookies before
            // the save interceptor sees the response.
            client.addInterceptor(new CookieSendInterceptor(AppStub.getAppContext()));
            client.addInterceptor(new CookieSaveInterceptor(AppStub.getAppContext()));
            OkHttpClient okHttpClient = client.build();

            Retrofit.Builder builder = new Retrofit.Builder();
            builder.baseUrl(StoragePaths.baseUrl);
            // Retrofit asks converters in order, so plain strings and primitives go to the scalars
            // converter before Gson.
            builder.addConverterFactory(ScalarsConverterFactory.create());
            builder.addConverterFactory(GsonConverterFactory.create());
            builder.client(okHttpClient);
            retrofit = builder.build();
        }
        return retrofit;
    }

}
