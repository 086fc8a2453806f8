/*
 * Retrofit declaration of one POST to a project's messaging send endpoint; the caller supplies the
 * whole Authorization header value, the project id and the message body.
 */
package com.zentara.protesters.interfaces;

import com.zentara.protesters.helper.FCMMessage;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface FCMService {
    @POST("v1/projects/{project}/messages:send")
    Call<ResponseBody> sendMessage(@Header("Authorization") String authorization, @Path("project") String project, @Body FCMMessage message);
}
