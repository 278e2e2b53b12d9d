/*
 * Drives the launcher and the trip screen under Robolectric. Before each test, a trip is stored in
 * the session preferences and passenger and driver records are written to Firebase. Each test then
 * opens the trip through MainActivity with abrirViaje and checks views, preferences, the stub
 * map's fields and the database contents. The Directions address is put in the system property
 * Common reads, once for the whole class. Asynchronous work is moved forward by idling or
 * advancing the main looper, and esperar polls for work done on other threads. ponerHora fakes the
 * clock by changing the default time zone, and limpiar restores it.
 */
package com.pelvara.peru.usuario;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pelvara.peru.usuario.Common.Common;
import com.pelvara.peru.usuario.Helper.DirectionJSONParser;

import directions.ServidorDirecciones;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * The trip screen's jobs, run from the launcher on a trip stored on the device, with the
 * in-memory Firebase database and the Directions replacement server of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class ViajeTest {
    /**
     * One server is shared by every test in the class; it is started before the first test and
     * stopped after the last.
     */
    private static ServidorDirecciones directions;
    /**
     * Captured when the class loads, so limpiar can undo each ponerHora.
     */
    private static final TimeZone zona = TimeZone.getDefault();
    private final Context ctx = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void iniciarServidor() throws Exception {
        directions = new ServidorDirecciones();
        // This must be set before any trip screen builds its Google service, because Common reads
        // the property at build time.
        System.setProperty(Common.servidorDirecciones, directions.url());
    }

    @AfterClass
    public static void detenerServidor() {
        directions.stop();
        System.clearProperty(Common.servidorDirecciones);
    }

    @Before
    public void guardarViaje() {
        // Clears the static instance so the next getInstance starts a new database, and no data
        // carries over from an earlier test.
        ReflectionHelpers.setStaticField(FirebaseDatabase.class, "instance", null);
        // Without this, the passenger loaded in an earlier test would still be set.
        Common.currentUser = null;
        // The uid given here is the key of the Usuario record written next; limpiar clears it
        // after each test.
        System.setProperty("firebase.uid", "pasajero1");
        escribir("Usuario/pasajero1", mapa("name", "Ana", "phone", "987654321"));
        // The empty avatarperfil is replaced with a file URI only by muestraAlChoferConSuFoto.
        escribir("Chofer/chofer1", mapa("name", "Luis", "placa", "ABC-123", "avatarperfil", ""));
        // Every test starts with a stored trip whose driver is chofer1.
        guardarTrip("chofer1");
    }

    @After
    public void limpiar() {
        System.clearProperty("firebase.uid");
        TimeZone.setDefault(zona);
    }

    @Test
    public void inicioCargaAlPasajeroYAbreElViaje() {
        // Going through the launcher is what loads Common.currentUser from Usuario/pasajero1.
        verdestino viaje = abrirViaje().get();
        assertEquals("Ana", Common.currentUser.getName());
        assertEquals("987654321", Common.currentUser.getPhone());
        assertFalse(viaje.isFinishing());
    }

    @Test
    public void inicioSinViajeNoAbreNada() {
        // Any position other than 3 means there is no trip to resume.
        prefs().edit().putInt(ctx.getString(R.string.posicion), 1).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void pantallaMuestraElViajeGuardado() {
        verdestino viaje = abrirViaje().get();
        // The stored price "15.50" is shown with the "S/ " prefix.
        assertEquals("S/ 15.50", texto(viaje, R.id.txtprecior));
        assertEquals("Av. Arequipa 100", texto(viaje, R.id.txtdireccion1));
        assertEquals("Jr. Cusco 200", texto(viaje, R.id.txtdireccion2));
        // The position stays 3 while the trip screen is open.
        assertEquals(3, prefs().getInt(ctx.getString(R.string.posicion), 0));
    }

    @Test
    public void muestraAlChoferConSuFoto() throws Exception {
        // The avatar points at a local copy of a drawable, so the image loads from a file instead
        // of the network.
        File foto = File.createTempFile("avatar", ".png");
        try (InputStream png = ctx.getResources().openRawResource(R.drawable.markercasa)) {
            Files.write(foto.toPath(), png.readAllBytes());
        }
        escribir("Chofer/chofer1/avatarperfil", foto.toURI().toString());
        final verdestino viaje = abrirViaje().get();
        assertEquals("Luis", texto(viaje, R.id.txtnombrer));
        assertEquals("ABC-123", texto(viaje, R.id.txtplacar));
        // The image arrives asynchronously, so the test polls instead of checking once.
        esperar(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) viaje.findViewById(R.id.avatar_image)).getDrawable() != null;
            }
        });
    }

    @Test
    public void sinChoferVuelveAlInicio() {
        // An empty driver id makes the screen finish, set the position to 1 and start MainActivity
        // again.
        guardarTrip("");
        verdestino viaje = abrirViaje().get();
        assertTrue(viaje.isFinishing());
        assertEquals(1, prefs().getInt(ctx.getString(R.string.posicion), 0));
        Intent inicio = shadowOf(viaje).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), inicio.getComponent().getClassName());

        // With the preferences cleared, abrirViaje writes back only the position, so there is no
        // driver id and the screen finishes again.
        prefs().edit().clear().commit();
        assertTrue(abrirViaje().get().isFinishing());
    }

    @Test
    public void mapaMarcaElDestinoYDeNocheUsaElEstiloNoche() {
        // 01:00 falls inside the night window.
        ponerHora(1, 0);
        GoogleMap mapa = getField(abrirViaje().get(), "mMap");
        // The destination is the first marker added; its latitude comes from finlat.
        Marker destino = ((List<Marker>) getField(mapa, "marcadores")).get(0);
        assertEquals("Jr. Cusco 200", getField(destino, "titulo"));
        assertEquals(-12.06, destino.getPosition().latitude, 1e-9);
        assertEquals(R.drawable.markercasa, (int) getField(getField(destino, "icono"), "recurso"));
        assertNotNull(getField(mapa, "estilo"));
    }

    @Test
    public void estiloNocheSoloDespuesDe2300YHasta0500() {
        // 23:30 counts as night, while 12:00 and 05:01 count as day. 05:01 is one minute past the
        // end of the night window.
        int[][] horas = {{23, 30}, {12, 0}, {5, 1}};
        boolean[] noche = {true, false, false};
        for (int i = 0; i < horas.length; i++) {
            ponerHora(horas[i][0], horas[i][1]);
            // Each pass opens a new screen with a new map. A null estilo means no style was set.
            GoogleMap mapa = getField(abrirViaje().get(), "mMap");
            assertEquals(noche[i], getField(mapa, "estilo") != null);
        }
    }

    @Test
    public void elChoferSeMueveEnElMapa() {
        verdestino viaje = abrirViaje().get();
        // The driver moves from (-12.051, -77.041) to (-12.05, -77.04). This adds a second marker
        // titled with the conductor name and a maps link built from l, and moves the camera at
        // zoom 16.
        moverChofer(-12.05, -77.04, -12.051, -77.041);
        GoogleMap mapa = getField(viaje, "mMap");
        List<Marker> marcadores = getField(mapa, "marcadores");
        assertEquals(2, marcadores.size());
        Marker auto = marcadores.get(1);
        assertEquals("Luis Ramos", getField(auto, "titulo"));
        assertEquals(-12.05, auto.getPosition().latitude, 1e-5);
        assertNotNull(getField(getField(auto, "icono"), "imagen"));
        assertEquals("http://maps.google.com/maps?f=q&q=-12.05,-77.04&z=16", texto(viaje, R.id.txtcoordenadas));
        assertEquals(16f, (float) getField(getField(mapa, "camara"), "zoom"), 0);

        // A second move updates the same car marker instead of adding one.
        moverChofer(-12.055, -77.045, -12.05, -77.04);
        assertEquals(2, marcadores.size());
        assertEquals(-12.055, auto.getPosition().latitude, 1e-5);
    }

    @Test
    public void rutaSeDibujaYSeRenuevaCadaMinuto() {
        final verdestino viaje = abrirViaje().get();
        // The old and new positions are the same, so only the route request matters here.
        moverChofer(-12.05, -77.04, -12.05, -77.04);
        final GoogleMap mapa = getField(viaje, "mMap");
        final List<Object> lineas = getField(mapa, "lineas");
        esperar(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until exactly one line exists and the screen's camara field reads false.
                return lineas.size() == 1 && !(boolean) getField(viaje, "camara");
            }
        });
        // The line runs from the driver's position (-12.05) to the destination (-12.06). The
        // camera bounds' southwest corner takes the smaller latitude, -12.06.
        List<LatLng> puntos = getField(lineas.get(0), "puntos");
        assertEquals(-12.05, puntos.get(0).latitude, 1e-9);
        assertEquals(-12.06, puntos.get(puntos.size() - 1).latitude, 1e-9);
        Object limites = getField(getField(mapa, "camara"), "limites");
        assertEquals(-12.06, ((LatLng) getField(limites, "southwest")).latitude, 1e-9);

        final Object primera = lineas.get(0);
        // Moving the clock forward 60 seconds fires the repeating route request. The new line
        // replaces the old one, so there is still one line but it is a different object.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
        esperar(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return lineas.size() == 1 && lineas.get(0) != primera;
            }
        });

        // Without the stored key, the route task still runs to FINISHED but draws no line.
        prefs().edit().remove(ctx.getString(R.string.key)).commit();
        final verdestino sinClave = abrirViaje().get();
        moverChofer(-12.05, -77.04, -12.05, -77.04);
        esperar(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                AsyncTask<?, ?, ?> trazo = getField(sinClave, "trazo");
                return trazo != null && trazo.getStatus() == AsyncTask.Status.FINISHED;
            }
        });
        assertTrue(((List<Object>) getField(getField(sinClave, "mMap"), "lineas")).isEmpty());
    }

    @Test
    public void compartirAbreUnSelectorPorViajeActivo() {
        // Status values are strings; only v2 is "true", so only v2 should be shared.
        escribir("Viaje_compartido/chofer1/v1/status", "false");
        escribir("Viaje_compartido/chofer1/v2/status", "true");
        verdestino viaje = abrirViaje().get();
        viaje.findViewById(R.id.btnhome).performClick();
        shadowOf(getMainLooper()).idle();
        Intent selector = shadowOf(viaje).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT).endsWith("/chofer1/v2"));
        // Only one chooser is started even though the driver has two trips.
        assertNull(shadowOf(viaje).getNextStartedActivity());
    }

    @Test
    public void compartirSinViajeActivoNoAbreNada() {
        // With only an inactive trip, the share button starts nothing.
        escribir("Viaje_compartido/chofer1/v1/status", "false");
        verdestino viaje = abrirViaje().get();
        viaje.findViewById(R.id.btnhome).performClick();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(viaje).getNextStartedActivity());
    }

    @Test
    public void panicoEnviaLaAlertaYSeDesactiva() {
        verdestino viaje = abrirViaje().get();
        // The driver's record must exist so the alert carries the location -12.05.
        moverChofer(-12.05, -77.04, -12.05, -77.04);
        viaje.findViewById(R.id.btnpanico).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("Mensaje Enviado correctamente!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, viaje.findViewById(R.id.btnpanicoactivado).getVisibility());
        assertEquals(View.GONE, viaje.findViewById(R.id.btnpanico).getVisibility());
        assertEquals(2000, shadowOf(ctx.getSystemService(android.os.Vibrator.class)).getMilliseconds());
        // Alerts are stored under Emergencia/<uid> by a generated child key, and exactly one is
        // written.
        Map<String, Object> alertas = (Map<String, Object>) leer("Emergencia/pasajero1");
        assertEquals(1, alertas.size());
        Map<String, Object> alerta = (Map<String, Object>) alertas.values().iterator().next();
        assertEquals("Pasajero", alerta.get("Tipo"));
        assertEquals("Ana", alerta.get("nombre"));
        assertEquals("987654321", alerta.get("telefono"));
        assertEquals(-12.05, (double) ((Map<String, Object>) alerta.get("location")).get("latitud"), 1e-9);
        assertEquals("true", alerta.get("status"));

        // Turning the alarm off sets the stored alert's status back to "false".
        viaje.findViewById(R.id.btnpanicoactivado).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(View.VISIBLE, viaje.findViewById(R.id.btnpanico).getVisibility());
        alertas = (Map<String, Object>) leer("Emergencia/pasajero1");
        assertEquals("false", ((Map<String, Object>) alertas.values().iterator().next()).get("status"));
    }

    @Test
    public void panicoSinPasajeroAvisaElFallo() {
        verdestino viaje = abrirViaje().get();
        // The first click has no passenger record. After 556, the firebase.uid property is cleared
        // as well, and the click must fail in the same way.
        Common.currentUser = null;
        viaje.findViewById(R.id.btnpanico).performClick();
        assertEquals("Fallo el envio!", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        System.clearProperty("firebase.uid");
        viaje.findViewById(R.id.btnpanico).performClick();
        assertEquals("Fallo el envio!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void atrasNoHaceNadaYAlPausarSeDetieneLaRutaHastaVolver() {
        ActivityController<verdestino> control = abrirViaje();
        verdestino viaje = control.get();
        // Pressing back leaves the screen open.
        viaje.onBackPressed();
        assertFalse(viaje.isFinishing());
        // The route Runnable r is posted on this handler. Pausing removes it, resuming posts it
        // again, and destroying leaves nothing queued.
        Handler handler = getField(viaje, "handler");
        Runnable ruta = getField(viaje, "r");
        assertTrue(handler.hasCallbacks(ruta));
        control.pause();
        assertFalse(handler.hasCallbacks(ruta));
        control.resume();
        assertTrue(handler.hasCallbacks(ruta));
        control.pause().stop().destroy();
        assertFalse(handler.hasCallbacks(ruta));
    }

    @Test
    public void parserDecodificaLosPasosDeCadaRuta() throws Exception {
        // Two steps in one leg and one route.
        JSONObject respuesta = new JSONObject("{\"routes\":[{\"legs\":[{\"steps\":["
                + "{\"polyline\":{\"points\":\"_p~iF~ps|U_ulLnnqC\"}},"
                + "{\"polyline\":{\"points\":\"_mqNvxq`@\"}}]}]}]}");
        List<List<HashMap<String, String>>> rutas = new DirectionJSONParser().parse(respuesta);
        assertEquals(1, rutas.size());
        List<HashMap<String, String>> ruta = rutas.get(0);
        assertEquals(3, ruta.size());
        // Coordinates are stored as Double.toString strings, so 38.5 becomes "38.5".
        assertEquals("38.5", ruta.get(0).get("lat"));
        assertEquals("-120.2", ruta.get(0).get("lng"));
        assertEquals("40.7", ruta.get(1).get("lat"));
        assertEquals("-120.95", ruta.get(1).get("lng"));
        // decodePoly starts from zero for each step's polyline, so this point is not offset by the
        // previous step's last point.
        assertEquals("2.552", ruta.get(2).get("lat"));
        assertEquals("-5.503", ruta.get(2).get("lng"));
    }

    /**
     * Writes position 3, runs the launcher, and checks that it started verdestino. It then builds
     * verdestino from that same intent and idles the main looper so the posted callbacks run, such
     * as the map-ready callback and database listeners.
     */
    private ActivityController<verdestino> abrirViaje() {
        prefs().edit().putInt(ctx.getString(R.string.posicion), 3).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent siguiente = shadowOf(main).getNextStartedActivity();
        assertEquals(verdestino.class.getName(), siguiente.getComponent().getClassName());
        ActivityController<verdestino> control = Robolectric.buildActivity(verdestino.class, siguiente).setup();
        shadowOf(getMainLooper()).idle();
        return control;
    }

    /**
     * All trip values are stored as strings. An empty chofer value makes the screen return to the
     * launcher.
     */
    private void guardarTrip(String chofer) {
        prefs().edit()
                .putString(ctx.getString(R.string.nombredir1), "Av. Arequipa 100")
                .putString(ctx.getString(R.string.nombredir2), "Jr. Cusco 200")
                .putString(ctx.getString(R.string.precio), "15.50")
                .putString(ctx.getString(R.string.iniciolat), "-12.05")
                .putString(ctx.getString(R.string.iniciolng), "-77.04")
                .putString(ctx.getString(R.string.finlat), "-12.06")
                .putString(ctx.getString(R.string.finlng), "-77.03")
                .putString(ctx.getString(R.string.miid), chofer)
                .putString(ctx.getString(R.string.key), "clave")
                .commit();
    }

    /**
     * This is the same preferences file that MainActivity reads.
     */
    private SharedPreferences prefs() {
        return ctx.getSharedPreferences(global.nameSesion, 0);
    }

    /** Writes the driver's live record, then lets the marker's move run to its end. */
    private void moverChofer(double lat, double lng, double latViejo, double lngViejo) {
        // The record holds l as [lat, lng], the previous position, and the conductor name shown on
        // the car marker.
        escribir("Trabajando_automedico/Disponible/chofer1", mapa("l", Arrays.asList(lat, lng),
                "latitud_old", latViejo, "longitud_old", lngViejo, "conductor", "Luis Ramos"));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(6000));
    }

    /**
     * Sets a default zone whose offset from UTC makes the local clock read hora:minuto now.
     * Example: at 20:00 UTC with a target of 01:00, the difference is 60 − 1200 = −1140. Adding
     * 720 gives −420, floorMod 1440 gives 1020, and subtracting 720 gives 300 minutes, a +5 h
     * zone. 20:00 + 5 h is 01:00.
     */
    private void ponerHora(int hora, int minuto) {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int diferencia = hora * 60 + minuto - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE);
        // This keeps the offset between −720 and 719 minutes, within ±12 hours.
        diferencia = Math.floorMod(diferencia + 720, 1440) - 720;
        TimeZone.setDefault(new SimpleTimeZone(diferencia * 60000, "prueba"));
    }

    /**
     * The write is not awaited; tests read the result only after idling the looper.
     */
    private static void escribir(String path, Object valor) {
        FirebaseDatabase.getInstance().getReference(path).setValue(valor);
    }

    /**
     * The listener's result is delivered when the main looper idles. The method returns null if no
     * value arrived.
     */
    private static Object leer(String path) {
        final Object[] valor = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                valor[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(getMainLooper()).idle();
        return valor[0];
    }

    /**
     * Takes arguments in key, value pairs. An odd count throws ArrayIndexOutOfBoundsException, and
     * a key that is not a String throws ClassCastException.
     */
    private static Map<String, Object> mapa(Object... pares) {
        Map<String, Object> mapa = new HashMap<>();
        for (int i = 0; i < pares.length; i += 2) {
            mapa.put((String) pares[i], pares[i + 1]);
        }
        return mapa;
    }

    private static String texto(verdestino viaje, int id) {
        return ((TextView) viaje.findViewById(id)).getText().toString();
    }

    /** Runs the main thread until the condition holds, for Retrofit, AsyncTask and Picasso work. */
    private static void esperar(Callable<Boolean> condicion) {
        try {
            // Runs at most 100 rounds. Each round moves the main looper clock forward 100 ms and
            // sleeps 20 ms of real time, so work on other threads can post back.
            for (int i = 0; i < 100 && !condicion.call(); i++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(20);
            }
            assertTrue(condicion.call());
        } catch (Exception e) {
            // A failing assertTrue is an Error and passes straight through; only exceptions thrown
            // by the condition are wrapped here.
            throw new AssertionError(e);
        }
    }
}
