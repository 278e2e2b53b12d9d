/*
 * Shows a trip in progress on a map: the stored destination as a fixed marker, the driver's live
 * position as an animated car marker, and a driving route from the driver to the destination that
 * is refreshed every minute. onCreate reads the trip from shared preferences and wires the share,
 * panic and panic-cancel buttons. onMapReady adds the destination marker and starts a Firebase
 * listener whose updates flow through setMarker into location, latChofer and lngChofer. The
 * repeating runnable r reads location to request directions, and ParserTask turns each response
 * into the polyline kept in direction. The lifecycle methods stop the runnable, cancel pending
 * parsing and detach the listener.
 */
package com.pelvara.peru.usuario;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.squareup.picasso.Picasso;
import com.pelvara.peru.usuario.Common.Common;
import com.pelvara.peru.usuario.Helper.DirectionJSONParser;
import com.pelvara.peru.usuario.Model.User;
import com.pelvara.peru.usuario.Remote.IFCMService;
import com.pelvara.peru.usuario.Remote.IGoogleAPI;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class verdestino extends FragmentActivity implements OnMapReadyCallback {
    /*Firebase*/
    FirebaseStorage storage;
    StorageReference storageReference;
   /*Componentes*/
    private Vibrator vibrator;
    Button panicoactivado;
    Button panico;
    Button home;
    Button btn_call_driver, btn_call_driver_phone;
    TextView txt_nombre, txt_placa, txtdireccion1, txtdireccion2, txt_precio,co,coordenadas;
    CircleImageView avatar_image;
    /**
     * Set once in onCreate and compared with horaComienzo and horaFinal in onMapReady to pick the
     * map style.
     */
    int horaSistema;
    Calendar calendar;
    SimpleDateFormat simpleDateFormat;
    String fecha;
    Context ctx;
    ImageView call;
    //Mapa v2
    LatLng location;
    /**
     * Assigned in onMapReady only when a destination exists; setMarker, the camera fit in
     * getDirection and ParserTask all draw on it.
     */
    private GoogleMap mMap;
    private Marker carMarker;
    private Marker driverdestino;
    private Marker driverMarker;
    private Marker camara2;
    /**
     * Route drawn by the latest ParserTask; the refresh runnable removes it before requesting the
     * next one so old routes are cleared first.
     */
    private Polyline direction;
    /**
     * Destination used by getDirection and checked by onMapReady before it adds any marker.
     */
    Double lati, lng;
    /**
     * Latest ParserTask started; the lifecycle methods cancel it if it has not finished, which
     * makes it dismiss its dialog.
     */
    AsyncTask trazo;
    /**
     * Car markers keyed by snapshot key; the listener watches a single child, so the key is always
     * recojoid and the map holds at most one marker.
     */
    private HashMap<String, Marker> mMarkers = new HashMap<String, Marker>();
    private List<LatLng> polyLineList;
    Bitmap mMarkerIcon;
    /**
     * Position in mPathPolygonPoints for the move and turn chain; it starts at 0, only
     * nextTurnAnimation increments it, and nothing resets it when a new update replaces the path.
     */
    int mIndexCurrentPoint;
    private IGoogleAPI mService2;
    /**
     * Rebuilt by each setMarker call with two points, the old driver position and the new one.
     */
    private List<LatLng> mPathPolygonPoints;
    final String TAG = getClass().getName();
    int solounito = 1;
    int contador = 1;
    /**
     * Cleared after the first route fit so later refreshes leave the camera to setMarker.
     */
    boolean camara = true;
    /**
     * Both bounds use the same HHmm integer form as horaSistema, so 2300 means 23:00 and 500 means
     * 05:00.
     */
    int horaComienzo = 2300;
    int horaFinal = 500;
    /**
     * Durations in milliseconds for one turn step and one move step of the marker animation.
     */
    long TURN_ANIMATION_DURATION = 5000;
    long MOVE_ANIMATION_DURATION = 5000;
    /*Bundle datos*/
    String recojolat1, recojolng1, recojolat2, recojolng2, recojoidusurio, recojoDireccion1, recojoDireccion2, recojoprecio, recojonombre,recojoid,recojodir2;
    String estado;
    /**
     * Latest driver position written by setMarker; the panic alert sends these, so before the
     * first update they hold the field default 0.0.
     */
    double latChofer, lngChofer;
    //SharedPref
    SharedPreferences pref;
    //FCM
    IFCMService mService, mFCMServicev;
    IGoogleAPI mGoogleService, mServiceB;
    String key_google;
    private static final int PLAY_SERVICE_RES_REQUEST = 7001;
    /**
     * Route refresh task built by ejecutar; onResume, onPause, onStop and onDestroy post or remove
     * it through this reference.
     */
    Runnable r;
    FusedLocationProviderClient fusedLocationProviderClient;
    String ubi = "";
    /**
     * Main-thread handler that runs r; the marker animations create their own handlers.
     */
    final Handler handler = new Handler();
    String numero_personalizado , numero;
    DatabaseReference bbdd, bbemergencia;
    LocationCallback locationCallback;
    /**
     * Listener object returned by addValueEventListener; onDestroy needs this same object to
     * detach it.
     */
    ValueEventListener seguimiento;


    @Override
    protected void onCreate(Bundle savedInstanceState) {


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.viendodestino);
        // Keeps the screen on, and turns it on, while the trip screen is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);

        final Calendar c1 = Calendar.getInstance();
        @SuppressLint("SimpleDateFormat") SimpleDateFormat d1 = new SimpleDateFormat("HH:mm");
        String strHorasistema = d1.format(c1.getTime());
        // Drops the colon to get an HHmm integer, e.g. "23:40" becomes "2340" and then 2340, the
        // same form as horaComienzo and horaFinal.
        horaSistema = Integer.valueOf(strHorasistema.replace(":", ""));
        ctx = this;
        // All trip data comes from the session preferences; each missing key reads as an empty
        // string.
        pref = getApplicationContext().getSharedPreferences(global.nameSesion, 0);
        avatar_image = (CircleImageView) findViewById(R.id.avatar_image);
        txt_nombre = (TextView) findViewById(R.id.txtnombrer);
        txt_placa = (TextView) findViewById(R.id.txtplacar);

        txtdireccion1 = (TextView) findViewById(R.id.txtdireccion1);
        txtdireccion2 = (TextView) findViewById(R.id.txtdireccion2);
        txt_precio = (TextView) findViewById(R.id.txtprecior);
        co = (TextView)findViewById(R.id.txtcoordenadas);
        //variables recepcion desde el shared
        recojoDireccion1 = pref.getString(getString(R.string.nombredir1), "");
        recojoDireccion2 = pref.getString(getString(R.string.nombredir2), "");
        recojoprecio = pref.getString(getString(R.string.precio), "");
        recojonombre = pref.getString(getString(R.string.cliente), "");
        numero_personalizado = pref.getString(getString(R.string.numero_personalizado), "");
        recojoidusurio = pref.getString(getString(R.string.idusu), "");
        recojolat1 = pref.getString(getString(R.string.iniciolat), "");
        recojolng1 = pref.getString(getString(R.string.iniciolng), "");
        recojolat2 = pref.getString(getString(R.string.finlat), "");
        recojolng2 = pref.getString(getString(R.string.finlng), "");
        recojoid = pref.getString(getString(R.string.miid), "");
        key_google = pref.getString(getString(R.string.key), "");
        // Without a stored destination these stay null, and the redirect below still runs.
        lati = recojolat2.isEmpty() ? null : Double.parseDouble(recojolat2);
        lng = recojolng2.isEmpty() ? null : Double.parseDouble(recojolng2);
        txt_precio.setText(getString(R.string.moneda) + " " + recojoprecio);
        txtdireccion1.setText(recojoDireccion1);
        txtdireccion2.setText(recojoDireccion2);

        calendar = Calendar.getInstance();
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        fecha = simpleDateFormat.format(calendar.getTime());

        final SharedPreferences.Editor editor = pref.edit();
        // posicion is 3 while this screen is active; the redirect below overwrites it with 1.
        // commit writes synchronously before the next step.
        editor.putInt(getString(R.string.posicion), 3);
        editor.commit();
        // Fills the header with the driver's name, plate and avatar once the database read
        // returns.
        mostrardetalle(recojoid);
        // With no stored id there is no trip to follow, so the user goes back to MainActivity.
        // finish() does not return from onCreate; the rest of the setup below still runs on the
        // finishing activity.
        if (recojoid.isEmpty()) {

            editor.putInt(getString(R.string.posicion), 1);
            editor.commit();
            Intent intent = new Intent(getBaseContext(), MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

        }
        mService = Common.getFCMService();

        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        storage = FirebaseStorage.getInstance();
        storageReference = storage.getReference();


        home = (Button) findViewById(R.id.btnhome);
        home.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onClick(View v) {

                // Looks up shared-trip entries under recojoid whose status is the string "true";
                // one share chooser opens for each match, and none when nothing matches.
                bbdd = FirebaseDatabase.getInstance().getReference("Viaje_compartido").child(recojoid);
                bbdd.orderByChild("status").equalTo("true").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {

                            for(DataSnapshot child : snapshot.getChildren()) {
                                String key = child.getKey();
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
                                // The shared text ends with a link built from recojoid and the
                                // matching child key.
                                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.viaje) + " .\n" + "https://share-trip.example/#/" + recojoid +"/"+key);
                                sendIntent.setType("text/plain");
                                startActivity(Intent.createChooser(sendIntent, getString(R.string.compartiviaje)));}

                        }
                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }
                });
            }
        });
        panico = (Button) findViewById(R.id.btnpanico);
        panico.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onClick(View v) {
                // Swaps to the active panic button and vibrates for 2000 ms before writing the
                // alert.
                panico.setVisibility(View.GONE);
                panicoactivado.setVisibility(View.VISIBLE);
                if (vibrator.hasVibrator()) {
                    vibrator.vibrate(2000);
                }

                try {
                    // push() creates a child with a generated key, so each press adds a separate
                    // alert under Emergencia for the signed-in user. Any exception here, such as
                    // with no signed-in user, shows the failure toast instead.
                    DatabaseReference dbUser = FirebaseDatabase.getInstance().getReference("Emergencia").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).push();
                    // The alert carries the time of the click.
                    fecha = simpleDateFormat.format(Calendar.getInstance().getTime());
                    dbUser.child("fecha").setValue("" + fecha);
                    dbUser.child("Tipo").setValue("Pasajero");
                    dbUser.child("nombre").setValue("" + Common.currentUser.getName());
                    dbUser.child("telefono").setValue("" + Common.currentUser.getPhone());
                    // The position sent is the driver's latest position from setMarker, not the
                    // device's own location.
                    dbUser.child("location").child("latitud").setValue(latChofer);
                    dbUser.child("location").child("longitud").setValue(lngChofer);
                    dbUser.child("status").setValue("true");
                    // The writes above are queued asynchronously; this toast does not wait for the
                    // server to confirm them.
                    Toast.makeText(getApplicationContext(), "Mensaje Enviado correctamente!", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Fallo el envio!", Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
        panicoactivado = (Button) findViewById(R.id.btnpanicoactivado);
        panicoactivado.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
            public void onClick(View v) {
                // Restores the panic button and marks every open alert of this user as closed.
                panico.setVisibility(View.VISIBLE);
                panicoactivado.setVisibility(View.GONE);
                if (vibrator.hasVibrator()) {
                    vibrator.vibrate(500);
                }
                bbemergencia = FirebaseDatabase.getInstance().getReference("Emergencia").child(FirebaseAuth.getInstance().getCurrentUser().getUid());
                // Each child whose status is "true" gets status "false"; the alert records
                // themselves are kept.
                bbemergencia.orderByChild("status").equalTo("true").addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        for(DataSnapshot msg : snapshot.getChildren()){
                            String key = msg.getKey();
                            FirebaseDatabase.getInstance().getReference("Emergencia").child(FirebaseAuth.getInstance().getCurrentUser().getUid()).child(key).child("status").setValue("false");

                        }
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError error) {

                    }


                });
            }
        });


        // ejecutar is called last so the first refresh finds mGoogleService and polyLineList
        // already set.
        mGoogleService = Common.getGoogleService();
        mFCMServicev = Common.getFCMService();
        mService2 = Common.getGoogleService();
        polyLineList = new ArrayList<>();
        ejecutar();
    }

    /**
     * Builds r, which clears the old route, requests a new one from location and reposts itself
     * every 60 s; the first run comes 1 s after this call. onResume removes and reposts r right
     * after onCreate, so only one copy stays queued.
     */
    private void ejecutar() {
        r = new Runnable() {
            @Override
            public void run() {

                if (direction != null)
                    direction.remove();
                // location is the latest driver position from setMarker; before any update it is
                // null, reading it throws inside getDirection, and the catch there prints the
                // trace without sending a request.
                getDirection(location);

                // Reposting from inside run keeps the 60 s cycle going until a lifecycle method
                // calls removeCallbacks.
                handler.postDelayed(this, 60000);
            }
        };

        handler.postDelayed(r, 1000);
    }


    /**
     * Asks the Directions web service for a driving route from origin to the destination in lati
     * and lng, logs the URL and handles the reply asynchronously.
     */
    private void getDirection(LatLng origin) {
        try {

            String locationLat = String.valueOf(origin.latitude);
            String locationLong = String.valueOf(origin.longitude);

            // Coordinates go in as decimal text, e.g. origin=10.5,20.25; the API key comes from
            // preferences.
            String requestApi = "https://maps.googleapis.com/maps/api/directions/json?"
                    + "mode=driving&"
                    + "transit_routing_preference=less_driving&"
                    + "origin=" + locationLat + "," + locationLong + "&"
                    + "destination=" + lati + "," + lng + "&"
                    + "key=" + key_google;

            Log.d("ver destino", requestApi);
            mGoogleService.getPath(requestApi)
                    .enqueue(new Callback<String>() {
                        @RequiresApi(api = Build.VERSION_CODES.N)
                        @Override
                        public void onResponse(Call<String> call, Response<String> response) {
                            try {

                                // The raw body goes to ParserTask to draw the route in the
                                // background, while the same body is parsed again here for the
                                // first route's distance, duration and overview points.
                                trazo = new ParserTask().execute(response.body().toString());
                                JSONObject jsonObject = new JSONObject(response.body().toString());
                                JSONArray jsonArray = jsonObject.getJSONArray("routes");

                                // Only the first route and its first leg are read; an empty routes
                                // array throws here and ends this handler in the catch, after
                                // ParserTask has already started.
                                JSONObject route = jsonArray.getJSONObject(0);
                                JSONArray legs = route.getJSONArray("legs");

                                JSONObject leg = legs.getJSONObject(0);
                                JSONObject distance = leg.getJSONObject("distance");
                                String distance_text = distance.getString("text");

                                JSONObject time = leg.getJSONObject("duration");
                                String time_text = time.getString("text");
                                // Strips every non-digit from the duration text, e.g. "12 mins"
                                // gives "12" and then 12.
                                String tiempo = time_text.replaceAll("\\D+","");
                                int timeu = Integer.parseInt(tiempo);
                                // The overview polyline is decoded only to fit the camera; the
                                // drawn route comes from ParserTask.
                                polyLineList = new DirectionJSONParser().decodePoly(route.getJSONObject("overview_polyline").getString("points"));
                                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                                for (LatLng latlong : polyLineList) {
                                    builder.include(latlong);
                                }
                                LatLngBounds bounds = builder.build();
                                if (camara) {
                                    // On the first successful reply the camera fits the whole
                                    // route with 100 px padding, then camara blocks any further
                                    // fit.
                                    CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                                    mMap.animateCamera(cameraUpdate);
                                    camara = false;
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onFailure(Call<String> call, Throwable t) {
                            // A failed request only shows its message; r is already reposted, so
                            // the next run tries again.
                            Toast.makeText(verdestino.this, ""+t.getMessage(),Toast.LENGTH_SHORT).show();

                        }
                    });
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Route refreshes stopped in onPause start again when the screen comes back.
        handler.removeCallbacks(r);
        handler.postDelayed(r, 1000);
    }
    @Override
    protected void onPause() {
        // Route refreshes stop while the activity is paused; onResume posts r again.
        handler.removeCallbacks(r);
        // Cancelling a running ParserTask makes it call onCancelled instead of onPostExecute,
        // which dismisses its dialog and draws nothing.
        if(trazo != null && trazo.getStatus() != AsyncTask.Status.FINISHED){
           trazo.cancel(true);}
        super.onPause();
    }
    @Override
    protected void onStop() {
        // Repeats the onPause cleanup; removeCallbacks with nothing queued does nothing.
        handler.removeCallbacks(r);
        if(trazo != null && trazo.getStatus() != AsyncTask.Status.FINISHED){
            trazo.cancel(true);}
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        handler.removeCallbacks(r);
        // Detaches from the same path subscribeToUpdates listens on; without this the listener
        // would keep calling setMarker after the activity is gone.
        if (seguimiento != null)
            FirebaseDatabase.getInstance().getReference("Trabajando_automedico").child("Disponible").child(recojoid).removeEventListener(seguimiento);
        if(trazo != null && trazo.getStatus() != AsyncTask.Status.FINISHED){
            trazo.cancel(true);}
        super.onDestroy();
    }

    /**
     * Reads the driver record once from Chofer under recojoid. Picasso loads the avatar only when
     * its URL is non-null and non-empty; name and plate are set in both branches.
     */
    private void mostrardetalle(String recojoid) {
        FirebaseDatabase.getInstance().getReference("Chofer")
                .child(recojoid).
                addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        User driver = dataSnapshot.getValue(User.class);
                        if (driver.getAvatarperfil() != null) {
                            if (!driver.getAvatarperfil().isEmpty()) {
                                Picasso.with(getBaseContext())
                                        .load(driver.getAvatarperfil())
                                        .into(avatar_image);
                            }
                            txt_nombre.setText(driver.getName());
                            txt_placa.setText(driver.getPlaca());

                        } else {
                            txt_nombre.setText(driver.getName());
                            txt_placa.setText(driver.getPlaca());

                        }


                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Back is ignored: with no super call the user cannot leave the trip screen this way.
     */
    @Override
    public void onBackPressed() {

    }

    /**
     * Picks the night style by time, then, if a destination exists, stores the map, marks the
     * destination and starts live driver updates.
     */
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Night covers times after 23:00 and up to 05:00: 2330 passes this test, 415 fails it but
        // passes the next, while 1200 and exactly 2300 keep the default style.
        if (horaComienzo < horaSistema) {
            try {
                // Customize the styling of the base map using a JSON object defined
                // in a raw resource file.
                boolean success = googleMap.setMapStyle(
                        MapStyleOptions.loadRawResourceStyle(
                                this, R.raw.noche));

                if (!success) {
                    Log.e("ERROR", "Map style load failed !!!");
                }
            } catch (Resources.NotFoundException ex) {
                ex.printStackTrace();
            }
        } else {
            if (horaFinal >= horaSistema) {
                try {
                    // Customize the styling of the base map using a JSON object defined
                    // in a raw resource file.
                    boolean success = googleMap.setMapStyle(
                            MapStyleOptions.loadRawResourceStyle(
                                    this, R.raw.noche));

                    if (!success) {
                        Log.e("ERROR", "Map style load failed !!!");
                    }
                } catch (Resources.NotFoundException ex) {
                    ex.printStackTrace();
                }
            }

        }

        // Without a destination mMap stays unassigned and no driver listener starts.
        if (lati == null || lng == null)
            return;
        // The same stored strings as lati and lng, parsed again for the marker.
        double milatitud2 = Double.parseDouble(recojolat2);
        double milongitud2 = Double.parseDouble(recojolng2);
        mMap = googleMap;
        driverdestino = mMap.addMarker(new MarkerOptions()
                .position(new LatLng(milatitud2, milongitud2))
                .title(recojoDireccion2)
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.markercasa)));
        // Opens the destination's info window at once, showing the stored address as its title.
        driverdestino.showInfoWindow();
        // The subscription starts only after mMap is set, since setMarker draws on it.
        subscribeToUpdates();

    }

    /**
     * Watches Trabajando_automedico/Disponible/recojoid and hands each snapshot to setMarker; the
     * listener is kept in seguimiento for onDestroy.
     */
    private void subscribeToUpdates() {

        // This is a persistent listener, so it fires once with the current value and again on
        // every change until onDestroy removes it.
        seguimiento = FirebaseDatabase.getInstance().getReference("Trabajando_automedico").child("Disponible").child(recojoid)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        setMarker(dataSnapshot, carMarker);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * Reads the driver's current and previous positions from one snapshot, updates the shared
     * position fields and the coordinates text, recenters the camera, and animates the car marker
     * from the old point to the new one.
     */
    private void setMarker(DataSnapshot dataSnapshot, Marker carMarker) {

        try {
            String key = dataSnapshot.getKey();
            // The snapshot holds "l" as [lat, lng], plus latitud_old, longitud_old and conductor.
            // If any of these is missing, the exception is caught below and its message shows in a
            // toast.
            HashMap<String, Object> value = (HashMap<String, Object>) dataSnapshot.getValue();
            // Firebase returns whole numbers as Long and others as Double, so the two elements of
            // "l" are read through Number.
            List<Object> coords = (List<Object>) value.get("l");
            Number lat = (Number) coords.get(0);
            Number lng = (Number) coords.get(1);
            latChofer = lat.doubleValue();
            lngChofer = lng.doubleValue();

            // latitud_old and longitud_old are parsed from their text form, so numeric and string
            // values both work.
            double latviejo = Double.parseDouble(value.get("latitud_old").toString());
            double lngviejo = Double.parseDouble(value.get("longitud_old").toString());

            coordenadas = (TextView)findViewById(R.id.txtcoordenadas);
            // Shows a maps query for the current position, e.g. with latChofer 10.5 and lngChofer
            // 20.25 the text ends in q=10.5,20.25&z=16.
            coordenadas.setText("http://maps.google.com/maps?f=q&q="+latChofer+","+lngChofer+"&z=16");

            String nombrechofer = value.get("conductor").toString();

            // Every update recenters the camera on the driver at zoom 16.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latChofer,lngChofer), 16.0f));

            mPathPolygonPoints = new ArrayList<>();
            LatLng viejo = new LatLng(latviejo,lngviejo);
            // location becomes the origin of the next route refresh.
            location = new LatLng(latChofer,lngChofer);


            mPathPolygonPoints.add(viejo);
            mPathPolygonPoints.add(location);


            // Condicion para ver si ya cargo el marker
            // si solo acrualiza continua con el if ya existe el marker
            // no continua el if creo el nuevo marker
            if (!mMarkers.containsKey(key)) {
                // Anchor 0.5, 0.5 centers the icon on the position, so the rotated bitmaps set
                // later stay centered on the car.
                MarkerOptions options = new MarkerOptions()

                        .title(nombrechofer)
                        .position(location)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.repiser2))
                        .anchor(0.5f, 0.5f);

                // The first update creates the marker at the new position and still runs the move
                // from the old point; later updates only animate the stored marker.
                Marker marker = mMap.addMarker(options);
                animateCarMove(marker, mPathPolygonPoints.get(0), mPathPolygonPoints.get(1), MOVE_ANIMATION_DURATION);
                mMarkers.put(key, marker);
            } else {
                animateCarMove(mMarkers.get(key), mPathPolygonPoints.get(0), mPathPolygonPoints.get(1), MOVE_ANIMATION_DURATION);
            }

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker markerLatLng : mMarkers.values()) {
                builder.include(markerLatLng.getPosition());
            }
            LatLngBounds bounds = builder.build();

        } catch (Exception e) {
            Toast.makeText(this, "" + e.getMessage(), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Rotates the car icon to the segment's bearing, then moves the marker from beginLatLng to
     * endLatLng in frames about 16 ms apart over duration ms, and calls nextTurnAnimation when
     * done.
     */
    private void animateCarMove(final Marker marker, final LatLng beginLatLng, final LatLng endLatLng, final long duration) {

        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();
        final Interpolator interpolator = new LinearInterpolator();
        // The plain icon is decoded on each call and kept in mMarkerIcon, which animateCarTurn
        // reuses.
        mMarkerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.repiser2);


        // getAngle returns radians; multiplying by 180/π gives degrees for Matrix.postRotate,
        // which turns clockwise like a compass bearing.
        final  float angle = (float)(getAngle(beginLatLng, endLatLng) * 180 / Math.PI);
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(mMarkerIcon, 0, 0, mMarkerIcon.getWidth(), mMarkerIcon.getHeight(), matrix, true)));

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                // t is the elapsed fraction, e.g. 2500 ms into a 5000 ms move gives 0.5 and a
                // position halfway along.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lat = (endLatLng.latitude - beginLatLng.latitude) * t + beginLatLng.latitude;
                double diff = endLatLng.longitude - beginLatLng.longitude;
                // take the short way across the antimeridian
                if (Math.abs(diff) > 180) {
                    // From longitude 179 to -179, diff is -358; adding 360 gives 2, so the marker
                    // moves 2 degrees east and LatLng wraps 181 to -179.
                    diff = diff - Math.signum(diff) * 360;
                }
                double lng = diff * t + beginLatLng.longitude;
                marker.setPosition(new LatLng(lat, lng));

                // Frames repeat until t reaches 1; the last frame starts the next turn step.
                if (t < 1.0) {

                    handler.postDelayed(this, 16);
                } else {
                    nextTurnAnimation(marker);
                }
            }

        });
    }

    /**
     * Advances mIndexCurrentPoint and, when a point after the next one exists, turns the icon from
     * the bearing into the current point to the bearing out of it; for a path of n points this
     * needs the index below n-1.
     */
    private void nextTurnAnimation(Marker marker) {
        mIndexCurrentPoint++;
        if (mIndexCurrentPoint < mPathPolygonPoints.size() - 1) {
            LatLng currentPoint = mPathPolygonPoints.get(mIndexCurrentPoint - 1);
            LatLng nextPoint = mPathPolygonPoints.get(mIndexCurrentPoint);
            LatLng nextNextPoint = mPathPolygonPoints.get(mIndexCurrentPoint + 1);

            float beginAngle = (float) (getAngle(currentPoint, nextPoint) * 180 / Math.PI);
            float endAngle = (float) (getAngle(nextPoint, nextNextPoint) * 180 / Math.PI);
            animateCarTurn(marker, beginAngle, endAngle, TURN_ANIMATION_DURATION);
        }
    }

    /**
     * Rotates the icon linearly from startAngle to endAngle, rebuilding the rotated bitmap every
     * frame, e.g. from 10 to 40 degrees over 5000 ms it shows 25 at 2500 ms; then
     * nextMoveAnimation continues the chain.
     */
    private void animateCarTurn(final Marker marker, final float startAngle, final float endAngle, final long duration) {
        final Handler handler = new Handler();
        final long startTime = SystemClock.uptimeMillis();
        final Interpolator interpolator = new LinearInterpolator();
        final float deltaAngle = endAngle - startAngle;
        Matrix matrix = new Matrix();
        matrix.postRotate(startAngle);
        marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(mMarkerIcon, 0, 0, mMarkerIcon.getWidth(), mMarkerIcon.getHeight(), matrix, true)));
        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - startTime;
                float t = interpolator.getInterpolation((float) elapsed / duration);
                float angle = startAngle + deltaAngle * t;
                Matrix matrix = new Matrix();
                matrix.postRotate(angle);
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(Bitmap.createBitmap(mMarkerIcon, 0, 0, mMarkerIcon.getWidth(), mMarkerIcon.getHeight(), matrix, true)));

                if (t < 1.0) {

                    handler.postDelayed(this, 16);
                } else {
                    nextMoveAnimation(marker);
                }
            }

        });
    }

    /**
     * Moves along the segment from mIndexCurrentPoint to the following point when one exists;
     * otherwise the chain stops here.
     */
    private void nextMoveAnimation(Marker marker) {

        if (mIndexCurrentPoint < mPathPolygonPoints.size() - 1) {
            animateCarMove(marker, mPathPolygonPoints.get(mIndexCurrentPoint), mPathPolygonPoints.get(mIndexCurrentPoint + 1), MOVE_ANIMATION_DURATION);
        }
    }

    /**
     * Initial great-circle bearing from begin to end, in radians from -π to π with 0 at north and
     * positive toward east, e.g. (0,0) to (0,1) gives atan2(sin 1°, 0) = π/2, which is 90 degrees.
     */
    private double getAngle(LatLng beginLatLng, LatLng endLatLng) {
        double f1 = (Math.PI * beginLatLng.latitude) / 180;
        double f2 = (Math.PI * endLatLng.latitude) / 180;
        double dl = (Math.PI * (endLatLng.longitude - beginLatLng.longitude)) / 180;
        return Math.atan2(Math.sin(dl) * Math.cos(f2), Math.cos(f1) * Math.sin(f2) - Math.sin(f1) * Math.cos(f2) * Math.cos(dl));
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }
    /**
     * Parses a Directions response off the main thread with DirectionJSONParser and draws the
     * result as a black 5 px geodesic polyline, with a progress dialog shown meanwhile.
     */
    private class ParserTask extends AsyncTask<String, Integer, List<List<HashMap<String, String>>>> {
        /**
         * Shown while parsing runs and dismissed in onPostExecute, or in onCancelled.
         */
        ProgressDialog mDialog = new ProgressDialog(verdestino.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mDialog.setMessage("Loading..");
            mDialog.show();
        }

        @Override
        protected List<List<HashMap<String, String>>> doInBackground(String... strings) {
            JSONObject jObject;
            List<List<HashMap<String, String>>> routes = null;
            try {
                // strings[0] is the raw response body passed to execute in getDirection.
                jObject = new JSONObject(strings[0]);
                DirectionJSONParser parser = new DirectionJSONParser();
                routes = parser.parse(jObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // A body that is not valid JSON leaves routes null, which onPostExecute checks.
            return routes;
        }

        @Override
        protected void onCancelled() {
            mDialog.dismiss();
        }

        @Override
        protected void onPostExecute(List<List<HashMap<String, String>>> lists) {
            mDialog.dismiss();
            // No route, or a body that is not valid JSON, draws nothing.
            if (lists == null || lists.isEmpty())
                return;
            // polylineOptions is replaced on every pass, so after the loop it holds the last route
            // in lists, which is the one drawn.
            PolylineOptions polylineOptions = null;
            for (int i = 0; i < lists.size(); i++) {
                ArrayList<LatLng> points = new ArrayList<>();
                polylineOptions = new PolylineOptions();
                List<HashMap<String, String>> path = lists.get(i);
                for (int j = 0; j < path.size(); j++) {
                    HashMap<String, String> point = path.get(j);
                    // Each point map holds "lat" and "lng" as decimal strings.
                    double lat = Double.parseDouble(point.get("lat"));
                    double lng = Double.parseDouble(point.get("lng"));
                    LatLng position = new LatLng(lat, lng);
                    points.add(position);
                }
                polylineOptions.addAll(points);
                polylineOptions.width(5);
                polylineOptions.color(Color.BLACK);
                polylineOptions.geodesic(true);
            }
            // Kept in direction so the next refresh can remove it before drawing again.
            direction = mMap.addPolyline(polylineOptions);
        }
    }
}
