/*
 * Builds a theme settings panel inside a supplied LinearLayout and pushes the current weather icon
 * and clock time into the three classic home-screen widget layouts. The constructor stores its
 * inputs and clears the container. showSetupDialog shows a non-cancelable spinner; its show
 * listener adds three sections (backgrounds, flip tiles, weather icons) through the shared themes
 * loader and then calls dismissAndRefresh. Each section's selection listener writes the choice
 * into "prefs.xml", and updateWidgets reads global_weathericons, global_tiles and
 * global_widgetcolor back from that same file when refreshWidgets runs it once per layout.
 * showSetupDialog needs the context to be an Activity, because it casts it.
 */
package org.evrero;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import org.json.JSONObject;

/**
 * Manages the dynamic panel's functions
 */
public final class ClassicWidgetSetup {
    /**
     * Panel that the setup sections are appended to; the constructor empties it first.
     */
    public LinearLayout container;
    public Context context;
    /**
     * Weather JSON that updateWidgets reads at weather.now.icon to pick the widget icon.
     */
    public JSONObject weather;
    /**
     * Only index 1 is read, as the text color of every section label, so the array must hold at
     * least two entries.
     */
    int[] colors;
    public Typeface typeface;
    /**
     * Loader shared by the setup panel and its three selection listeners, which read its
     * resourceData; updateWidgets creates a separate loader of its own instead.
     */
    final WeatherResourceLoader themes;
    // ProgressDialog box
    ProgressDialog progressDialog;

    // Pixel offset method
    public int toPixels(int p) {
        // Converts a density-independent size to pixels by scaling with densityDpi /
        // DENSITY_DEFAULT (160). At 240 dpi the factor is 1.5, so 10 becomes 15 and 17 becomes
        // 25.5, which rounds to 26.
        DisplayMetrics metrics =
                context.getResources().getDisplayMetrics();
        return Math.round(
                p * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Package-private constructor. It keeps references to the arguments, not copies, so later
     * changes to the colors array or the JSON object are seen by this instance.
     */
    ClassicWidgetSetup (Context context, LinearLayout pv, JSONObject weather, int[] colors, Typeface tf) {
        this.container = pv;
        this.context = context;
        this.weather = weather;
        this.colors = colors;
        this.typeface = tf;

        // No previous data
        this.container.removeAllViews();
        // Clearing the container first means that building the panel again does not stack a second
        // set of sections under the old ones.
        this.container.refreshDrawableState();
        // Only a request to the runtime; the collection is not guaranteed to run.
        System.gc();
        // Instantiate themes
        this.themes = new WeatherResourceLoader();
    }

    /**
     * Refreshes every placed widget of one family, selected by the layout id passed as widget. It
     * turns the stored icon code into a number, makes sure a default icon set exists on disk,
     * reads the tile set and text color preferences, and then builds and pushes RemoteViews for
     * each widget id.
     */
    private void updateWidgets(SharedPreferences prefs, int widget) {
        Log.d(this.context.getPackageName(), "Classic Widget Update starts now!");
        WeatherResourceLoader loader;
        Bitmap icon;
        String iconSet = prefs.getString("global_weathericons", "cool");
        int weather;
        loader = new WeatherResourceLoader();
        try {
            JSONObject jsonObj = this.weather.getJSONObject("weather");
            jsonObj = jsonObj.getJSONObject("now");
            // Throws if weather, now or icon is missing, and the catch below then falls back to
            // icon 1.
            String icon_key = jsonObj.getString("icon");

            // The day and night suffixes map to the same number, so "10d" and "10n" both give 10.
            // Any code not listed, such as "07d", falls through to 1.
            if(icon_key.equals("01d")) weather = 1;
            else if(icon_key.equals("01n")) weather = 1;
            else if(icon_key.equals("02d")) weather = 2;
            else if(icon_key.equals("02n")) weather = 2;
            else if(icon_key.equals("03d")) weather = 3;
            else if(icon_key.equals("03n")) weather = 3;
            else if(icon_key.equals("04d")) weather = 4;
            else if(icon_key.equals("04n")) weather = 4;
            else if(icon_key.equals("09d")) weather = 9;
            else if(icon_key.equals("09n")) weather = 9;
            else if(icon_key.equals("10d")) weather = 10;
            else if(icon_key.equals("10n")) weather = 10;
            else if(icon_key.equals("11d")) weather = 11;
            else if(icon_key.equals("11n")) weather = 11;
            else if(icon_key.equals("13d")) weather = 13;
            else if(icon_key.equals("13n")) weather = 13;
            else if(icon_key.equals("50d")) weather = 50;
            else if(icon_key.equals("50n")) weather = 50;
            else weather = 1;
        } catch (Exception ex) {
            // Any failure while reading the JSON, including a null weather object, also selects
            // icon 1, so the loops below always have a valid index.
            weather = 1;
        }
        // Tapping any bound view on any widget opens the StatusCheck activity. A single
        // PendingIntent with request code 0 is shared across all of these views.
        Intent openWeatherStatusCheck = new Intent(context, StatusCheck.class);
        PendingIntent statusCheckEvent = PendingIntent.getActivity(context, 0, openWeatherStatusCheck, 0);
        int textColor;
        // The time is read once, so every widget updated in this call shows the same hour and
        // minute.
        Time now = new Time();
        now.setToNow();
        // Default icons check
        File defaultIcons = new File(context.getFilesDir() + "/" + "weathericons" + "/" + "cool" + "/");
        // The check looks only for the "cool" weather icon folder under the app files directory,
        // which is also the default for global_weathericons. When that folder is absent, the
        // resource list is loaded first and then item 0 of the backgrounds, flipclock and
        // weathericons categories is prepared.
        if(!defaultIcons.exists()) {
            // Load the default resource sets
            loader.loadResourceList(context);
            loader.loadBackground(context, 0, "backgrounds");
            loader.prepareFlipClockIcons(context, 0, "flipclock");
            loader.loadWidgetIcon(context, 0, "weathericons");

        }
        // Tiles-check
        String tiles = prefs.getString("global_tiles", "blue");
        // Text color for widgets
        textColor = prefs.getInt("global_widgetcolor", Color.BLACK);

        // A layout id that matches none of the cases updates nothing.
        switch(widget) {
            case R.layout.classic_widget_layout: {
                AppWidgetManager widgetUpdater = AppWidgetManager.getInstance(context.getApplicationContext());
                // Only widgets registered to this receiver class are returned. With no widgets
                // placed the array is empty and the loop is skipped.
                int[] appWidgetIDs = widgetUpdater.getAppWidgetIds(new ComponentName(context.getApplicationContext(), ReceverClassicWidgetUpdater.class));
                // Each widget ID gets two updates. The first sets the weather icon, text colors
                // and click targets, and the second adds the flip clock images to them.
                for(int i = 0; i < appWidgetIDs.length; i++) {
                    Log.d(context.getPackageName(), "Updating classic widget #" + i);
                    // A fresh RemoteViews is built for each widget, so actions set for one widget
                    // are not carried over to the next.
                    RemoteViews remoteView = new RemoteViews(context.getPackageName(), widget);
                    // The icon is reloaded on every pass with the same arguments, so each widget
                    // receives its own bitmap object.
                    icon = loader.loadWidgetIcon(context, weather, iconSet);
                    remoteView.setImageViewBitmap(R.id.ClassicWidgetIcon, icon);
                    remoteView.setTextColor(R.id.ClassicWidgetTemperature, textColor);
                    remoteView.setTextColor(R.id.ClassicWidgetPressure, textColor);
                    remoteView.setOnClickPendingIntent(R.id.ClassicWidgetIcon, statusCheckEvent);
                    remoteView.setOnClickPendingIntent(R.id.ClassicWidgetHour, statusCheckEvent);
                    remoteView.setOnClickPendingIntent(R.id.ClassicWidgetMinute, statusCheckEvent);
                    remoteView.setOnClickPendingIntent(R.id.ClassicWidgetPad, statusCheckEvent);
                    remoteView.setOnClickPendingIntent(R.id.ClassicWidgetTemperature, statusCheckEvent);
                    remoteView.setOnClickPendingIntent(R.id.ClassicWidgetPressure, statusCheckEvent);
                    widgetUpdater.updateAppWidget(appWidgetIDs[i], remoteView);
                    // Flip frames are chosen by the raw hour (0–23) and minute (0–59). At 14:05
                    // this loads frame 14 for the hour and frame 5 for the minute from the tiles
                    // set.
                    remoteView.setImageViewBitmap(R.id.ClassicWidgetHour, loader.loadFlipFrame(context, now.hour, tiles));
                    remoteView.setImageViewBitmap(R.id.ClassicWidgetMinute, loader.loadFlipFrame(context, now.minute, tiles));
                    // The pad image exists only in this layout; the slot layouts below do not set
                    // it.
                    remoteView.setImageViewBitmap(R.id.ClassicWidgetPad, loader.loadFlipPad(context, tiles));
                    widgetUpdater.updateAppWidget(appWidgetIDs[i], remoteView);
                }
                break;
            }

            // Same two-step update as the classic layout, but no text colors are applied and no
            // pad image is set.
            case R.layout.classic_slot_widget_layout: {
                AppWidgetManager widgetUpdater = AppWidgetManager.getInstance(context.getApplicationContext());
                int[] appWidgetIDs = widgetUpdater.getAppWidgetIds(new ComponentName(context.getApplicationContext(), ReceverClassicSlotWidgetUpdater.class));
                for(int i = 0; i < appWidgetIDs.length; i++) {
                    Log.d(context.getPackageName(), "Updating classic widget #" + i);
                    RemoteViews remoteView = new RemoteViews(context.getPackageName(), widget);
                    icon = loader.loadWidgetIcon(context, weather, iconSet);
                    remoteView.setImageViewBitmap(R.id.ClassicWidgetIcon, icon);
                    remoteView.setOnClickPendingIntent(R.id.ClassicWidgetIcon, statusCheckEvent);
                    remoteView.setOnClickPendingIntent(R.id.ClassicWidgetHour, statusCheckEvent);
                    remoteView.setOnClickPendingIntent(R.id.ClassicWidgetMinute, statusCheckEvent);
                    remoteView.setOnClickPendingIntent(R.id.ClassicWidgetTemperature, statusCheckEvent);
                    remoteView.setOnClickPendingIntent(R.id.ClassicWidgetPressure, statusCheckEvent);
                    widgetUpdater.updateAppWidget(appWidgetIDs[i], remoteView);
                    remoteView.setImageViewBitmap(R.id.ClassicWidgetHour, loader.loadFlipFrame(context, now.hour, tiles));
                    remoteView.setImageViewBitmap(R.id.ClassicWidgetMinute, loader.loadFlipFrame(context, now.minute, tiles));
                    widgetUpdater.updateAppWidget(appWidgetIDs[i], remoteView);
                }
                break;
            }
            // Identical to the slot layout except that the widget ids come from the big-slot
            // receiver.
            case R.layout.classic_big_slot_widget_layout: {

                AppWidgetManager widgetUpdater = AppWidgetManager.getInstance(context.getApplicationContext());
                int[] appWidgetIDs = widgetUpdater.getAppWidgetIds(new ComponentName(context.getApplicationContext(), ReceverClassicBigSlotWidgetUpdater.class));
                for(int i = 0; i < appWidgetIDs.length; i++) {
                    Log.d(context.getPackageName(), "Updating classic widget #" + i);
                    RemoteViews remoteView = new RemoteViews(context.getPackageName(), widget);
                    icon = loader.loadWidgetIcon(context, weather, iconSet);
                    remoteView.setImageViewBitmap(R.id.ClassicWidgetIcon, icon);
                    remoteView.setOnClickPendingIntent(R.id.ClassicWidgetIcon, statusCheckEvent);
                    remoteView.setOnClickPendingIntent(R.id.ClassicWidgetHour, statusCheckEvent);
                    remoteView.setOnClickPendingIntent(R.id.ClassicWidgetMinute, statusCheckEvent);
                    remoteView.setOnClickPendingIntent(R.id.ClassicWidgetTemperature, statusCheckEvent);
                    remoteView.setOnClickPendingIntent(R.id.ClassicWidgetPressure, statusCheckEvent);
                    widgetUpdater.updateAppWidget(appWidgetIDs[i], remoteView);
                    remoteView.setImageViewBitmap(R.id.ClassicWidgetHour, loader.loadFlipFrame(context, now.hour, tiles));
                    remoteView.setImageViewBitmap(R.id.ClassicWidgetMinute, loader.loadFlipFrame(context, now.minute, tiles));
                    widgetUpdater.updateAppWidget(appWidgetIDs[i], remoteView);
                }
                break;
            }
        }

    }

    /**
     * All three widget types read the same "prefs.xml" in private mode, which the setup
     * listeners also write.
     */
    final public void refreshWidgets() {
        // Update every classic widget type
        updateWidgets(this.context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE), R.layout.classic_widget_layout);
        // Each family is updated in turn, and each one makes its own blocking pass over its widget
        // ids before the next starts.
        updateWidgets(this.context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE), R.layout.classic_slot_widget_layout);
        updateWidgets(this.context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE), R.layout.classic_big_slot_widget_layout);

        // The toast appears only after all three update passes have returned.
        Toast.makeText(this.context, this.context.getResources().getString(R.string.widget_update_starts), Toast.LENGTH_LONG).show();
        System.gc();
    }

    /**
     * Called at the end of the panel build. The null check lets it also run when no dialog was
     * ever created, in which case it only refreshes the widgets.
     */
    final public void dismissAndRefresh() {
        // Dismiss box
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
        // Restart to changes
        refreshWidgets();
    }

    /**
     * Shows and handles all procedures to complete the settings & configurations for themes
     */
    final public void showSetupDialog() {
        // A new dialog replaces any earlier one in progressDialog, so dismissAndRefresh only
        // dismisses the latest dialog.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Requesting Example Labs Resources Cloud...");
        // Not cancelable, so the user cannot close the spinner while the three sections are still
        // being built.
        progressDialog.setCancelable(false);
        // Throws ClassCastException if the context is not an Activity. The activity is also needed
        // later to find the top panel and to restart itself.
        final Activity activity = (Activity) this.context;
        // All panel building happens in the show callback, so the spinner is on screen before the
        // work starts. The work ends with dismissAndRefresh, which closes the spinner.
        progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Load resources
                        themes.loadResourceList(context);
                        // Background
                        LinearLayout basicSettingsPanel = container;
                        // Each section follows the same pattern: a vertical block with 10 dp
                        // padding, a 17 dp title, an 11 dp description, and then the loader's
                        // category view for one category.
                        LinearLayout basicBlock = new LinearLayout(context);
                        basicBlock.setOrientation(LinearLayout.VERTICAL);
                        basicBlock.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        basicBlock.setPadding(toPixels(10), toPixels(10), toPixels(10), toPixels(10));
                        // Background label
                        TextView label = new TextView(context);
                        label.setLayoutParams(new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.FILL_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT));
                        label.setTextColor(colors[1]);
                        // The size is given in raw pixels from toPixels, so it scales with screen
                        // density in the same way as the padding.
                        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(17));
                        label.setGravity(Gravity.LEFT);
                        label.setTypeface(typeface);
                        label.setPadding(0, toPixels(15), 0, 0);
                        // Display text
                        label.setText(context.getResources().getString(R.string.config_personalization_choose_background));
                        basicBlock.addView(label);
                        label = new TextView(context);
                        label.setLayoutParams(new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.FILL_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT));
                        label.setTextColor(colors[1]);
                        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(11));
                        label.setGravity(Gravity.LEFT);
                        label.setTypeface(typeface);
                        label.setPadding(0, toPixels(15), 0, toPixels(20));
                        // Display text
                        label.setText(context.getResources().getString(R.string.config_personalization_choose_background_desc));
                        basicBlock.addView(label);
                        // Background change event
                        WeatherResourceLoader.ResourceSelectionListener selectionListener = themes.new ResourceSelectionListener() {

                            @Override
                            public void onResourceSelected(String category, int selection) {
                                // Selected this!
                                Log.d("pressedAtApp", category + ": " + selection);
                                // The activity's own top panel, which receives the new background.
                                LinearLayout layout = (LinearLayout) activity.findViewById(R.id.tlopanel);
                                // Reloads the resource list if it has not been loaded, before the
                                // selection index is used.
                                if (themes.resourceData == null)
                                    themes.loadResourceList(context);
                                Bitmap fixedBackground;
                                BitmapDrawable background = null;
                                fixedBackground = themes.loadBackground(context, selection, category);
                                if (fixedBackground != null) Log.d(WeatherResourceLoader.logTag, "Background sizes are " + fixedBackground.getWidth() + "x" + fixedBackground.getHeight());
                                if (fixedBackground != null) {
                                    // Force size adaptation to device, fail safe on wallpapers
                                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                                    // Stretches the image to exactly the screen width and height
                                    // without keeping its aspect ratio; on a 1080x1920 screen, any
                                    // source size becomes 1080x1920.
                                    background = new BitmapDrawable(Bitmap.createScaledBitmap(fixedBackground, dm.widthPixels, dm.heightPixels, true));
                                }
                                // Nothing is stored or restarted when the background bitmap could
                                // not be loaded.
                                if (background != null) {
                                    // Store preference
                                    SharedPreferences settings = context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putString("global_background", themes.getIconName(selection, category));
                                    // Reload colors set
                                    int[] fixedColors = themes.getBackgroundColors(themes.getIconName(selection, category));
                                    Log.d(context.getPackageName(), "Reloading colors config (2)");
                                    // Save
                                    editor.putInt("global_color_fg", fixedColors[1]);
                                    editor.putInt("global_color_bg", fixedColors[0]);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) editor.apply();
                                    // Both calls write the same edits. apply is asynchronous,
                                    // while commit writes to disk before returning.
                                    editor.commit();
                                    // Update theme
                                    layout.setBackground(background);
                                    System.gc();
                                    // Restart panel!
                                    activity.finish();
                                    // Relaunches the activity with its own intent, so the panel is
                                    // rebuilt from scratch after the preferences change.
                                    activity.startActivity(activity.getIntent());
                                }
                            }

                        };
                        basicBlock.addView(themes.buildCategoryView(context, "backgrounds", selectionListener));
                        basicSettingsPanel.addView(basicBlock);
                        // Flip tiles
                        basicBlock = new LinearLayout(context);
                        basicBlock.setOrientation(LinearLayout.VERTICAL);
                        basicBlock.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        basicBlock.setPadding(toPixels(10), toPixels(10), toPixels(10), toPixels(10));
                        // Flip panel label
                        label = new TextView(context);
                        label.setLayoutParams(new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.FILL_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT));
                        label.setTextColor(colors[1]);
                        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(17));
                        label.setGravity(Gravity.LEFT);
                        label.setTypeface(typeface);
                        label.setPadding(0, toPixels(15), 0, 0);
                        // Display text
                        label.setText(context.getResources().getString(R.string.config_classicwidget_fliptiles));
                        basicBlock.addView(label);
                        label = new TextView(context);
                        label.setLayoutParams(new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.FILL_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT));
                        label.setTextColor(colors[1]);
                        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(11));
                        label.setGravity(Gravity.LEFT);
                        label.setTypeface(typeface);
                        label.setPadding(0, toPixels(15), 0, toPixels(20));
                        // Display text
                        label.setText(context.getResources().getString(R.string.config_classicwidget_fliptiles_desc));
                        basicBlock.addView(label);
                        // What happens when I press this thing?! --- "TILE" change event
                        selectionListener = themes.new ResourceSelectionListener() {

                            @Override
                            public void onResourceSelected(String category, int selection) {
                                // Selected this!
                                Log.d("pressedAtApp", category + ": " + selection);
                                // Returns the name of the tile set it prepared, or null, in which
                                // case no preference is changed.
                                String applied = themes.prepareFlipClockIcons(context, selection, category);
                                if (applied != null) {
                                    // Store preference
                                    SharedPreferences settings = context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putString("global_tiles", applied);
                                    // Flip Color
                                    int flipColor = themes.getFlipColor(applied);
                                    // The tile set's flip color becomes the widget text color that
                                    // the classic layout applies to temperature and pressure.
                                    editor.putInt("global_widgetcolor", flipColor);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) editor.apply();
                                    editor.commit();
                                    // Restart!
                                    refreshWidgets();
                                }
                            }

                        };
                        basicBlock.addView(themes.buildCategoryView(context, "flipclock", selectionListener));
                        basicSettingsPanel.addView(basicBlock);
                        // Weather icon (Works for all widget types! :D)
                        basicBlock = new LinearLayout(context);
                        basicBlock.setOrientation(LinearLayout.VERTICAL);
                        basicBlock.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT));
                        basicBlock.setPadding(toPixels(10), toPixels(10), toPixels(10), toPixels(10));
                        // Weather icons label
                        label = new TextView(context);
                        label.setLayoutParams(new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.FILL_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT));
                        label.setTextColor(colors[1]);
                        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(17));
                        label.setGravity(Gravity.LEFT);
                        label.setTypeface(typeface);
                        label.setPadding(0, toPixels(15), 0, 0);
                        // Display text
                        label.setText(context.getResources().getString(R.string.config_classicwidget_weathersets));
                        basicBlock.addView(label);
                        label = new TextView(context);
                        label.setLayoutParams(new RelativeLayout.LayoutParams(
                                RelativeLayout.LayoutParams.FILL_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT));
                        label.setTextColor(colors[1]);
                        label.setTextSize(TypedValue.COMPLEX_UNIT_PX, toPixels(11));
                        label.setGravity(Gravity.LEFT);
                        label.setTypeface(typeface);
                        label.setPadding(0, toPixels(15), 0, toPixels(20));
                        // Display text
                        label.setText(context.getResources().getString(R.string.config_classicwidget_weathersets_desc));
                        basicBlock.addView(label);
                        // What happens when I press this thing?! --- Weather Icon change event
                        selectionListener = themes.new ResourceSelectionListener() {

                            @Override
                            public void onResourceSelected(String category, int selection) {
                                // Selected this!
                                Log.d("pressedAtApp", category + ": " + selection);
                                if (themes.resourceData == null)
                                    themes.loadResourceList(context);
                                // Returns the name of the icon set it prepared, or null, in which
                                // case nothing is saved.
                                String applied = themes.prepareWidgetIcons(context, selection, category);
                                if (applied != null) {
                                    // Store preference
                                    SharedPreferences settings = context.getSharedPreferences("prefs.xml", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = settings.edit();
                                    editor.putString("global_weathericons", applied);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) editor.apply();
                                    // This listener does not call refreshWidgets, so the new icon
                                    // set is read on the next refresh.
                                    editor.commit();
                                }
                            }

                        };
                        basicBlock.addView(themes.buildCategoryView(context, "weathericons", selectionListener));
                        basicSettingsPanel.addView(basicBlock);
                        // Dismiss & refresh
                        dismissAndRefresh();
                    }
                });
            }
        });
        // Showing the dialog fires the show listener, which builds the panel.
        progressDialog.show();

    }


}
