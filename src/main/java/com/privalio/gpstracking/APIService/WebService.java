/*
 * Retrofit interface describing the HTTP calls the app makes to its tracking server, each method
 * returning an unexecuted Call that the caller must enqueue or execute. Login goes through
 * addSession, and the other calls read devices, positions, server settings, command types and
 * reports, or send commands, notifications and user updates. The report endpoints share one shape:
 * a device id plus "from" and "to" strings that are sent exactly as given, so any date formatting
 * is the caller's job.
 */
package com.privalio.gpstracking.APIService;

import com.privalio.gpstracking.Model.Command;
import com.privalio.gpstracking.Model.CommandType;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Notification;
import com.privalio.gpstracking.Model.Position;
import com.privalio.gpstracking.Model.Report.DeviceEvent;
import com.privalio.gpstracking.Model.Report.Route;
import com.privalio.gpstracking.Model.Report.Stops;
import com.privalio.gpstracking.Model.Report.Summary;
import com.privalio.gpstracking.Model.Report.Trip;
import com.privalio.gpstracking.Model.Server;
import com.privalio.gpstracking.Model.SetNotification;
import com.privalio.gpstracking.Model.User;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WebService {

    /**
     * Sends the credentials as a form-encoded body rather than JSON, so the server gets email and
     * password as form fields.
     */
    @FormUrlEncoded
    @POST("/api/session")
    Call<User> addSession(@Field("email") String email, @Field("password") String password);

    @GET("/api/devices")
    Call<List<Device>> getDevices();

    @GET("/api/positions")
    @Headers({"Accept: application/json"})
    Call<List<Position>> getLastPositions();

    /**
     * Same endpoint as getLastPositions, narrowed by the deviceId and position id query
     * parameters.
     */
    @GET("/api/positions")
    @Headers({"Accept: application/json"})
    Call<List<Position>> getPositions(@Query("deviceId") long Id, @Query("id") long positionId);

    /**
     * With no leading slash, Retrofit resolves this path against the base URL's path instead of
     * the host root.
     */
    @GET("api/server")
    Call<Server> getServer();

    @GET("api/commands/types")
    Call<List<CommandType>> getCommandTypes(@Query("deviceId") long deviceId);

    @POST("/api/commands/send")
    Call<Command> sendCommand(@Body Command command);

    @GET("/api/reports/route")
    @Headers({"Accept: application/json"})
    Call<List<Route>> getRoute(@Query("deviceId") long deviceId, @Query("from") String from, @Query("to") String to);

    @GET("/api/reports/trips")
    @Headers({"Accept: application/json"})
    public Call<List<Trip>> getTrip(@Query("deviceId") long deviceId, @Query("from") String from, @Query("to") String to);

    @GET("/api/reports/stops")
    @Headers({"Content-Type: application/json"})
    public Call<List<Stops>> getStops(@Query("deviceId") long deviceId, @Query("from") String from, @Query("to") String to);

    /**
     * Retrofit repeats the deviceId query parameter once for each array element, so one request
     * can cover several devices.
     */
    @GET("/api/reports/events")
    @Headers({"Accept: application/json"})
    public Call<List<DeviceEvent>> getEvent(@Query("deviceId") long[] deviceId, @Query("from") String from, @Query("to") String to);

    @GET("/api/reports/summary")
    @Headers({"Accept: application/json"})
    public Call<List<Summary>> getSummary(@Query("deviceId") long deviceId, @Query("from") String from, @Query("to") String to);

    /**
     * All values travel as query parameters; the request has no body.
     */
    @Headers({"Content-Type: application/json"})
    @POST("/api/users/notifications")
    Call<SetNotification> setNotification(@Query("id") long id, @Query("type") String type, @Query("userId") long userId, @Query("web") boolean web);

    @GET("/api/users/notifications")
    Call<List<Notification>> getNotification();

    /**
     * The RequestBody is sent unchanged as the body, and the declared Content-Type header goes
     * with it.
     */
    @Headers({"Content-Type: application/json; charset=utf-8"})
    @PUT("api/users/{id}")
    Call<RequestBody> updateUser(@Path("id") long id, @Body RequestBody user);
}
