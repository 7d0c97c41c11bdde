package org.melrarel.vip.service;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The portal's one call: a JSON request posted to api/&lt;action&gt;, answered with a JSON object.
 */
interface PortalApi {

    @POST("api/{action}")
    Call<String> post(@Path("action") String action, @Body String body);
}
