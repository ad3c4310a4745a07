/*
 * Shared set-up for the app's Robolectric tests. Each test gets a fresh tracking server on seed(),
 * whose times are computed from the current clock, and APP_PREF settings holding its address and
 * the seed user's credentials. After each test the server is shut down first, and then the app's
 * OkHttp client is drained, so failing calls finish inside this test. Subclasses call signIn()
 * before screens that need the signed-in user, start() to build activities, and await() to let the
 * main looper and server threads progress until a condition holds.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import stubserver.StubTrackingServer;

/**
 * Starts the stand-in tracking server on this test's seed data and points the app's settings at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * These match the user with id 1 in seed(), so signing in with the stored settings succeeds.
     */
    static final String EMAIL = "ana@teste.local";
    static final String PASSWORD = "segredo";

    StubTrackingServer server;
    MainApplication app;

    @Before
    public void startServer() throws Exception {
        // seed() is static, so every subclass starts from the same data and changes it per test
        // through the server.
        server = StubTrackingServer.start(seed());
        app = (MainApplication) RuntimeEnvironment.getApplication();
        prefs().edit().putString("url", server.url()).putString("email", EMAIL)
                .putString("password", PASSWORD).commit();
        // A MediaPlayer given any data source gets a 300 ms duration and no preparation delay,
        // instead of having no media info under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
        // Calls still in flight fail now and show their toasts here, not in the next test's set-up.
        OkHttpClient client = field(app, "client");
        // A null client is allowed here; then there is nothing to wait for.
        if (client != null) {
            await("calls in flight", () -> client.dispatcher().runningCallsCount() == 0);
            // Idling afterwards delivers the callbacks of the calls that failed.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, while the server answers on its threads. */
    static void await(String what, BooleanSupplier condition) {
        // A ten second deadline. Each round idles the main looper before checking, so callbacks
        // posted by finished calls run first, then sleeps 20 ms so server threads can move on.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last check after the deadline, so a condition that came true during the final sleep
        // still passes.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    void signIn() {
        // Success needs no action here; completion is detected below by the signed-in user
        // appearing.
        app.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, retrofit2.Retrofit retrofit,
                                       com.privalio.gpstracking.APIService.WebService service) {
            }

            @Override
            public boolean onFailure() {
                // A refused sign-in ends the test with an error instead of a timeout.
                throw new AssertionError("sign-in refused");
            }
        });
        await("sign-in", () -> app.getSignedInUser() != null);
    }

    /** Makes the seed user read-only on the server, with a PUT as the app's own user updates send. */
    void makeUserReadOnly() throws Exception {
        ObjectNode user = (ObjectNode) server.user(1);
        user.put("readonly", true);
        // A separate client with the seed credentials sends the PUT synchronously, apart from the
        // app's client whose in-flight calls the clean-up waits on.
        Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(server.url() + "/api/users/1").header("Authorization", Credentials.basic(EMAIL, PASSWORD))
                .put(RequestBody.create(user.toString(), MediaType.parse("application/json"))).build()).execute();
        assertEquals(200, response.code());
        response.close();
    }

    <T extends AppCompatActivity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, post-create, resume and visible before
        // returning it.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Intent intent(Class<?> type, String... extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // Extras are key, value pairs: intent(X.class, "deviceId", "1") puts deviceId="1"; an odd
        // count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return intent;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, so a field declared in a
            // superclass fails with AssertionError. Because the cast is unchecked, a wrong type
            // surfaces as ClassCastException where the caller assigns it.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static String at(Instant instant) {
        // Seconds precision in ISO-8601 UTC with a trailing Z, the form the seed times use.
        return instant.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    /** Today's local midnight plus the given hours, as the server writes times. */
    static String today(int plusHours) {
        // On a day without a clock change, today(1) and today(2) are 01:00 and 02:00 local time
        // today, and today(-23) is 23 hours before midnight, which is 01:00 yesterday.
        return at(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().plus(plusHours, ChronoUnit.HOURS));
    }

    /**
     * Device 1 moves now, device 2 is offline since two hours and has no address, device 3 is of a
     * category with no icon of its own.
     */
    static String seed() {
        Instant now = Instant.now();
        // The placeholders are replaced as plain substrings, so any other text containing NOW,
        // OLD, TODAY1, TODAY2 or YESTERDAY would change too; OLD is two hours before NOW. Device
        // 1's two stops today last 5400000 ms and 600000 ms, 100 minutes in all, and its trips are
        // one today and one yesterday.
        return """
            {"users":[{"id":1,"name":"Ana","email":"ana@teste.local","password":"segredo","readonly":false,
              "administrator":false,"latitude":-23.55,"longitude":-46.63,"zoom":12,
              "attributes":{"notificationTokens":"tokA"}}],
             "server":{"id":1,"attributes":{"ui.hidePositionAttributes":"hours,motion"}},
             "devices":[
              {"id":1,"name":"Carro Azul","status":"online","category":"car","model":"GT06","phone":"11999990001","lastUpdate":"NOW","positionId":11},
              {"id":2,"name":"Moto Verde","status":"offline","category":"default","model":"TK103","phone":"11999990002","lastUpdate":"OLD","positionId":12},
              {"id":3,"name":"Van Cinza","status":"unknown","category":"van","model":"X3","phone":"11999990003","lastUpdate":"OLD","positionId":13}],
             "positions":[
              {"id":11,"deviceId":1,"fixTime":"NOW","latitude":-23.5,"longitude":-46.6,"speed":20.0,"course":90.0,
               "address":"Rua A, 1","attributes":{"ignition":true,"charge":true,"batteryLevel":87,"totalDistance":152340.5,"hours":7200000,"motion":true}},
              {"id":12,"deviceId":2,"fixTime":"OLD","latitude":-23.6,"longitude":-46.7,"speed":0.0,"course":200.0,"attributes":{}},
              {"id":13,"deviceId":3,"fixTime":"OLD","latitude":-23.7,"longitude":-46.8,"speed":0.0,"course":0.0,"address":"Rua C, 3","attributes":{"charge":false}}],
             "commandTypes":{"1":["engineStop","engineResume","custom"],"2":["custom"]},
             "trips":[{"deviceId":1,"startTime":"TODAY1","endTime":"TODAY2","startAddress":"Rua A, 1","endAddress":"Rua B, 2",
               "distance":12500.0,"duration":5430000,"maxSpeed":10.0,"averageSpeed":5.0},
              {"deviceId":1,"startTime":"YESTERDAY","endTime":"YESTERDAY","distance":1000.0,"duration":60000,"maxSpeed":1.0,"averageSpeed":1.0}],
             "stops":[{"deviceId":1,"startTime":"TODAY1","endTime":"TODAY2","address":"Posto Central","distance":0,"duration":5400000,
               "maxSpeed":0.0,"averageSpeed":0.0},
              {"deviceId":1,"startTime":"TODAY2","endTime":"TODAY2","distance":0,"duration":600000,"maxSpeed":0.0,"averageSpeed":0.0}]}
            """.replace("NOW", at(now)).replace("OLD", at(now.minus(2, ChronoUnit.HOURS)))
                .replace("TODAY1", today(1)).replace("TODAY2", today(2)).replace("YESTERDAY", today(-23));
    }
}
