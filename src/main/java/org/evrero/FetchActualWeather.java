package org.evrero;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.text.format.Time;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

// Klasa FetchActualWeather rozszerza Service i implementuje Serwis do odświeżania danych pogodowych
public class FetchActualWeather extends Service {

    private AlarmManager alarmManager; // alarmManager - będzie używany przez funkcję AlarmManager
    private PendingIntent syncIntent; // syncIntent  - będzie używany przez funkcję setRepeating
    private NotificationManager notificationManager; // notificationManager - będzie używany przez funkcję notify
    private Notification.Builder notificationBuilder; // notificationBuilder - budowniczy powiadomienia o pobieraniu pogody
    private JSONObject weatherJson; // weatherJson - sparsowane dane pogodowe
    public boolean alarmScheduled = false; // alarmScheduled - czy cykl alarmu został już uruchomiony
    public int updateFrequency = 45; // updateFrequency - częstotliość updatu (w minutach)
    public long lastSyncTime = 0; // lastSychtime - czas ostatniego sprawdzenia (w ms UNIX Epoch Time)
    int[] appWidgetIds; // appWidgetIds - do tej tablicy będa zapisywane klient'y Widgetów
    private boolean useCelsius = true; // useCelsius - mamy wyświetlać w Celsjuszach czy w Farenheitach

    // syncTick/adTick - licznik minut od momentu odpalenia aplikacji
    public int syncTick = 0;
    public int adTick = 0;

    // startAppAd - objekt wyświetlania reklamy
    private StartAppAd startAppAd = new StartAppAd(this);

    // lastStartTime - czas ostatniego startu usługi
    public long lastStartTime = 0;

    // Funkcja isOnline - metoda która sprawdza czy Android ma połączenie z siecią
    private boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A network that is still connecting also counts as online, so the fetch can fail and fall
        // into the failure branch.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    // Metoda fetchWeather - wywołuje skrypt pobierający pogodę z usługi weather API
    private String fetchWeather(double latitude, double longitude) {

        Log.d(getPackageName(), "Requesting weather for " + latitude + ":" + longitude);
        // Definiowanie zmiennej requestUrl - Stringa chwilowego
        String requestUrl;

        // Etap 1 - Budowa URLa dla sprzwdzenia obecnej aktualizacji z Usługi
        // W bloku catch wersja aplikacji zastępowana jest przez 0.0.0
        try {

            // Definiowanie zmiennej pi typu PackageInfo
            PackageInfo pi;
            // Pobieranie informacji o paczce aplikacji
            pi = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
            // Jezeli sprawdzono paczkę w managerem
            requestUrl =
                    "https://api.weather-service.example/api/weather/weathercaller.php?lat="+latitude+"&lon="+longitude+"&v="
                            + getApplicationContext().getPackageName().toString() + "." + pi.versionName
                            + "&tg=" + getResources().getString(R.string.src_ver).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // Jezeli nie sprawdzono paczki
            requestUrl =
                    "https://api.weather-service.example/api/weather/weathercaller.php?lat="+latitude+"&lon="+longitude+"&v="
                            + getApplicationContext().getPackageName().toString() + ".0.0.0"
                            + "&tg=" + getResources().getString(R.string.src_ver).toString();
        }
        // Definiowanie paczki latestWeatherCache
        String latestWeatherCache = null;

        // Etap 2 - pobierz JSONa który przyszedł z serwera

        // Definiuj wartości do zapisu tymczasowego
        StringBuilder builder = new StringBuilder();
        HttpParams httpParams = new BasicHttpParams();
        // Connect timeout 15 s and read timeout 20 s; they bound how long the sync thread waits.
        HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
        HttpConnectionParams.setSoTimeout(httpParams, 20000);

        // Etap 3 - Sprawdzanie czy http dostał content
        HttpClient httpClient = new DefaultHttpClient(httpParams);
        HttpGet http = new HttpGet(requestUrl);

        try {
            HttpResponse response = httpClient.execute(http);
            int statusCode = response.getStatusLine().getStatusCode();
            // On any status other than 200 the builder stays empty and the method returns "", not
            // null. readLine drops line breaks, so lines are joined with no separator.
            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = response.getEntity();
                InputStream savedStream = entity.getContent();
                BufferedReader buffRead = new BufferedReader(new InputStreamReader(savedStream));
                String line;
                while ((line = buffRead.readLine()) != null) {
                    builder.append(line);
                }
            }
        } catch (ClientProtocolException e) {
            // Serwer wyplul błąd protokołu
            return latestWeatherCache;
        } catch (IOException e) {
            // Serwer się nie odpowiada? Exception...
            return latestWeatherCache;
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        // Etap 4 - Zapisz zawartość odpowiedzi do Stringa latestWeatherCache
        latestWeatherCache = builder.toString();

        // Etap zwracanie Stringa do usługi
        return latestWeatherCache;
    }

    // Metoda onBind - nie robi nic Usługa nie musi odbierać żadnych pingów od systemu
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    // Metoda toFahrenheit - do zamiany temperatury na fahrenheity
    private static String toFahrenheit(String tempString) {
        String temp = "";
        try {
            // Both calls treat the argument as a regex. The second strips every "C", not only a
            // trailing unit. If the rest does not parse as a number, the method logs the error and
            // returns "".
            tempString = tempString.replaceAll("\u00B0", "");
            tempString = tempString.replaceAll("C", "");
            Double tempDouble = Double.parseDouble(tempString);
            // Multiplying by 18, rounding and dividing by 10 applies 9/5 and keeps one decimal.
            // Example: 21.5 -> 387 -> 38.7 -> 70.7, shown as "70.7°".
            tempDouble = 32.0 + Math.round(tempDouble * 18.0) / 10.0;
            temp = tempDouble + "\u00B0";
        } catch (Exception e) {
            Log.d("org.bbxm.weatherlib:tools", e.toString());
        }
        return temp;
    }

    // DEFINIOWANIE DANEJ METOD ( NIE STANDARDOWYCH METOD FRAMEWORKA ANDROID ) START

    // Metoda getDeviceLocation - używana przez Usługę do pobierania
    // longitude i latitide
    // z urządzenia
    private double[] getDeviceLocation() {
        double[] loc = new double[2];

        try {

            LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
            boolean enabledGPS = service.isProviderEnabled(LocationManager.GPS_PROVIDER);

            // Only the first enabled provider is tried, in the order GPS, network, passive; GPS
            // without a last known fix falls back to the network's. If that has none either,
            // getLastKnownLocation yields null, the dereference throws, and the catch returns 0,0.
            if (enabledGPS) {
                Location locnow = service
                        .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (locnow == null) locnow = service.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                loc[0] = locnow.getLatitude();
                loc[1] = locnow.getLongitude();
            } else {
                if (service.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                    Location locnow = service
                            .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    loc[0] = locnow.getLatitude();
                    loc[1] = locnow.getLongitude();
                } else {
                    if (service.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                        Location locnow = service
                                .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                        loc[0] = locnow.getLatitude();
                        loc[1] = locnow.getLongitude();
                    } else {
                        // 0,0 is also the result when every provider is disabled.
                        loc[0] = 0.00;
                        loc[1] = 0.00;
                    }
                }
            }
        } catch (Exception ex) {
            loc[0] = 0.00;
            loc[1] = 0.00;
        }
        return loc;
    }

    // Metoda readStream - czyta cały stream do Stringa
    private static String readStream(InputStream is) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line;
        while ((line = in.readLine()) != null) {
            // Keeps line breaks, unlike the joining loop in fetchWeather.
            sb.append(line).append("\n");
        }
        in.close();
        return sb.toString();
    }

    // DEFINIOWANIE DANEJ METOD ( NIE STANDARDOWYCH METOD FRAMEWORKA ANDROID ) KONIEC

    // Metoda updateWidgets - do aktualizowania Widgetów (Wywołana przez onStartCommand);
    // krótki String oznacza odczyt pogody z cache
    private void updateWidgets(String w) {
        try {
            Log.d(getPackageName() + ".SyncThread", "(5A) Running data parser for widget");

            // A string shorter than 5 characters, including the "" passed on non-sync ticks, and
            // the null of a failed download mean "redraw from the cache file". A string of 5 to
            // 1024 characters is parsed directly even though it was never cached.
            if (w == null || w.length() < 5) {
                File latestCache = new File(getCacheDir(), "latest_weather.dat");
                Log.d(getPackageName() + ".SyncThread", "(5AA) Requesting weather from cache!");
                try {
                    FileInputStream fis = new FileInputStream(latestCache);
                    String file = readStream(fis);
                    fis.close();
                    // If the cache file is missing (for example after the system clears the cache
                    // dir) or holds invalid JSON, the whole widget update is skipped and the
                    // widgets keep their previous views.
                    weatherJson = new JSONObject(file);
                    if (weatherJson != null) {
                        Log.d(getPackageName() + ".SyncThread",
                                "(5AB) Requesting weather from cache - done!");
                    }
                } catch (final Exception EE) {
                    Log.d(getPackageName() + ".SyncThread",
                            "(5EE) No weather update fetched from cache. JSON ERROR!");
                    // Przerwij update Widgetów
                    return;
                }
            }

            else {
                weatherJson = new JSONObject(w);
            }

            Log.d(getPackageName() + ".SyncThread", "(5B) Running widget rebuild");

            // Widok klasyczny
            SharedPreferences p = getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
            // All three widget providers are refreshed from the same weatherJson, whichever widget
            // started the service.
            AppWidgetManager wm = AppWidgetManager.getInstance(getApplicationContext());

            Log.d(this.getPackageName(), "Updating Classic widgets...");
            int[] csw = wm.getAppWidgetIds(new ComponentName(getApplicationContext(),
                    ReceverClassicWidgetUpdater.class));
            updateWidgetLayout(p, wm, csw, R.layout.classic_widget_layout);

            // Widok Slot Bar
            Log.d(this.getPackageName(), "Updating Classic Bar widgets...");
            int[] sbw = wm.getAppWidgetIds(new ComponentName(getApplicationContext(),
                    ReceverClassicSlotWidgetUpdater.class));
            updateWidgetLayout(p, wm, sbw, R.layout.classic_slot_widget_layout);

            // Widok Big Slot Bar
            Log.d(this.getPackageName(), "Updating Classic Big Bar widgets...");
            int[] bsbw = wm.getAppWidgetIds(new ComponentName(getApplicationContext(),
                    ReceverClassicBigSlotWidgetUpdater.class));
            updateWidgetLayout(p, wm, bsbw, R.layout.classic_big_slot_widget_layout);

            // Zwolnienie danych pogodowych
            weatherJson = null;
        } catch (Exception e) {
            return;
        }
    }

    // Metoda updateWidget Layout - jej zadaniem jest zaktualizowanie Widgetów
    private void updateWidgetLayout(SharedPreferences lp, AppWidgetManager awm, int[] aw,
                                    int layout) {

        // Log-Debug
        Log.d(this.getPackageName(), "Classic Widget Update starts now!");

        // Właściwości domyślne widgetów
        // Definujemy skórkę
        String tileSet = lp.getString("global_tiles", "blue");
        // Definujemy kolor tekstu widgetu
        int color = lp.getInt("global_widgetcolor", Color.BLACK);
        // Definujemy pakiet ikon pogodowych
        String weatherSet = lp.getString("global_weathericons", "cool");
        // Wywołanie klasy generującej obrazki widgetu
        WeatherResourceLoader wll = new WeatherResourceLoader();
        // Ustawianie wartości domyślnej zmiennych
        int weatherID = 1;

        // Mapowanie kodu ikony pogody na numer obrazka
        try {

            // Day ("d") and night ("n") codes map to the same number. A missing field or an
            // unknown code leaves weatherID at 1.
            String drawableID = weatherJson.getJSONObject("weather").getJSONObject("now")
                    .getString("icon");
            if (drawableID.equals("01d") || drawableID.equals("01n"))
                weatherID = 1;
            else if (drawableID.equals("02d"))
                weatherID = 2;
            else if (drawableID.equals("02n"))
                weatherID = 2;
            else if (drawableID.equals("03d"))
                weatherID = 3;
            else if (drawableID.equals("03n"))
                weatherID = 3;
            else if (drawableID.equals("04d"))
                weatherID = 4;
            else if (drawableID.equals("04n"))
                weatherID = 4;
            else if (drawableID.equals("09d"))
                weatherID = 9;
            else if (drawableID.equals("09n"))
                weatherID = 9;
            else if (drawableID.equals("10d"))
                weatherID = 10;
            else if (drawableID.equals("10n"))
                weatherID = 10;
            else if (drawableID.equals("11d"))
                weatherID = 11;
            else if (drawableID.equals("11n"))
                weatherID = 11;
            else if (drawableID.equals("13d"))
                weatherID = 13;
            else if (drawableID.equals("13n"))
                weatherID = 13;
            else if (drawableID.equals("50d"))
                weatherID = 50;
            else if (drawableID.equals("50n"))
                weatherID = 50;
            else
                weatherID = 1;
        } catch (Exception E) {

        }

        // Rendering content tekstowego pogody
        String temp = "";
        String press = "";
        // Pressure is read before temperature, so a missing temperature still leaves the pressure
        // text set. If "now" is missing, both texts stay "".
        try {
            press = weatherJson.getJSONObject("weather").getJSONObject("now")
                    .getString("pressure")
                    + " hPa";
            if (useCelsius) {
                temp = weatherJson.getJSONObject("weather").getJSONObject("now")
                        .getString("temp")
                        + "°";
            } else {
                temp = toFahrenheit(weatherJson.getJSONObject("weather").getJSONObject("now")
                        .getString("temp"));
            }
        } catch (Exception e) {

        }

        // W razie kliku przejdź do StatusCheck
        Intent intent = new Intent(this, StatusCheck.class);
        // One PendingIntent is shared by every clickable element of every widget. Each tap opens
        // StatusCheck.
        PendingIntent pending = PendingIntent.getActivity(this, 0, intent, 0);

        // Podaj czas jako System.Time

        Time mTime = new Time();
        // The time is taken once per call, so every widget in this batch shows the same hour and
        // minute.
        mTime.setToNow();

        // Budowanie widoków zależnie od layoutu
        switch (layout) {

            // Część 0 (SW Switch) - Klasyczny widget z tyłem
            case R.layout.classic_widget_layout:
                for (int i = 0; i < aw.length; i++) {
                    int appWidgetId = aw[i];
                    Log.d(this.getPackageName(), "Updating classic widget #" + i);
                    RemoteViews remoteViews = new RemoteViews(this.getPackageName(), layout);
                    // Ustaw różne atrybuty:
                    // - Weather Web Icon
                    remoteViews.setImageViewBitmap(R.id.ClassicWidgetIcon,
                            wll.loadWidgetIcon(this, weatherID, weatherSet));
                    // - Clock Hour
                    remoteViews.setImageViewBitmap(R.id.ClassicWidgetHour,
                            wll.loadFlipFrame(this, mTime.hour, tileSet));
                    // - Clock Minute
                    remoteViews.setImageViewBitmap(R.id.ClassicWidgetMinute,
                            wll.loadFlipFrame(this, mTime.minute, tileSet));
                    // - Pad
                    remoteViews.setImageViewBitmap(R.id.ClassicWidgetPad, wll.loadFlipPad(this, tileSet));
                    // - Weather text
                    remoteViews.setTextViewText(R.id.ClassicWidgetTemperature, temp);
                    remoteViews.setTextColor(R.id.ClassicWidgetTemperature, color);
                    // - Pressure text
                    remoteViews.setTextViewText(R.id.ClassicWidgetPressure, press);
                    remoteViews.setTextColor(R.id.ClassicWidgetPressure, color);

                    // Atrybut Weather Web Icon do kliknięcia
                    remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetIcon, pending);
                    // Atrybut Clock Hour do kliknięcia
                    remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetHour, pending);
                    // Atrybut Clock Minute do kliknięcia
                    remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetMinute, pending);
                    // Atrybut Pad do kliknięcia
                    remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetPad, pending);
                    // Atrybut Weather text do kliknięcia
                    remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetTemperature, pending);
                    // Atrybut Pressure text do kliknięcia
                    remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetPressure, pending);
                    // Wywołanie update'a widgetu
                    awm.updateAppWidget(appWidgetId, remoteViews);

                }
                break;

            // Część 1 (SW Switch) - Klasyczny widget bez pleców
            case R.layout.classic_slot_widget_layout:
                for (int i = 0; i < aw.length; i++) {
                    int appWidgetId = aw[i];
                    Log.d(this.getPackageName(), "Updating classic widget #" + i);
                    RemoteViews remoteViews = new RemoteViews(this.getPackageName(), layout);
                    // Ustaw różne atrybuty:
                    // - Weather Web Icon
                    remoteViews.setImageViewBitmap(R.id.ClassicWidgetIcon,
                            wll.loadWidgetIcon(this, weatherID, weatherSet));
                    // - Clock Hour
                    remoteViews.setImageViewBitmap(R.id.ClassicWidgetHour,
                            wll.loadFlipFrame(this, mTime.hour, tileSet));
                    // - Clock Minute
                    remoteViews.setImageViewBitmap(R.id.ClassicWidgetMinute,
                            wll.loadFlipFrame(this, mTime.minute, tileSet));
                    // - Weather text
                    remoteViews.setTextViewText(R.id.ClassicWidgetTemperature, temp);
                    // - Pressure text
                    remoteViews.setTextViewText(R.id.ClassicWidgetPressure, press);

                    // Atrybut Weather Web Icon do kliknięcia
                    remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetIcon, pending);
                    // Atrybut Clock Hour do kliknięcia
                    remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetHour, pending);
                    // Atrybut Clock Minute do kliknięcia
                    remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetMinute, pending);
                    // Atrybut Pad do kliknięcia
                    remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetPad, pending);
                    // Atrybut Weather text do kliknięcia
                    remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetTemperature, pending);
                    // Atrybut Pressure text do kliknięcia
                    remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetPressure, pending);
                    // Wywołanie update'a widgetu
                    awm.updateAppWidget(appWidgetId, remoteViews);

                }
                break;

            // Część 2 (SW Switch) - Duży klasyczny widget bez pleców
            case R.layout.classic_big_slot_widget_layout:
                for (int i = 0; i < aw.length; i++) {
                    int appWidgetId = aw[i];
                    Log.d(this.getPackageName(), "Updating classic widget #" + i);
                    RemoteViews remoteViews = new RemoteViews(this.getPackageName(), layout);
                    // Ustaw różne atrybuty:
                    // - Weather Web Icon
                    remoteViews.setImageViewBitmap(R.id.ClassicWidgetIcon,
                            wll.loadWidgetIcon(this, weatherID, weatherSet));
                    // - Clock Hour
                    remoteViews.setImageViewBitmap(R.id.ClassicWidgetHour,
                            wll.loadFlipFrame(this, mTime.hour, tileSet));
                    // - Clock Minute
                    remoteViews.setImageViewBitmap(R.id.ClassicWidgetMinute,
                            wll.loadFlipFrame(this, mTime.minute, tileSet));
                    // - Weather text
                    remoteViews.setTextViewText(R.id.ClassicWidgetTemperature, temp);
                    // - Pressure text
                    remoteViews.setTextViewText(R.id.ClassicWidgetPressure, press);

                    // Atrybut Weather Web Icon do kliknięcia
                    remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetIcon, pending);
                    // Atrybut Clock Hour do kliknięcia
                    remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetHour, pending);
                    // Atrybut Clock Minute do kliknięcia
                    remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetMinute, pending);
                    // Atrybut Pad do kliknięcia
                    remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetPad, pending);
                    // Atrybut Weather text do kliknięcia
                    remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetTemperature, pending);
                    // Atrybut Pressure text do kliknięcia
                    remoteViews.setOnClickPendingIntent(R.id.ClassicWidgetPressure, pending);
                    // Wywołanie update'a widgetu
                    awm.updateAppWidget(appWidgetId, remoteViews);

                }
                break;
        }
    }

    // Metoda onCreate - ruch startowy Usługi LOG + Definiuj Powiadomienie ( Widoczne podczas
    // odpytywania )
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(getApplicationContext().getPackageName(), "Starting weather update service");
        // wczytywanie ostatniego czasu synchronizacji
        lastSyncTime = getSharedPreferences("prefs.xml", Context.MODE_PRIVATE).getLong("last_sync", 0);

        // Definiuj co się ma stać przy kliku w Powiadomienie
        Intent nintent = new Intent(this, StatusCheck.class);
        PendingIntent npending = PendingIntent.getActivity(this, 0, nintent, 0);

        // Definiuj Notification Manager
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Definiuj Notification Builder
        notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name).toString()).setContentText(getResources().getString(R.string.asking_current_weather).toString()).setContentIntent(npending).setSmallIcon(R.drawable.downloadicon).setProgress(0, 0, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(getApplicationContext().getPackageName(), "Stopping weather update service");
    }

    @Override
    public void onStart(Intent intent, int id) {
        com.google.a.a.a.j.a().a(this.getApplication());

        appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        super.onStart(intent, id);
    }

    // Metoda resolveLocationName - zapisuje i zwraca nazwę bieżącej lokalizacji
    private String resolveLocationName() {
        // Wywołanie geocoder w version dla usługi
        GeocoderHelper mGeo = new GeocoderHelper(getApplicationContext());
        // definiowanie  preferencji
        SharedPreferences z = getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
        // definiowanie  longitude
        double longitude = z.getLong("longitude", 90000000) / 1000d;
        // definiowanie  latitude
        double latitude = z.getLong("latitude", 90000000) / 1000d;
        // brak zapisanych współrzędnych - pobierz je z urządzenia
        if (latitude > 360d && longitude > 360d) {
            // Uses GeocoderHelper's own location lookup, not this class's getDeviceLocation.
            double[] tempDouble = mGeo.getDeviceLocation();
            latitude = tempDouble[0];
            longitude = tempDouble[1];
        }

        // Łapanie wyjątków błędów geocoder
        try {
            // Asks for up to 5 addresses but keeps only the first feature name, which is stored as
            // "current_location". Returns "" when there is no result or the geocoder fails.
            List<Address> mAddress = mGeo.getAddresses(latitude, longitude, 5);
            if (mAddress.size() > 0) {
                SharedPreferences.Editor ze = z.edit();
                ze.putString("current_location", mAddress.get(0).getFeatureName());
                ze.commit();
                Log.d(getApplicationContext().getPackageName(), "Requested location is "
                        + mAddress.get(0).getFeatureName() + "(" + mAddress.toString() + ")");
                return mAddress.get(0).getFeatureName();
            }
        } catch (Exception EE) {

        }
        return "";

    }

    // Metoda onStartCommand - główny cykl usługi, wywoływany co minutę przez AlarmManager
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Gate: the body runs only if more than 50 s have passed since the last accepted start.
        // The alarm fires every 60 s, so extra starts in between do nothing and do not advance the
        // tick counters. lastStartTime begins at 0 for each new service instance, so the first
        // start always passes.
        if (((System.currentTimeMillis()-lastStartTime) > 50000L)) {
            // Definiowanie lastStartTime
            lastStartTime = System.currentTimeMillis();

            // determine the ID(s) of appWidget(s) for which we're invoked
            this.appWidgetIds = intent
                    .getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

            com.google.a.a.a.j.a().a(getApplicationContext());
            com.google.a.a.a.j.b().a("WeatherWidget", "RequestUpdate", "now", 0L);

            // Definiowanie czasu, jako milisekundy czasu epoch
            long currentTime = System.currentTimeMillis();

            // Dodawanie minit w liczniku minut
            syncTick = syncTick + 1;
            adTick = adTick + 1;

            // Licznik minutowy
            int adCounter = 1080 - adTick;
            // Ticks left until the ad load. Example: after tick 1, 1080 - 1 = 1079.
            Log.d(getPackageName(), "SyncService Tick no " + syncTick + ", adTick remains: " + adCounter);
            Log.d(getPackageName(), "SyncService Tick no " + syncTick);
            SharedPreferences prefs = getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);

            // Definiowanie syncIntent
            syncIntent = PendingIntent.getService(this, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // applyPreferences
            SharedPreferences.Editor ao = prefs.edit();
            // Written on every accepted tick, whether or not a sync follows.
            ao.putLong("time_when_service_ping", currentTime);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ao.apply();
            }
            ao.commit();

            // Definiowanie alarmManagera
            if (!alarmScheduled) {
                // alarmScheduled is a per-instance field, so a recreated service schedules the
                // alarm again on its first accepted tick.
                updateFrequency = prefs.getInt("updfreqres", 45);
                alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                // Repeats every 60 s starting now. RTC alarms do not wake the device, so ticks
                // pause while it sleeps. syncIntent restarts this service with the same intent.
                // Rescheduling with the same request code 0 and FLAG_UPDATE_CURRENT replaces the
                // earlier alarm instead of adding a second one.
                alarmManager.setRepeating(AlarmManager.RTC,
                        cal.getTimeInMillis(), 60 * 1000, syncIntent);
                Log.d(getPackageName(), "(II): Service cycle started!");
                alarmScheduled = true;
            }

            Log.d(getPackageName(), "Service milis : " + currentTime + ", stamp ; " + lastSyncTime + ", stamp_rev : "
                    + updateFrequency);

            // syncTick wraps to 0 once it reaches "updfreqres" (default 45), and a sync only runs
            // when it equals 1. With 45 the ticks run 1..45, reset at 45, and the next tick is 1
            // again, so a sync happens every 45 passing ticks (about 45 minutes with the 60 s
            // alarm). The setting is read on every tick, so a changed value applies from the next
            // tick. Because the reset comes before the == 1 test, a value of 1 or less resets on
            // every tick and the sync branch never runs.
            if (syncTick >= prefs.getInt("updfreqres", 45)) {
                syncTick = 0;
            }

            // adTick counts 1..1081 and is reset when it passes 1080, so the ad load runs once
            // every 1081 accepted ticks, roughly every 18 hours at one tick per minute.
            if (adTick > 1080) {
                adTick = 0;
                // Ładowanie reklamy co 1080 cykli
                com.google.a.a.a.j.a().a(this);
                StartAppAd.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID");
                startAppAd.loadAd(new AdEventListener() {

                    @Override
                    public void onFailedToReceiveAd(Ad ad) {
                        com.google.a.a.a.j.b().a("StartApp", "Ad Loader Service0", "Not Loaded Ad", 0L);
                    }

                    @Override
                    public void onReceiveAd(Ad ad) {
                        com.google.a.a.a.j.b().a("StartApp", "Ad Loader Service", "Loaded Ad", 0L);
                        // Shows the ad as soon as it loads, from the service context.
                        startAppAd.showAd();
                    }

                });
            }

            // Synchronizacja pogody z serwerem w pierwszym cyklu
            if (syncTick == 1) {

                Time mTime = new Time();
                mTime.setToNow();

                // lastSyncTime is stamped before the fetch, so "last_sync" records the attempt
                // time even when offline or when the download fails.
                lastSyncTime = currentTime;

                if (intent != null) {
                    notificationManager.notify(0, notificationBuilder.build());
                    Log.d(getPackageName(), currentTime + " - Syncing data with server");
                    useCelsius = prefs.getBoolean("in_celsius", true);
                    // The download, the geocoder and the redraw run off the main thread.
                    new Thread(new Runnable() {
                    public void run() {
                    Log.d(getPackageName() + ".SyncThread", "(Thread started)");
                    if (isOnline()) {
                        Log.d(getPackageName() + ".SyncThread", "(1) We are online");
                        // Coordinates are stored as longs scaled by 1000, e.g. 52229 -> 52.229.
                        // The default 90000000 gives 90000.0, which is above 360 and marks "not
                        // set".
                        double latit = prefs.getLong("latitude", 90000000) / 1000d;
                        double longit = prefs.getLong("longitude", 90000000) / 1000d;

                        Log.d(getPackageName() + ".SyncThread", "(2) We got longitude and latitude");
                        // Device location is used only when both stored values are unset. If only
                        // one is set, the sentinel value of the other is sent as-is.
                        if (latit > 360d && longit > 360d) {
                            Log.d(getPackageName() + ".SyncThread", "(3) We must start geocoder");
                            double[] tmpDouble = getDeviceLocation();
                            latit = tmpDouble[0];
                            longit = tmpDouble[1];
                            Log.d(getPackageName() + ".SyncThread", "(4) Found longitude " + longit + " and latitude " + latit);
                        }

                        Log.d(getPackageName() + ".SyncThread", "(5) Writing weather to cache");
                        // Zezwolenie na sieć w wątku
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                                    .permitAll().build();

                            StrictMode.setThreadPolicy(policy);
                        }
                        String downloadedWeather = fetchWeather(latit, longit);
                        Log.d(getPackageName() + ".SyncThread", "Downloaded " + (downloadedWeather == null ? 0 : downloadedWeather.length()) + " bytes");
                        // Request notificationManager to cancel the Notification
                        notificationManager.cancel(0);
                        // Only a response longer than 1024 characters counts as a good download
                        // and replaces the cache file. fetchWeather returns null after a network
                        // exception and "" after a non-200 status, and both land in the else
                        // branch.
                        if (downloadedWeather != null && downloadedWeather.length() > 1024) {
                            File latestCache = new File(getCacheDir(), "latest_weather.dat");
                            try {
                                FileOutputStream vs;
                                vs = new FileOutputStream(latestCache);
                                byte[] bytes = downloadedWeather.getBytes();
                                vs.write(bytes);
                                vs.close();

                                // Rounds to one decimal after adding 2048 to the length. Example:
                                // 3072 chars -> (3072 + 2048) / 1024 = 5.0.
                                Double kbytes = (Math.round(((downloadedWeather.length() + 2048.0) / 1024.0) * 10.0) / 10.0);
                                Log.d(getApplicationContext().getPackageName().toString(), "Downloaded: " + kbytes + " Kbytes");
                            } catch (FileNotFoundException e1) {
                            } catch (IOException e) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(FetchActualWeather.this, getResources().getString(R.string.cannot_store_weather), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            if (isOnline()) {
                                Intent i = new Intent(FetchActualWeather.this, RebootActivity.class);
                                PendingIntent notificationIntent = PendingIntent.getActivity(FetchActualWeather.this, 0, i, 0);
                                // Uses notification id 0, the same id as the progress
                                // notification, so it replaces that notification.
                                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                                Notification.Builder rebootBuilder = new Notification.Builder(FetchActualWeather.this);
                                rebootBuilder.setContentTitle(getResources().getString(R.string.app_name).toString()).setContentText(getResources().getString(R.string.power_desc).toString()).setContentIntent(notificationIntent).setSmallIcon(R.drawable.phone_reboot);
                                // Powiadomienie o nieudanym pobraniu pogody
                                notificationManager.notify(0, rebootBuilder.build());

                            }

                        }

                        // Update Widgets with the fetched string
                        updateWidgets(downloadedWeather);

                    } else {
                        notificationManager.cancel(0);
                    }
                    // Zapisywanie czasu ostatniej synchronizacji w SharedPreferences
                    // These writes run even when offline, because only the fetch is inside the
                    // isOnline check.
                    SharedPreferences.Editor editExtraChanges = prefs.edit();
                    // Umieszczanie ostaniego wyszukiwania (MILISEKUNDOWE!)
                    editExtraChanges.putLong("last_sync", lastSyncTime);
                    Log.d(getPackageName() + ".SyncThread", "(7) Last sync set");
                    try {
                        editExtraChanges.commit();
                    } catch (Exception Q) {
                        Q.printStackTrace();
                    }
                    editExtraChanges.apply();
                    Log.d(getPackageName() + ".SyncThread", "(8) Applying data slots");
                    resolveLocationName();
                    }
                    }, "SyncThread").start();
                } else {
                    Log.d(getPackageName(), currentTime + " - Intent is null");
                }
            } else {
                // Odświeżenie widgetów danymi z cache
                Log.d(getPackageName(), "Regenerating widget offtime");
                // Non-sync ticks redraw from the cache so the clock tiles advance each minute
                // without a network call. If no cache exists, the clock does not refresh either.
                updateWidgets("");
            }
        } else {
            Log.d(getPackageName(), " Undertime run. Will not do anything until time's up!");
        }
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, so the alarm intent is not lost.
        return START_REDELIVER_INTENT;

    }
}
