/*
 * Builds a settings screen inside a caller-supplied LinearLayout, with one vertical panel each for
 * temperature scale, weather update frequency, location source and speech, in that order. Every
 * choice is stored in the private "prefs.xml" SharedPreferences file. The constructor stores the
 * context, container, colours and typeface and empties the container. buildLayout then appends the
 * panels, so it must run after construction and only once per instance. Each panel reads its
 * stored preference to decide whether to preselect the right side of a SegmentedToggle, and the
 * toggle's left and right listeners write the new value back when tapped. Switching the location
 * source to GPS also clears the stored coordinates and last sync time, restarts the
 * FetchActualWeather service and relaunches MainActivity.
 */
package org.evrero;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Keeps the view-building inputs as fields so the listeners created inside buildLayout can still
 * read them after buildLayout has returned.
 */
public final class ConfigPanel {

    /**
     * Used for view creation, resources, SharedPreferences and service control; the GPS listener
     * casts it to Activity, so it must be an Activity for that path to work.
     */
    public Context context;
    /**
     * Every panel is appended here, and its width at the moment buildLayout runs sizes all four
     * toggles.
     */
    public LinearLayout container;
    public Typeface typeface;
    /**
     * colors[0] is used as the dark toggle colour and the button colour, and colors[1] as text,
     * light and title colour. The array needs at least two entries, or view setup throws
     * ArrayIndexOutOfBoundsException.
     */
    int[] colors;


    /**
     * Not read by this class except to be passed on to ManualLocationView.
     */
    public JSONObject config;


    /**
     * Only prepares state and clears the container; nothing is shown until buildLayout runs.
     */
    ConfigPanel(Context context,
                LinearLayout container,
                JSONObject config,
                int[] colors, Typeface typeface) {

        this.container = container;
        this.context = context;
        this.config = config;
        this.colors = colors;
        this.typeface = typeface;

        //Remove all child views
        this.container.removeAllViews();

        //Refresh drawable state
        this.container.refreshDrawableState();

    }


    //Helper for converting between dp and px
    private int dpToPx(int dp) {
        // densityDpi divided by DENSITY_DEFAULT (160) gives the scale factor, and density is a
        // float so the division keeps fractions. At 480 dpi, dpToPx(10) is 10 * 3.0 = 30 px and
        // dpToPx(17) is 51 px.
        float density = context.getResources().getDisplayMetrics().densityDpi;
        float px = dp * (density / DisplayMetrics.DENSITY_DEFAULT);
        // Rounds to the nearest pixel: at 240 dpi, dpToPx(11) is 11 * 1.5 = 16.5, which rounds to
        // 17.
        return Math.round(px);
    }

    /**
     * Appends four panels to the container in fixed order without clearing it first, so a second
     * call on the same instance adds a duplicate set of panels.
     */
    public final void buildLayout() {

        // Same four-argument call shape as the one at the end of buildLayout, with "Created" here
        // and "Displayed" there, so the two bracket the panel construction.
        com.google.a.a.a.j.b().a("InnerActivity","Created","Config",0L);

        {
            // ** Panel: Temperature Scale **

            LinearLayout panel = new LinearLayout(context);
            // Every panel uses the same skeleton: a vertical LinearLayout with 10dp padding, a
            // 17dp title, an 11dp description, and then a control wrapped in its own padded
            // container.
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            panel.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));

            TextView panel_title = new TextView(context);
            panel_title.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            panel_title.setTextColor(colors[1]);
            // The size is given in COMPLEX_UNIT_PX with a value already converted from dp, so the
            // title measures 17dp on any density and is not scaled again by the user's font-size
            // setting.
            panel_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(17));
            panel_title.setGravity(Gravity.LEFT);
            panel_title.setTypeface(typeface);
            panel_title.setPadding(0, dpToPx(15), 0, 0);
            panel_title.setText(context.getResources().getString(R.string.config_title_temperature_scale));
            panel.addView(panel_title);

            TextView panel_desc = new TextView(context);
            panel_desc.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            panel_desc.setTextColor(colors[1]);
            panel_desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(11));
            panel_desc.setGravity(Gravity.LEFT);
            panel_desc.setTypeface(typeface);
            panel_desc.setPadding(0, dpToPx(15), 0, 0);
            panel_desc.setText(context.getResources().getString(R.string.config_desc_temperature_scale));
            panel.addView(panel_desc);

            // Width is the container's current width minus 40dp. For example, 1080 px at 480 dpi
            // gives 1080 - 120 = 960 px, so the container's size when buildLayout runs decides the
            // toggle size.
            SegmentedToggle panel_toggle = new SegmentedToggle(context, this.container.getWidth() - dpToPx(40));
            panel_toggle.setDarkColor(colors[0]);
            panel_toggle.setLightColor(colors[1]);
            panel_toggle.setTypeface(typeface);
            panel_toggle.setLeftText(context.getResources().getString(R.string.config_opt_temperature_celsius));
            panel_toggle.setRightText(context.getResources().getString(R.string.config_opt_temperature_fahrenheit));

            // Read each time the panel is built, so the preselection reflects the last value saved
            // by these listeners, including in an earlier session.
            SharedPreferences prefs = this.context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
            // A missing key defaults to true, so a fresh install shows Celsius selected on the
            // left; only an explicitly stored false selects Fahrenheit.
            if (!prefs.getBoolean("in_celsius", true)) {
                panel_toggle.selectRight();
            }
            // The listeners are assigned after selectRight, so the preselection cannot trigger
            // them even if the toggle invokes its listeners when a side is selected.
            panel_toggle.leftClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {

                    // A Speaker is created with the status sentence and not kept; the reference is
                    // dropped at once.
                    new Speaker(context, "Switching my configuration to Celsius degrees.");
                    SharedPreferences prefs = context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("in_celsius", true);
                    // apply is tried first, and any exception it throws is dropped by the empty
                    // catch. commit then runs regardless, writing the same edit synchronously on
                    // the UI thread before the log line.
                    try {
                        edit.apply();
                    } catch (Exception e) {
                    }
                    edit.commit();
                    Log.d(context.getApplicationContext().getPackageName(), "Switched to celsius!");
                    com.google.a.a.a.j.b().a("InnerActivity", "Config Switch", "Celsius", 0L);
                }
            };
            // Mirror of the left listener: it writes false, so the next build preselects
            // Fahrenheit.
            panel_toggle.rightClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {

                    new Speaker(context, "Switching my configuration to Fahrenheit degrees.");
                    SharedPreferences prefs = context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("in_celsius", false);
                    try {
                        edit.apply();
                    } catch (Exception e) {
                    }
                    edit.commit();
                    Log.d(context.getApplicationContext().getPackageName(), "Switched to fahrenheit!");
                    com.google.a.a.a.j.b().a("InnerActivity", "Config Switch", "Fahrenheit", 0L);
                }
            };

            // Wrapping the toggle adds 10dp of padding inside the panel's own 10dp. The 40dp
            // subtracted from the toggle width equals these two paddings on both sides (10 + 10 +
            // 10 + 10).
            LinearLayout panel_toggle_container = new LinearLayout(context);
            panel_toggle_container.setOrientation(LinearLayout.VERTICAL);
            panel_toggle_container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            panel_toggle_container.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            panel_toggle_container.addView(panel_toggle);
            panel.addView(panel_toggle_container);

            // Panels are added in source order, so this one sits at the top of the container.
            container.addView(panel);

        }

        {
            // ** Panel: Weather Update Frequency **

            LinearLayout panel = new LinearLayout(context);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            panel.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));

            TextView panel_title = new TextView(context);
            panel_title.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            panel_title.setTextColor(colors[1]);
            panel_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(17));
            panel_title.setGravity(Gravity.LEFT);
            panel_title.setTypeface(typeface);
            panel_title.setPadding(0, dpToPx(15), 0, 0);
            panel_title.setText(context.getResources().getString(R.string.config_title_weather_update_freq));
            panel.addView(panel_title);

            TextView panel_desc = new TextView(context);
            panel_desc.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            panel_desc.setTextColor(colors[1]);
            panel_desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(11));
            panel_desc.setGravity(Gravity.LEFT);
            panel_desc.setTypeface(typeface);
            panel_desc.setPadding(0, dpToPx(15), 0, 0);
            panel_desc.setText(context.getResources().getString(R.string.config_desc_weather_update_freq));
            panel.addView(panel_desc);

            // Same width rule as the first toggle, read again from the container's current width.
            SegmentedToggle panel_toggle = new SegmentedToggle(context, this.container.getWidth() - dpToPx(40));
            panel_toggle.setDarkColor(colors[0]);
            panel_toggle.setLightColor(colors[1]);
            panel_toggle.setTypeface(typeface);
            panel_toggle.setLeftText(context.getResources().getString(R.string.config_opt_weather_update_freq_a));
            panel_toggle.setRightText(context.getResources().getString(R.string.config_opt_weather_update_freq_b));

            SharedPreferences prefs = this.context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
            // Only an exact 90 selects the right option; the default 45, or any other stored
            // number, leaves the 45-minute option selected on the left.
            if (prefs.getInt("updfreqres", 45) == 90) {
                panel_toggle.selectRight();
            }
            // Stores the interval as the int 45 under updfreqres; the two listeners only ever
            // write 45 or 90.
            panel_toggle.leftClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {

                    new Speaker(context, "Switching weather sync to interval of 45 minutes.");
                    SharedPreferences prefs = context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("updfreqres", 45);
                    try {
                        edit.apply();
                    } catch (Exception e) {
                    }
                    edit.commit();
                    Log.d(context.getApplicationContext().getPackageName(), "Switched to 45 minutes update frequency!");
                    com.google.a.a.a.j.b().a("InnerActivity", "Config Switch", "Update Frequency 45", 0L);
                }
            };
            // Writes 90, the one value the check above maps to the right segment.
            panel_toggle.rightClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {

                    new Speaker(context, "Switching weather sync to interval of 90 minutes.");
                    SharedPreferences prefs = context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putInt("updfreqres", 90);
                    try {
                        edit.apply();
                    } catch (Exception e) {
                    }
                    edit.commit();
                    Log.d(context.getApplicationContext().getPackageName(), "Switched to 90 minutes update frequency");
                    com.google.a.a.a.j.b().a("InnerActivity", "Config Switch", "Update Frequency 90", 0L);
                }
            };

            LinearLayout panel_toggle_container = new LinearLayout(context);
            panel_toggle_container.setOrientation(LinearLayout.VERTICAL);
            panel_toggle_container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            panel_toggle_container.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            panel_toggle_container.addView(panel_toggle);
            panel.addView(panel_toggle_container);

            container.addView(panel);

        }

        {
            // Panel: Location Service

            LinearLayout panel = new LinearLayout(context);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            panel.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));

            TextView panel_title = new TextView(context);
            panel_title.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            panel_title.setTextColor(colors[1]);
            panel_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(17));
            panel_title.setGravity(Gravity.LEFT);
            panel_title.setTypeface(typeface);
            panel_title.setPadding(0, dpToPx(15), 0, 0);
            panel_title.setText(context.getResources().getString(R.string.config_title_location_service));
            panel.addView(panel_title);

            TextView panel_desc = new TextView(context);
            panel_desc.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            panel_desc.setTextColor(colors[1]);
            panel_desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(11));
            panel_desc.setGravity(Gravity.LEFT);
            panel_desc.setTypeface(typeface);
            panel_desc.setPadding(0, dpToPx(15), 0, 0);
            panel_desc.setText(context.getResources().getString(R.string.config_desc_location_service));
            panel.addView(panel_desc);

            // Declared final because the toggle listeners below change its visibility long after
            // buildLayout has returned.
            final FlatButton set_manual_gps_button = new FlatButton(context);
            set_manual_gps_button.setButtonColor(colors[0]);
            set_manual_gps_button.setTitleColor(colors[1]);
            set_manual_gps_button.setTitle(context.getResources().getString(R.string.config_set_manual_gps));
            set_manual_gps_button.setIconResource(R.drawable.button_next);
            // Any exception from creating or showing the ManualLocationView is dropped inside this
            // onClick, so the tap then has no further visible effect.
            set_manual_gps_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {

                    try {
                        new Speaker(context, "I'm starting manual location override.");
                        com.google.a.a.a.j.b().a("InnerActivity", "Config Switch", "Location provide", 0L);
                        // Receives the same container, config, colors and typeface this panel was
                        // built with, so it works on the very LinearLayout the panels live in.
                        ManualLocationView mlv = new ManualLocationView(context, container, config, colors, typeface);
                        mlv.showManualGpsPanel();
                    } catch (Exception ex) {
                    }

                }
            });
            // Added between the description and the toggle, so it sits above the source switch.
            panel.addView(set_manual_gps_button);

            SegmentedToggle panel_toggle = new SegmentedToggle(context, this.container.getWidth() - dpToPx(40));
            panel_toggle.setDarkColor(colors[0]);
            panel_toggle.setLightColor(colors[1]);
            panel_toggle.setTypeface(typeface);
            panel_toggle.setLeftText(context.getResources().getString(R.string.config_opt_location_service_gps));
            panel_toggle.setRightText(context.getResources().getString(R.string.config_opt_location_service_manual));

            //Determine whether manual or automatic mode should be selected right now
            SharedPreferences prefs = this.context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
            // Long integer division: the default 90000000 / 1000 = 90000, which is not below 360,
            // so GPS stays selected. Manual mode is chosen only when both stored values are below
            // 360000; for example, 52000 / 1000 = 52. Negative values also pass, since -5000 /
            // 1000 = -5.
            if (prefs.getLong("latitude", 90000000L) / 1000 < 360 && prefs.getLong("longitude", 90000000L) / 1000 < 360) {
                panel_toggle.selectRight();
                // In manual mode the override button stays visible, so coordinates can be entered
                // again.
                set_manual_gps_button.setVisibility(View.VISIBLE);
            } else {
                // GONE removes the button from the layout entirely, so it takes no space in GPS
                // mode.
                set_manual_gps_button.setVisibility(View.GONE);
            }

            //Prepare reference to weather fetching service and current (weather) activity
            final Intent fetchActualWeatherIntent = new Intent(context.getApplicationContext(), FetchActualWeather.class);
            // Targets MainActivity and is started right after the current activity finishes, which
            // relaunches the screen.
            final Intent currentActivityIntent = new Intent(context, MainActivity.class);

            // The sentinel coordinates are saved before the thread starts, so when the panel is
            // built again, the check above finds 90000000 / 1000 = 90000 and selects GPS.
            panel_toggle.leftClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {

                    //Say status
                    new Speaker(context, "Switching location source to GPS device included in Your phone.");

                    //Register analytics event
                    com.google.a.a.a.j.b().a("InnerActivity", "Config Switch", "GPS_SOURCE", 0L);

                    //Switch mode to GPS
                    SharedPreferences prefs = context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    // 90000000 is the same default the check above uses, so writing it has the
                    // same effect on that check as removing the key would.
                    edit.putLong("latitude", 90000000L);
                    edit.putLong("longitude", 90000000L);
                    try {
                        edit.apply();
                    } catch (Exception e) {
                    }
                    edit.commit();

                    //Log details to Logcat
                    Log.d(context.getApplicationContext().getPackageName(), "Switched to GPS location service!");

                    //Hide button with manual GPS position change
                    set_manual_gps_button.setVisibility(View.INVISIBLE);

                    //Delete old data & fetch data from new location
                    new Thread(new Runnable() {
                        // Runs off the UI thread in a fixed order: stop the service, reset
                        // last_sync, start the service, then restart the activity.
                        public void run() {

                            Log.d(context.getApplicationContext().getPackageName(), "Stopping forecast update service");
                            context.stopService(fetchActualWeatherIntent);

                            Log.d(context.getApplicationContext().getPackageName(), "Removing old weather data");
                            SharedPreferences prefs = context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit = prefs.edit();
                            // last_sync is set to 0 after the service stops and before it starts,
                            // so the stored sync time is already 0 when the service starts again.
                            edit.putLong("last_sync", 0L);
                            try {
                                edit.apply();
                            } catch (Exception e) {
                            }
                            edit.commit();

                            Log.d(context.getApplicationContext().getPackageName(), "Starting forecast update service");
                            context.startService(fetchActualWeatherIntent);

                            Log.d(context.getApplicationContext().getPackageName(), "Re-starting weather activity");
                            // The cast requires context to be an Activity; any other Context
                            // throws ClassCastException here, after the service has already been
                            // restarted.
                            Activity activity = (Activity) context;
                            activity.finish();
                            activity.startActivity(currentActivityIntent);
                            // Passing 0 for both animations turns off the transition, so the
                            // relaunch appears as an in-place refresh.
                            activity.overridePendingTransition(0, 0);

                        }
                    }).start();

                }
            };
            // Unlike the GPS listener, this writes no preference. If the stored coordinates are
            // still the GPS sentinel, a rebuilt panel selects GPS again.
            panel_toggle.rightClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {

                    //Say status
                    new Speaker(context, "Displaying manual location override button. Press it to override current location with new one.");

                    //Log details to analytics
                    com.google.a.a.a.j.b().a("InnerActivity", "Config Switch", "Manual", 0L);

                    //Log details to Logcat
                    Log.d(context.getApplicationContext().getPackageName(), "Running manual location provider");

                    //Display set manual GPS position button
                    set_manual_gps_button.setVisibility(View.VISIBLE);

                }
            };

            // Same 10dp wrapper as the other panels, matching the 40dp subtracted from this
            // toggle's width.
            LinearLayout panel_toggle_container = new LinearLayout(context);
            panel_toggle_container.setOrientation(LinearLayout.VERTICAL);
            panel_toggle_container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            panel_toggle_container.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            panel_toggle_container.addView(panel_toggle);
            panel.addView(panel_toggle_container);

            // Third panel, placed below the update-frequency panel.
            container.addView(panel);

        }

        {

            /**  Panel: Text to speech settings  */

            LinearLayout panel = new LinearLayout(context);
            panel.setOrientation(LinearLayout.VERTICAL);
            panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            panel.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));

            TextView panel_title = new TextView(context);
            panel_title.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            panel_title.setTextColor(colors[1]);
            panel_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(17));
            panel_title.setGravity(Gravity.LEFT);
            panel_title.setTypeface(typeface);
            panel_title.setPadding(0, dpToPx(15), 0, 0);
            panel_title.setText(context.getResources().getString(R.string.config_title_speak_enabler));
            panel.addView(panel_title);

            TextView panel_desc = new TextView(context);
            panel_desc.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            panel_desc.setTextColor(colors[1]);
            panel_desc.setTextSize(TypedValue.COMPLEX_UNIT_PX, dpToPx(11));
            panel_desc.setGravity(Gravity.LEFT);
            panel_desc.setTypeface(typeface);
            panel_desc.setPadding(0, dpToPx(15), 0, 0);
            panel_desc.setText(context.getResources().getString(R.string.config_desc_speak_enabler));
            panel.addView(panel_desc);

            SegmentedToggle panel_toggle = new SegmentedToggle(context, this.container.getWidth() - dpToPx(40));
            panel_toggle.setDarkColor(colors[0]);
            panel_toggle.setLightColor(colors[1]);
            panel_toggle.setTypeface(typeface);
            panel_toggle.setLeftText(context.getResources().getString(R.string.config_opt_speak_enabler_speak));
            panel_toggle.setRightText(context.getResources().getString(R.string.config_opt_speak_enabler_silence));

            SharedPreferences prefs = this.context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
            // speech_enabled defaults to false, so on a fresh install the right (silence) option
            // is preselected until the left option is tapped.
            if (!prefs.getBoolean("speech_enabled", false)) {
                panel_toggle.selectRight();
            }

            // Writes true to speech_enabled, which the check above reads the next time the panel
            // is built.
            panel_toggle.leftClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {

                    new Speaker(context, "Hi again. I will speak to You from now on.");
                    SharedPreferences prefs = context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("speech_enabled", true);
                    try {
                        edit.apply();
                    } catch (Exception e) {
                    }
                    edit.commit();
                    com.google.a.a.a.j.b().a("InnerActivity", "Config Switch", "Speech enabled", 0L);

                }
            };
            // Writes false, the same value as the missing-key default, so silence stays selected
            // on the next build.
            panel_toggle.rightClickListener = new View.OnClickListener() {
                @Override
                public final void onClick(View v) {

                    new Speaker(context, "I will keep silence from now on.");
                    SharedPreferences prefs = context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    edit.putBoolean("speech_enabled", false);
                    try {
                        edit.apply();
                    } catch (Exception e) {
                    }
                    edit.commit();
                    com.google.a.a.a.j.b().a("InnerActivity", "Config Switch", "Speech disabled", 0L);

                }
            };

            LinearLayout panel_toggle_container = new LinearLayout(context);
            panel_toggle_container.setOrientation(LinearLayout.VERTICAL);
            panel_toggle_container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            panel_toggle_container.setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10));
            panel_toggle_container.addView(panel_toggle);
            panel.addView(panel_toggle_container);

            // Last panel appended; the call after this block runs only once all four panels are in
            // the container.
            container.addView(panel);

        }

        //Analytics: track view
        com.google.a.a.a.j.b().a("InnerActivity", "Displayed", "Config", 0L);

    }
}
