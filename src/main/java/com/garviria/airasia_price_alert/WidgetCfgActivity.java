/*
 * Lets the user set up to four flight routes, a daily check time and a repeat interval for a
 * price-alert home-screen widget, then stores them and starts that widget's update service and
 * alarm. onCreate takes the widget type and id from the "control" preferences and the launch
 * extras. It stops with a dialog when a second widget is being added or when ad blocking is
 * detected, and otherwise fills the screen from the "settings" preferences. Spinner listeners and
 * picker dialogs change the route fields in memory, and save_done validates them, commits them to
 * "settings" and hands off to the matching widget provider. A serviceLock flag in "control" is set
 * while the screen is open and cleared on stop, back or a successful save. An interstitial ad
 * shown on the way out finishes the activity through its close listener.
 */
package com.garviria.airasia_price_alert;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each route's state lives in parallel fields numbered 0 to 3 rather than in arrays. Any change to
 * one route usually has to be repeated for the other three: the spinner initialisers, the onCreate
 * blocks, the date pickers, the detail openers and the save_done blocks.
 */
public class WidgetCfgActivity extends Activity {

    /**
     * These fields hold the spinner display names and the origin currency of each route. The names
     * are assigned only by the spinner listeners, while the currency is also set in onCreate.
     * save_done writes them as from<n>_name, to<n>_name and curr<n>, and loadAirportIndexes
     * matches those names back to spinner positions on the next launch.
     */
    String route0FromName;
    String route0ToName;
    String route0Currency;

    String route1FromName;
    String route1ToName;
    String route1Currency;

    String route2FromName;
    String route2ToName;
    String route2Currency;

    String route3FromName;
    String route3ToName;
    String route3Currency;
    /**
     * save_done sets this just before it finishes or shows the ad. onDestroy frees the id in
     * widgetId and reports RESULT_CANCELED whenever it is still false, so every exit other than a
     * passing save releases that id.
     */
    Boolean saved=false;
    /**
     * This becomes true once the user confirms a check time that differs from the one held before
     * the dialog, and it is never reset. save_done passes it to each provider's scheduleAlarm.
     */
    Boolean timeChanged=false;

    /**
     * Today's date with a 1-based month; it is the default for any route date not yet stored in
     * settings.
     */
    int currentYear;
    int currentMonth;
    int currentDay;

    /**
     * Route dates keep 1-based months (January is 1). The pickers subtract 1 when they open and
     * add 1 when they return, and save_done subtracts 1 again to build its Calendar objects.
     */
    int route0DepartYear;
    int route0DepartMonth;
    int route0DepartDay;

    int route0ReturnYear;
    int route0ReturnMonth;
    int route0ReturnDay;

    int route1DepartYear;
    int route1DepartMonth;
    int route1DepartDay;

    int route1ReturnYear;
    int route1ReturnMonth;
    int route1ReturnDay;

    int route2DepartYear;
    int route2DepartMonth;
    int route2DepartDay;

    int route2ReturnYear;
    int route2ReturnMonth;
    int route2ReturnDay;

    int route3DepartYear;
    int route3DepartMonth;
    int route3DepartDay;

    int route3ReturnYear;
    int route3ReturnMonth;
    int route3ReturnDay;

    /**
     * Spinner positions of each route's origin and destination. onCreate sets them directly and
     * the listeners keep them in step afterwards. save_done rejects an enabled route whose two
     * positions are equal, and the origin position also chooses the currency.
     */
    int route0FromIndex;
    int route0ToIndex;

    int route1FromIndex;
    int route1ToIndex;

    int route2FromIndex;
    int route2ToIndex;

    int route3FromIndex;
    int route3ToIndex;

    /**
     * The daily check time in 24-hour form (hour 0 to 23, minute 0 to 59), exactly as the
     * TimePicker reports it and as stored under hour and minute.
     */
    int checkHour;
    int checkMinute;
    /**
     * The repeat interval from the 24-hour picker, defaulting to 4 hours 0 minutes. When the
     * repeat_day field is 0, save_done requires repeatHour to be at least 4.
     */
    int repeatHour;
    int repeatMinute;

    /**
     * The 12-hour display parts of the check time, stored next to the 24-hour values so the button
     * can be rebuilt on launch without converting. For example, 15:30 becomes hour text 3 with PM.
     */
    String checkHourText;
    String checkMinuteText;
    String checkAmPm;

    /**
     * Id of the widget being configured, or 0 when none is known.
     * AppWidgetManager.INVALID_APPWIDGET_ID is also 0, so save_done treats 0 as a request to
     * reschedule the widget already stored under currWidgetID.
     */
    int widgetId=0;
    /**
     * Type stored under widget_exist, or -1 if none. Any other value means a widget is already
     * placed, which blocks adding a new one and changes the toasts and the back behaviour.
     */
    int existingWidgetType;
    /**
     * Layout variant 0 to 3, where variant n shows route blocks 0 to n. It comes from
     * widget_create, then widget_exist, then -1. A value of -1 acts like 0 in every switch and
     * comparison because no case or threshold matches it.
     */
    int widgetType;
    Toast statusToast;

    TextView route0CurrencyView;
    TextView route1CurrencyView;
    TextView route2CurrencyView;
    TextView route3CurrencyView;


    /**
     * Views pushed to the widget by onBackPressed when a first-time setup is abandoned.
     */
    RemoteViews widgetViews;

    Spinner route0FromSpinner;
    Spinner route0ToSpinner;

    Spinner route1FromSpinner;
    Spinner route1ToSpinner;

    Spinner route2FromSpinner;
    Spinner route2ToSpinner;

    Spinner route3FromSpinner;
    Spinner route3ToSpinner;

    Button checkTimeButton;
    Button repeatTimeButton;

    Button route0DateButton;
    Button route0ReturnDateButton;
    Button route0ResultButton;

    Button route1DateButton;
    Button route1ReturnDateButton;
    Button route1ResultButton;

    Button route2DateButton;
    Button route2ReturnDateButton;
    Button route2ResultButton;

    Button route3DateButton;
    Button route3ReturnDateButton;
    Button route3ResultButton;

    /**
     * Loaded in onCreate and shown only when it is already loaded at exit; its close listener is
     * what finishes the activity in that case.
     */
    InterstitialAd interstitialAd;

    /**
     * Maps the keys from0, to0 through from3, to3 to spinner positions. onCreate reads these keys
     * right after loadAirportIndexes, so that call must come first or the lookups return null.
     */
    HashMap<String, Integer> airportIndexMap;

    /**
     * The most recent dialog. onCreate creates an empty one so onDestroy can always call
     * isShowing, and each picker or error dialog replaces it, so only the latest one is cancelled
     * on destroy.
     */
    AlertDialog dialog;

    /**
     * settings holds routes and timing, services holds coordinates and the tester flag, and
     * control holds widget bookkeeping, ResViewActive and serviceLock.
     */
    SharedPreferences settingsPrefs;
    SharedPreferences servicesPrefs;
    SharedPreferences controlPrefs;

    /**
     * These editors are created once in onCreate. Anything put into settingsEditor stays staged
     * across failed save attempts until a later commit through it writes everything at once.
     */
    SharedPreferences.Editor settingsEditor;
    SharedPreferences.Editor controlEditor;


    /**
     * Follows the route 0 origin. Each selection stores its position and display name, then
     * refreshes the currency label with FareFormatter.currencyOf for the new position. The
     * currency therefore always follows the origin, never the destination.
     */
    void initRoute0FromSpinner()
    {
        route0FromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The spinner's first child is the view showing the current choice; resizing it
                // here sets the selected text to size 16 regardless of the item layout.
                TextView textView = (TextView) parent.getChildAt(0);
                textView.setTextSize(16);
                route0FromIndex=pos;
                // This listener is the only code that assigns route0FromName, so save_done stores
                // whatever name it last recorded.
                route0FromName=route0FromSpinner.getSelectedItem().toString();
                route0Currency = FareFormatter.currencyOf(route0FromIndex, getApplicationContext());
                route0CurrencyView.setText(route0Currency);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Follows the route 0 destination, storing its position and name; the currency is not touched
     * because it depends only on the origin.
     */
    void initRoute0ToSpinner()
    {
        route0ToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                TextView textView = (TextView) parent.getChildAt(0);
                textView.setTextSize(16);
                route0ToIndex = pos;
                route0ToName=route0ToSpinner.getSelectedItem().toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Route 1 copy of the origin listener. It is installed only when the layout has a route 1
     * block (widgetType above 0), and it fills the nd currency label.
     */
    void initRoute1FromSpinner()
    {
        route1FromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                TextView textView = (TextView) parent.getChildAt(0);
                textView.setTextSize(16);
                route1FromIndex=pos;
                route1FromName=route1FromSpinner.getSelectedItem().toString();
                route1Currency = FareFormatter.currencyOf(route1FromIndex, getApplicationContext());
                route1CurrencyView.setText(route1Currency);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Route 1 copy of the destination listener, installed only for widgetType above 0.
     */
    void initRoute1ToSpinner()
    {
        route1ToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                TextView textView = (TextView) parent.getChildAt(0);
                textView.setTextSize(16);
                route1ToIndex = pos;
                route1ToName=route1ToSpinner.getSelectedItem().toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Route 2 copy of the origin listener, installed only for widgetType 2 or 3.
     */
    void initRoute2FromSpinner()
    {
        route2FromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                TextView textView = (TextView) parent.getChildAt(0);
                textView.setTextSize(16);
                route2FromIndex=pos;
                route2FromName=route2FromSpinner.getSelectedItem().toString();
                route2Currency = FareFormatter.currencyOf(route2FromIndex, getApplicationContext());
                route2CurrencyView.setText(route2Currency);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Route 2 copy of the destination listener, installed only for widgetType 2 or 3.
     */
    void initRoute2ToSpinner() {
        route2ToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                TextView textView = (TextView) parent.getChildAt(0);
                textView.setTextSize(16);
                route2ToIndex = pos;
                route2ToName=route2ToSpinner.getSelectedItem().toString();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Route 3 copy of the origin listener, installed only for widgetType 3.
     */
    void initRoute3FromSpinner()
    {
        route3FromSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                TextView textView = (TextView) parent.getChildAt(0);
                textView.setTextSize(16);
                route3FromIndex=pos;
                route3FromName=route3FromSpinner.getSelectedItem().toString();
                route3Currency = FareFormatter.currencyOf(route3FromIndex, getApplicationContext());
                route3CurrencyView.setText(route3Currency);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Route 3 copy of the destination listener, installed only for widgetType 3.
     */
    void initRoute3ToSpinner() {
        route3ToSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                TextView textView = (TextView) parent.getChildAt(0);
                textView.setTextSize(16);
                route3ToIndex = pos;
                route3ToName=route3ToSpinner.getSelectedItem().toString();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The no-title feature must be requested before any content is set, which is why this
        // precedes super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        final Location geoLocation;

        controlPrefs = getSharedPreferences("control", MODE_PRIVATE);
        settingsPrefs = getSharedPreferences("settings", MODE_PRIVATE);
        servicesPrefs = getSharedPreferences("services", MODE_PRIVATE);

        // A pending widget_create type takes priority. Without it, the type of the existing widget
        // is used, and -1 when neither key is stored.
        widgetType = controlPrefs.getInt("widget_create", controlPrefs.getInt("widget_exist", -1));

        // Layout 0 is set first so that type -1 still has a screen; types 0 to 3 then replace it
        // with their own layout.
        setContentView(R.layout.widgetcfg0);
        switch (widgetType)
        {
            case 0: setContentView(R.layout.widgetcfg0); break;
            case 1: setContentView(R.layout.widgetcfg1);break;
            case 2: setContentView(R.layout.widgetcfg2);break;
            case 3: setContentView(R.layout.widgetcfg3);break;
        }

        // An empty dialog, so the field is never null before a picker or error dialog replaces it;
        // onDestroy relies on this.
        dialog = new AlertDialog.Builder(this).create();
        Boolean serviceDisabled=false;
        settingsEditor=settingsPrefs.edit();
        controlEditor=controlPrefs.edit();

        airportIndexMap = new HashMap<String,Integer>();

        //Advertising section
        Pattern admobPat = Pattern.compile("127\\.0\\.0\\.1.+admob");
        Pattern googleadPat = Pattern.compile("127\\.0\\.0\\.1.+googlead");
        Pattern gstaticPat = Pattern.compile("127\\.0\\.0\\.1.+gstatic");
        Pattern doubleclickPat = Pattern.compile("127\\.0\\.0\\.1.+doubleclick");
        Matcher admobMat, googleadMat, gstaticMat, doubleclickMat;

        // Missing coordinates default to 400, which is outside any valid latitude; the latitude
        // check below uses this value to tell whether a location is stored.
        double latt = FareFormatter.toDouble(servicesPrefs.getString("LAT", "400"));
        double longt =FareFormatter.toDouble(servicesPrefs.getString("LNG", "400"));
        geoLocation=new Location("flp");
        geoLocation.setLatitude(latt);
        geoLocation.setLongitude(longt);

        AdRequest adRequest;
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
        if (latt==400.0){
            // No stored location
            adRequest = new AdRequest.Builder().build();
        }else {
            adRequest = new AdRequest.Builder().setLocation(geoLocation).build();
        }
        // The overridden onAdClosed() finishes this activity. Any path that shows the interstitial
        // therefore closes the screen through this listener, not by calling finish directly.
        interstitialAd.setAdListener( new AdListener( ) {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                //Do nothing
            }
            @Override
            public void onAdClosed() {
                WidgetCfgActivity.this.finish();
            }
        });

        // Read on its own, apart from widgetType, because only an actually recorded widget should
        // trigger the one-widget rule, the suspended and activated toasts, and the back-press
        // branch.
        existingWidgetType = controlPrefs.getInt("widget_exist",-1);

        // With extras, the id comes from EXTRA_APPWIDGET_ID and defaults to INVALID_APPWIDGET_ID
        // (0) when that key is absent.
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }else if(controlPrefs.getInt("widgetId", 0) != 0){

            // An id parked in control is used only when the launch has no extras at all; otherwise
            // widgetId keeps its initial 0.
            widgetId = controlPrefs.getInt("widgetId", 0);
        }
        // A non-zero id while a widget type is recorded means a second widget is being added.
        // Setup stops with a dialog, and serviceDisabled stays true so none of the screen is
        // populated.
        if (widgetId != 0 && existingWidgetType!=-1) {
            serviceDisabled = true;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Only One Widget Allowed!")
                    .setMessage("Only one widget is allowed at a time. Please remove the current one.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //Do nothing and return to main screen
                            dialog.cancel();
                            // Finishing without a save leaves saved false, so onDestroy frees the
                            // id of the widget being added.
                            WidgetCfgActivity.this.finish();
                        }
                    });
            dialog = builder.create();
            dialog.show();

        }else {
            // The ad-block check has two modes. When the services flag tester holds the string
            // true, installed packages are scanned; otherwise the system hosts file is scanned.
            if(servicesPrefs.getString("tester", "false").contentEquals("true")){
                // Packages with a null versionName are skipped. The first package matching one of
                // the listed names shows the blocking dialog and ends the scan.
                List<PackageInfo> packList = getPackageManager().getInstalledPackages(0);
                int i=0;
                for (i=0; i < packList.size(); i++)
                {
                    PackageInfo packInfo = packList.get(i);
                    if (  (packInfo.versionName != null) )
                    {
                        String appName = packInfo.packageName;
                        if (appName.contentEquals("de.resolution.blockit") || appName.contains("org.adaway") || appName.contentEquals("org.adblockplus.android")) {
                            serviceDisabled = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Ads blocking suspected!")
                                    .setMessage("Please uninstall Ad blocking Apps to continue using this App.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //Do nothing and return to main screen
                                            dialog.cancel();
                                            WidgetCfgActivity.this.finish();
                                        }
                                    });
                            dialog = builder.create();
                            dialog.show();
                            // The break stops the scan after the first match, so only one dialog
                            // appears even when several listed packages are installed.
                            break;
                        }
                    }
                }
            }else {
                // Any exception from opening or reading the hosts file is swallowed by the empty
                // catch below. A missing or unreadable file therefore leaves serviceDisabled false
                // and the screen usable.
                try {
                    // The file is read line by line. The first line matching any of the four
                    // patterns shows the blocking dialog and stops reading.
                    final BufferedReader fileReader = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
                    String line;
                    while ((line = fileReader.readLine()) != null) {
                        admobMat = admobPat.matcher(line);
                        googleadMat = googleadPat.matcher(line);
                        gstaticMat = gstaticPat.matcher(line);
                        doubleclickMat = doubleclickPat.matcher(line);
                        if (admobMat.find() || googleadMat.find() || gstaticMat.find() || doubleclickMat.find()) {
                            serviceDisabled = true;
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Ads blocking suspected!")
                                    .setMessage("Please remove admob, googlead, gstatic and doubleclick from the hosts file to continue using this App.")
                                    .setCancelable(false)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            //Do nothing and return to main screen
                                            dialog.cancel();
                                            WidgetCfgActivity.this.finish();
                                        }
                                    });
                            dialog = builder.create();
                            dialog.show();
                            break;
                        }
                    }
                    fileReader.close();
                } catch (Exception e) {}
            }
        }

        // Everything below runs only when no blocking dialog was shown; otherwise the screen stays
        // empty and only the dialog's OK leads out.
        if (!serviceDisabled){

            // Marks in control that this screen is open. onStop (unless ResViewActive is true),
            // onBackPressed and a passing save_done clear the flag again.
            controlEditor.putBoolean("serviceLock", true);
            controlEditor.commit();
            // The ad loads in the background; each exit shows it only if isLoaded is true at that
            // moment.
            interstitialAd.loadAd(adRequest);
            // When reconfiguring an existing widget, the user is told monitoring is suspended;
            // back and a passing save later show the matching activated toast.
            if (existingWidgetType!=-1)
            {
                statusToast = Toast.makeText(getApplicationContext(), "fare monitor suspended...", Toast.LENGTH_SHORT);
                statusToast.setGravity(Gravity.CENTER, 0, 0);
                statusToast.show();
            }
            //Get an index map for the airport indices
            loadAirportIndexes();

            // Get current date
            Calendar calendar = Calendar.getInstance();
            // Calendar.MONTH is 0-based, so adding 1 gives the 1-based convention of the stored
            // route months. In March, MONTH is 2 and currentMonth becomes 3.
            currentYear=calendar.get(Calendar.YEAR);
            currentMonth=calendar.get(Calendar.MONTH)+1;
            currentDay=calendar.get(Calendar.DATE);

            checkTimeButton = (Button) findViewById(R.id.pr_check_time);
            repeatTimeButton=(Button) findViewById(R.id.repeat_time);
            final EditText repeatDayField=(EditText)findViewById(R.id.repeat_day);
            // The stored check hour is 24-hour, while the button shows the separately stored
            // 12-hour strings, which default to 12:00 am, the same moment as hour 0 and minute 0.
            checkHour=settingsPrefs.getInt("hour", 0);
            checkMinute=settingsPrefs.getInt("minute", 0);

            checkHourText=settingsPrefs.getString("checkhour_str_ui", "12");
            checkMinuteText=settingsPrefs.getString("checkmin_str_ui", "00");
            checkAmPm=settingsPrefs.getString("checkampm_ui", "am");
            checkTimeButton.setText(checkHourText + ":" + checkMinuteText
                    + " " + checkAmPm);

            // The defaults of 4 hours, 0 minutes and 0 days exactly meet the minimum enforced by
            // save_done.
            repeatHour=settingsPrefs.getInt("repeat_hour", 4);
            repeatMinute=settingsPrefs.getInt("repeat_min", 0);
            repeatDayField.setText(Integer.toString(settingsPrefs.getInt("repeat_day",0)));
            repeatTimeButton.setText(repeatHour + " hours " + repeatMinute
                    + " minutes");

            //Route 0 side starts here!
            final EditText routePriceTarget0 = (EditText) findViewById(R.id.st_price_target);
            // Fields are found again by id in save_done instead of being kept, so layout ids must
            // match in both places.
            final CheckBox routeCheckBox0= (CheckBox) findViewById(R.id.st_checkbox);
            final CheckBox routeReturnBox0= (CheckBox) findViewById(R.id.st_returnBox);

            route0FromSpinner = (Spinner) findViewById(R.id.st_from);
            route0ToSpinner = (Spinner) findViewById(R.id.st_to);

            // Restores the saved airports by position. setSelection runs before the listeners are
            // attached, so the index fields are also assigned directly here.
            route0FromIndex=airportIndexMap.get("from0").intValue();
            route0FromSpinner.setSelection(airportIndexMap.get("from0").intValue());
            route0ToIndex=airportIndexMap.get("to0").intValue();
            route0ToSpinner.setSelection(airportIndexMap.get("to0").intValue());

            route0CurrencyView = (TextView) findViewById(R.id.st_currency);
            // The currency is computed here from the restored origin, so the label is right before
            // the listener has reported any selection.
            route0Currency = FareFormatter.currencyOf(route0FromIndex, getApplicationContext());
            route0CurrencyView.setText(route0Currency);

            route0ResultButton = (Button) findViewById(R.id.st_result);
            // The enable and return flags default to off, and the price target to 0, when nothing
            // is stored.
            routeCheckBox0.setChecked(settingsPrefs.getBoolean("Enable_0", false));
            routeReturnBox0.setChecked(settingsPrefs.getBoolean("Return_0", false));
            routePriceTarget0.setText(Integer.toString(settingsPrefs.getInt("PriceTr_0", 0)));
            // The result button takes text, size, colour and style from ButText0 and the related
            // keys, with a black italic size-16 label as default; st_showdetail resets all four to
            // these same defaults.
            route0ResultButton.setText(settingsPrefs.getString("ButText0", "View Price Check Details"));
            route0ResultButton.setTextSize(settingsPrefs.getInt("ButTextSize0", 16));
            route0ResultButton.setTextColor(settingsPrefs.getInt("ButTextColor0", Color.BLACK));
            route0ResultButton.setTypeface(Typeface.DEFAULT, settingsPrefs.getInt("ButTextStyle0",
                    Typeface.ITALIC));

            route0DateButton=(Button) findViewById(R.id.st_date);
            route0ReturnDateButton=(Button) findViewById(R.id.st_dateRet);
            // Dates not yet stored default to today for both departure and return. Equal dates
            // pass the return-before-departure check in save_done.
            route0DepartDay=settingsPrefs.getInt("day0", currentDay);
            route0DepartMonth=settingsPrefs.getInt("month0", currentMonth);
            route0DepartYear=settingsPrefs.getInt("year0", currentYear);

            route0ReturnDay=settingsPrefs.getInt("dayRet0", currentDay);
            route0ReturnMonth=settingsPrefs.getInt("monthRet0",currentMonth);
            route0ReturnYear=settingsPrefs.getInt("yearRet0", currentYear);

            // The label is the day, the name FareFormatter.monthName gives for the 1-based month,
            // and the year. Day 5 of month 3, for example, shows 5, then the name for 3, then the
            // year.
            route0DateButton.setText(new StringBuilder().append(route0DepartDay)
                    .append(" ").append(FareFormatter.monthName(route0DepartMonth, getApplicationContext())).append(" ").append(route0DepartYear));
            route0ReturnDateButton.setText(new StringBuilder().append(route0ReturnDay)
                    .append(" ").append(FareFormatter.monthName(route0ReturnMonth, getApplicationContext())).append(" ").append(route0ReturnYear));

            // Listeners are attached last, after the restored selections and the currency label
            // are in place.
            initRoute0FromSpinner();
            initRoute0ToSpinner();

            //Route 1 side starts here!
            if (widgetType>0) {

                // Route 1 exists in layouts 1 to 3. It goes through the same restore steps as
                // route 0, using the nd views and the keys with suffix 1.
                final EditText routePriceTarget1 = (EditText) findViewById(R.id.nd_price_target);
                final CheckBox routeCheckBox1= (CheckBox) findViewById(R.id.nd_checkbox);
                final CheckBox routeReturnBox1= (CheckBox) findViewById(R.id.nd_returnBox);

                route1FromSpinner = (Spinner) findViewById(R.id.nd_from);
                route1ToSpinner = (Spinner) findViewById(R.id.nd_to);

                route1FromIndex=airportIndexMap.get("from1").intValue();
                route1FromSpinner.setSelection(airportIndexMap.get("from1").intValue());
                route1ToIndex=airportIndexMap.get("to1").intValue();
                route1ToSpinner.setSelection(airportIndexMap.get("to1").intValue());

                route1CurrencyView = (TextView) findViewById(R.id.nd_currency);
                route1Currency = FareFormatter.currencyOf(route1FromIndex, getApplicationContext());
                route1CurrencyView.setText(route1Currency);

                route1ResultButton = (Button) findViewById(R.id.nd_result);
                routeCheckBox1.setChecked(settingsPrefs.getBoolean("Enable_1", false));
                routeReturnBox1.setChecked(settingsPrefs.getBoolean("Return_1", false));
                routePriceTarget1.setText(Integer.toString(settingsPrefs.getInt("PriceTr_1", 0)));
                route1ResultButton.setText(settingsPrefs.getString("ButText1", "View Price Check Details"));
                route1ResultButton.setTextSize(settingsPrefs.getInt("ButTextSize1", 16));
                route1ResultButton.setTextColor(settingsPrefs.getInt("ButTextColor1", Color.BLACK));
                route1ResultButton.setTypeface(Typeface.DEFAULT, settingsPrefs.getInt("ButTextStyle1",
                        Typeface.ITALIC));

                route1DateButton=(Button) findViewById(R.id.nd_date);
                route1ReturnDateButton=(Button) findViewById(R.id.nd_dateRet);
                route1DepartDay=settingsPrefs.getInt("day1", currentDay);
                route1DepartMonth=settingsPrefs.getInt("month1", currentMonth);
                route1DepartYear=settingsPrefs.getInt("year1", currentYear);

                route1ReturnDay=settingsPrefs.getInt("dayRet1", currentDay);
                route1ReturnMonth=settingsPrefs.getInt("monthRet1",currentMonth);
                route1ReturnYear=settingsPrefs.getInt("yearRet1", currentYear);
                route1DateButton.setText(new StringBuilder().append(route1DepartDay)
                        .append(" ").append(FareFormatter.monthName(route1DepartMonth, getApplicationContext())).append(" ").append(route1DepartYear));
                route1ReturnDateButton.setText(new StringBuilder().append(route1ReturnDay)
                        .append(" ").append(FareFormatter.monthName(route1ReturnMonth, getApplicationContext())).append(" ").append(route1ReturnYear));

                initRoute1FromSpinner();
                initRoute1ToSpinner();
            }

            //Route 2 side starts here!
            if (widgetType>1) {
                // Route 2 exists in layouts 2 and 3 and uses the rd views and the keys with suffix
                // 2.
                final EditText routePriceTarget2 = (EditText) findViewById(R.id.rd_price_target);
                final CheckBox routeCheckBox2= (CheckBox) findViewById(R.id.rd_checkbox);
                final CheckBox routeReturnBox2= (CheckBox) findViewById(R.id.rd_returnBox);

                route2FromSpinner = (Spinner) findViewById(R.id.rd_from);
                route2ToSpinner = (Spinner) findViewById(R.id.rd_to);

                route2FromIndex=airportIndexMap.get("from2").intValue();
                route2FromSpinner.setSelection(airportIndexMap.get("from2").intValue());
                route2ToIndex=airportIndexMap.get("to2").intValue();
                route2ToSpinner.setSelection(airportIndexMap.get("to2").intValue());

                route2CurrencyView = (TextView) findViewById(R.id.rd_currency);
                route2Currency = FareFormatter.currencyOf(route2FromIndex, getApplicationContext());
                route2CurrencyView.setText(route2Currency);

                route2ResultButton = (Button) findViewById(R.id.rd_result);
                routeCheckBox2.setChecked(settingsPrefs.getBoolean("Enable_2", false));
                routeReturnBox2.setChecked(settingsPrefs.getBoolean("Return_2", false));
                routePriceTarget2.setText(Integer.toString(settingsPrefs.getInt("PriceTr_2", 0)));
                route2ResultButton.setText(settingsPrefs.getString("ButText2", "View Price Check Details"));
                route2ResultButton.setTextSize(settingsPrefs.getInt("ButTextSize2", 16));
                route2ResultButton.setTextColor(settingsPrefs.getInt("ButTextColor2", Color.BLACK));
                route2ResultButton.setTypeface(Typeface.DEFAULT, settingsPrefs.getInt("ButTextStyle2",
                        Typeface.ITALIC));

                route2DateButton=(Button) findViewById(R.id.rd_date);
                route2ReturnDateButton=(Button) findViewById(R.id.rd_dateRet);
                route2DepartDay=settingsPrefs.getInt("day2", currentDay);
                route2DepartMonth=settingsPrefs.getInt("month2", currentMonth);
                route2DepartYear=settingsPrefs.getInt("year2", currentYear);

                route2ReturnDay=settingsPrefs.getInt("dayRet2", currentDay);
                route2ReturnMonth=settingsPrefs.getInt("monthRet2",currentMonth);
                route2ReturnYear=settingsPrefs.getInt("yearRet2", currentYear);
                route2DateButton.setText(new StringBuilder().append(route2DepartDay)
                        .append(" ").append(FareFormatter.monthName(route2DepartMonth, getApplicationContext())).append(" ").append(route2DepartYear));
                route2ReturnDateButton.setText(new StringBuilder().append(route2ReturnDay)
                        .append(" ").append(FareFormatter.monthName(route2ReturnMonth, getApplicationContext())).append(" ").append(route2ReturnYear));

                initRoute2FromSpinner();
                initRoute2ToSpinner();
            }

            //Route 3 side starts here!
            if (widgetType>2) {
                // Route 3 exists only in layout 3 and uses the th views and the keys with suffix
                // 3.
                final EditText routePriceTarget3 = (EditText) findViewById(R.id.th_price_target);
                final CheckBox routeCheckBox3= (CheckBox) findViewById(R.id.th_checkbox);
                final CheckBox routeReturnBox3= (CheckBox) findViewById(R.id.th_returnBox);

                route3FromSpinner = (Spinner) findViewById(R.id.th_from);
                route3ToSpinner = (Spinner) findViewById(R.id.th_to);

                route3FromIndex=airportIndexMap.get("from3").intValue();
                route3FromSpinner.setSelection(airportIndexMap.get("from3").intValue());
                route3ToIndex=airportIndexMap.get("to3").intValue();
                route3ToSpinner.setSelection(airportIndexMap.get("to3").intValue());

                route3CurrencyView = (TextView) findViewById(R.id.th_currency);
                route3Currency = FareFormatter.currencyOf(route3FromIndex, getApplicationContext());
                route3CurrencyView.setText(route3Currency);

                route3ResultButton = (Button) findViewById(R.id.th_result);
                routeCheckBox3.setChecked(settingsPrefs.getBoolean("Enable_3", false));
                routeReturnBox3.setChecked(settingsPrefs.getBoolean("Return_3", false));
                routePriceTarget3.setText(Integer.toString(settingsPrefs.getInt("PriceTr_3", 0)));

                route3ResultButton.setText(settingsPrefs.getString("ButText3", "View Price Check Details"));
                route3ResultButton.setTextSize(settingsPrefs.getInt("ButTextSize3", 16));
                route3ResultButton.setTextColor(settingsPrefs.getInt("ButTextColor3", Color.BLACK));
                route3ResultButton.setTypeface(Typeface.DEFAULT, settingsPrefs.getInt("ButTextStyle3",
                        Typeface.ITALIC));

                route3DateButton=(Button) findViewById(R.id.th_date);
                route3ReturnDateButton=(Button) findViewById(R.id.th_dateRet);
                route3DepartDay=settingsPrefs.getInt("day3", currentDay);
                route3DepartMonth=settingsPrefs.getInt("month3", currentMonth);
                route3DepartYear=settingsPrefs.getInt("year3", currentYear);

                route3ReturnDay=settingsPrefs.getInt("dayRet3", currentDay);
                route3ReturnMonth=settingsPrefs.getInt("monthRet3",currentMonth);
                route3ReturnYear=settingsPrefs.getInt("yearRet3", currentYear);
                route3DateButton.setText(new StringBuilder().append(route3DepartDay).append(" ").append(FareFormatter.monthName(route3DepartMonth, getApplicationContext())).append(" ").append(route3DepartYear));
                route3ReturnDateButton.setText(new StringBuilder().append(route3ReturnDay)
                        .append(" ").append(FareFormatter.monthName(route3ReturnMonth, getApplicationContext())).append(" ").append(route3ReturnYear));

                initRoute3FromSpinner();
                initRoute3ToSpinner();
            }
        }
    }

    // Called when the activity is about to be destroyed.
    @Override
    protected void onDestroy()
    {
        // This covers every exit without a passing save: the blocking dialogs, back, and an ad
        // closed after back. Each frees the id in widgetId through an AppWidgetHost and reports
        // RESULT_CANCELED.
        if (!saved)
        {
            // If the widget was not saved, release its id and cancel
            AppWidgetHost appWidgetHost=new AppWidgetHost(this, 1);
            appWidgetHost.deleteAppWidgetId(widgetId);
            setResult(RESULT_CANCELED);
        }
        // The field is never null here because onCreate creates a dialog first. Cancelling a
        // showing dialog keeps its window from outliving the activity.
        if (dialog.isShowing()) { dialog.cancel(); }
        super.onDestroy();
    }


    // Called when the activity is no longer visible
    @Override
    protected void onStop()
    {
        // While the control flag ResViewActive is true the lock is kept; otherwise leaving the
        // screen releases it.
        if (!controlPrefs.getBoolean("ResViewActive", false)) {
            controlEditor.putBoolean("serviceLock", false);
            controlEditor.commit();
        }
        super.onStop();
    }

    /**
     * Turns the airport names saved by save_done back into spinner positions by searching the
     * country_arrays string array. Every key starts at 0, so a name never stored or no longer in
     * the array selects the first entry. If the same name appears twice, the later position wins.
     * The positions go straight to setSelection, so they only line up if the spinners list this
     * array in the same order.
     */
    void loadAirportIndexes()
    {
        final String[] airportsNoNA = getResources().getStringArray(R.array.country_arrays);
        airportIndexMap.put("from0",0);
        airportIndexMap.put("to0",0);
        airportIndexMap.put("from1", 0);
        airportIndexMap.put("to1", 0);
        airportIndexMap.put("from2", 0);
        airportIndexMap.put("to2", 0);
        airportIndexMap.put("from3", 0);
        airportIndexMap.put("to3", 0);

        for (int i=0;i<airportsNoNA.length; i++) {
            if (airportsNoNA[i].contentEquals(settingsPrefs.getString("from0_name", ""))) {
                airportIndexMap.put("from0", i);
            }
            if (airportsNoNA[i].contentEquals(settingsPrefs.getString("to0_name", ""))) {
                airportIndexMap.put("to0", i);
            }
            if (airportsNoNA[i].contentEquals(settingsPrefs.getString("from1_name", ""))) {
                airportIndexMap.put("from1", i);
            }
            if (airportsNoNA[i].contentEquals(settingsPrefs.getString("to1_name", ""))) {
                airportIndexMap.put("to1", i);
            }
            if (airportsNoNA[i].contentEquals(settingsPrefs.getString("from2_name", ""))) {
                airportIndexMap.put("from2", i);
            }
            if (airportsNoNA[i].contentEquals(settingsPrefs.getString("to2_name", ""))) {
                airportIndexMap.put("to2", i);
            }
            if (airportsNoNA[i].contentEquals(settingsPrefs.getString("from3_name", ""))) {
                airportIndexMap.put("from3", i);
            }
            if (airportsNoNA[i].contentEquals(settingsPrefs.getString("to3_name", ""))) {
                airportIndexMap.put("to3", i);
            }
        }
    }

    /**
     * Departure date picker for route 0. It opens on the stored date, turning the 1-based month
     * into DatePicker's 0-based one. Only OK writes the date back and relabels the button; Cancel
     * leaves the fields unchanged.
     */
    public void showDatePickerDialog_st(View v) {

        final DatePicker datePicker = new DatePicker(this);
        datePicker.init(route0DepartYear, route0DepartMonth - 1,
                route0DepartDay, null);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Set Departure Date")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(datePicker)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // getMonth is 0-based, so adding 1 restores the stored convention:
                                // choosing March gives 2 from the picker and 3 here.
                                route0DepartYear = datePicker.getYear();
                                route0DepartMonth = datePicker.getMonth() + 1;
                                route0DepartDay = datePicker.getDayOfMonth();
                                route0DateButton.setText(new StringBuilder().append(route0DepartDay)
                                        .append(" ").append(FareFormatter.monthName(route0DepartMonth, getApplicationContext())).append(" ")
                                        .append(route0DepartYear));
                            }
                        });
        // Kept in the dialog field so onDestroy can cancel it if the activity is destroyed while
        // it is open.
        dialog = builder1.create();
        dialog.show();
    }

    /**
     * Route 1 copy of the departure picker, updating the route1 fields and the nd date button.
     */
    public void showDatePickerDialog_nd(View v) {

        final DatePicker datePicker = new DatePicker(this);
        datePicker.init(route1DepartYear, route1DepartMonth - 1,
                route1DepartDay, null);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Set Departure Date")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(datePicker)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                route1DepartYear = datePicker.getYear();
                                route1DepartMonth = datePicker.getMonth() + 1;
                                route1DepartDay = datePicker.getDayOfMonth();
                                route1DateButton.setText(new StringBuilder().append(route1DepartDay)
                                        .append(" ").append(FareFormatter.monthName(route1DepartMonth, getApplicationContext())).append(" ")
                                        .append(route1DepartYear));
                            }
                        });
        dialog = builder1.create();
        dialog.show();
    }

    /**
     * Return date picker for route 0. Nothing here checks it against the departure; that order is
     * checked only in save_done, and only for enabled return trips.
     */
    public void showDatePickerReturn_st(View v) {

        final DatePicker datePicker = new DatePicker(this);
        datePicker.init(route0ReturnYear,route0ReturnMonth - 1,
                route0ReturnDay, null);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Set Return Date")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(datePicker)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                route0ReturnYear=datePicker.getYear();
                                route0ReturnMonth = datePicker.getMonth() + 1;
                                route0ReturnDay = datePicker.getDayOfMonth();
                                route0ReturnDateButton.setText(new StringBuilder().append(route0ReturnDay).append(" ")
                                        .append(FareFormatter.monthName(route0ReturnMonth, getApplicationContext()))
                                        .append(" ").append(route0ReturnYear));
                            }
                        });
        dialog = builder1.create();
        dialog.show();
    }

    /**
     * Route 1 copy of the return picker.
     */
    public void showDatePickerReturn_nd(View v) {

        final DatePicker datePicker = new DatePicker(this);
        datePicker.init(route1ReturnYear,route1ReturnMonth - 1,
                route1ReturnDay, null);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Set Return Date")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(datePicker)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                route1ReturnYear=datePicker.getYear();
                                route1ReturnMonth = datePicker.getMonth() + 1;
                                route1ReturnDay = datePicker.getDayOfMonth();
                                route1ReturnDateButton.setText(new StringBuilder().append(route1ReturnDay).append(" ")
                                        .append(FareFormatter.monthName(route1ReturnMonth, getApplicationContext()))
                                        .append(" ").append(route1ReturnYear));
                            }
                        });
        dialog = builder1.create();
        dialog.show();
    }

    /**
     * Route 2 copy of the departure picker.
     */
    public void showDatePickerDialog_rd(View v) {

        final DatePicker datePicker = new DatePicker(this);
        datePicker.init(route2DepartYear, route2DepartMonth - 1,
                route2DepartDay, null);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Set Departure Date")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(datePicker)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                route2DepartYear = datePicker.getYear();
                                route2DepartMonth = datePicker.getMonth() + 1;
                                route2DepartDay = datePicker.getDayOfMonth();
                                route2DateButton.setText(new StringBuilder().append(route2DepartDay)
                                        .append(" ").append(FareFormatter.monthName(route2DepartMonth, getApplicationContext())).append(" ")
                                        .append(route2DepartYear));
                            }
                        });
        dialog = builder1.create();
        dialog.show();
    }

    /**
     * Route 3 copy of the departure picker.
     */
    public void showDatePickerDialog_th(View v) {

        final DatePicker datePicker = new DatePicker(this);
        datePicker.init(route3DepartYear, route3DepartMonth - 1,
                route3DepartDay, null);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Set Departure Date")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(datePicker)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                route3DepartYear = datePicker.getYear();
                                route3DepartMonth = datePicker.getMonth() + 1;
                                route3DepartDay = datePicker.getDayOfMonth();
                                route3DateButton.setText(new StringBuilder().append(route3DepartDay).append(" ")
                                        .append(FareFormatter.monthName(route3DepartMonth, getApplicationContext())).append(" ")
                                        .append(route3DepartYear));
                            }
                        });
        dialog = builder1.create();
        dialog.show();
    }

    /**
     * Route 2 copy of the return picker.
     */
    public void showDatePickerReturn_rd(View v) {

        final DatePicker datePicker = new DatePicker(this);
        datePicker.init(route2ReturnYear,route2ReturnMonth - 1,
                route2ReturnDay, null);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Set Return Date")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(datePicker)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                route2ReturnYear=datePicker.getYear();
                                route2ReturnMonth = datePicker.getMonth() + 1;
                                route2ReturnDay = datePicker.getDayOfMonth();
                                route2ReturnDateButton.setText(new StringBuilder().append(route2ReturnDay).append(" ")
                                        .append(FareFormatter.monthName(route2ReturnMonth, getApplicationContext())).append(" ").append(route2ReturnYear));
                            }
                        });
        dialog = builder1.create();
        dialog.show();
    }

    /**
     * Route 3 copy of the return picker.
     */
    public void showDatePickerReturn_th(View v) {

        final DatePicker datePicker = new DatePicker(this);
        datePicker.init(route3ReturnYear,route3ReturnMonth - 1,
                route3ReturnDay, null);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Set Return Date")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(datePicker)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                route3ReturnYear=datePicker.getYear();
                                route3ReturnMonth =datePicker.getMonth() + 1;
                                route3ReturnDay = datePicker.getDayOfMonth();
                                route3ReturnDateButton.setText(new StringBuilder().append(route3ReturnDay).append(" ").
                                        append(FareFormatter.monthName(route3ReturnMonth, getApplicationContext())).append(" ").append(route3ReturnYear));
                            }
                        });
        dialog = builder1.create();
        dialog.show();
    }

    /**
     * Opens ResultActivity for route 0. It first resets the button's look to the plain default and
     * commits that at once through its own editor, so the reset sticks even if the configuration is
     * never saved, and values staged by a rejected save are not committed with it.
     */
    public void st_showdetail(View v) {

        Intent showLog = new Intent(this, ResultActivity.class);
        route0ResultButton.setText("View Price Check Details");
        route0ResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        route0ResultButton.setTextSize(16);
        route0ResultButton.setTextColor(Color.BLACK);
        SharedPreferences.Editor buttonEditor = settingsPrefs.edit();
        buttonEditor.putString("ButText0", "View Price Check Details");
        buttonEditor.putInt("ButTextSize0", 16);
        buttonEditor.putInt("ButTextColor0", Color.BLACK);
        buttonEditor.putInt("ButTextStyle0", Typeface.ITALIC);
        buttonEditor.commit();
        final Bundle extras = new Bundle();
        // ResultActivity receives the route number under the extra key route, 0 here and 1 to 3 in
        // the sibling methods.
        extras.putInt("route", 0);
        showLog.putExtras(extras);
        startActivity(showLog);
    }

    /**
     * Route 1 version of st_showdetail. It resets the ButText1 keys and the nd button, then opens
     * ResultActivity with route 1.
     */
    public void nd_showdetail(View v) {

        Intent showLog = new Intent(this, ResultActivity.class);
        route1ResultButton.setText("View Price Check Details");
        route1ResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        route1ResultButton.setTextSize(16);
        route1ResultButton.setTextColor(Color.BLACK);
        SharedPreferences.Editor buttonEditor = settingsPrefs.edit();
        buttonEditor.putString("ButText1", "View Price Check Details");
        buttonEditor.putInt("ButTextSize1", 16);
        buttonEditor.putInt("ButTextColor1", Color.BLACK);
        buttonEditor.putInt("ButTextStyle1", Typeface.ITALIC);
        buttonEditor.commit();
        final Bundle extras = new Bundle();
        extras.putInt("route", 1);
        showLog.putExtras(extras);
        startActivity(showLog);
    }

    /**
     * Route 2 version, resetting the ButText2 keys and passing route 2.
     */
    public void rd_showdetail(View v) {

        Intent showLog = new Intent(this, ResultActivity.class);
        route2ResultButton.setText("View Price Check Details");
        route2ResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        route2ResultButton.setTextSize(16);
        route2ResultButton.setTextColor(Color.BLACK);
        SharedPreferences.Editor buttonEditor = settingsPrefs.edit();
        buttonEditor.putString("ButText2", "View Price Check Details");
        buttonEditor.putInt("ButTextSize2", 16);
        buttonEditor.putInt("ButTextColor2", Color.BLACK);
        buttonEditor.putInt("ButTextStyle2", Typeface.ITALIC);
        buttonEditor.commit();
        final Bundle extras = new Bundle();
        extras.putInt("route", 2);
        showLog.putExtras(extras);
        startActivity(showLog);
    }

    /**
     * Route 3 version, resetting the ButText3 keys and passing route 3.
     */
    public void th_showdetail(View v) {

        Intent showLog = new Intent(this, ResultActivity.class);
        route3ResultButton.setText("View Price Check Details");
        route3ResultButton.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
        route3ResultButton.setTextSize(16);
        route3ResultButton.setTextColor(Color.BLACK);
        SharedPreferences.Editor buttonEditor = settingsPrefs.edit();
        buttonEditor.putString("ButText3", "View Price Check Details");
        buttonEditor.putInt("ButTextSize3", 16);
        buttonEditor.putInt("ButTextColor3", Color.BLACK);
        buttonEditor.putInt("ButTextStyle3", Typeface.ITALIC);
        buttonEditor.commit();
        final Bundle extras = new Bundle();
        extras.putInt("route", 3);
        showLog.putExtras(extras);
        startActivity(showLog);
    }

    /**
     * Opens a 12-hour TimePicker on the current 24-hour check time. On OK it records whether the
     * time changed, stores the new 24-hour values and derives the 12-hour text for the button;
     * nothing is saved until save_done.
     */
    public void pr_check_time_picker(View v) {

        final TimePicker checkTimePicker = new TimePicker(this);
        checkTimePicker.setIs24HourView(false);
        checkTimePicker.setCurrentHour(checkHour);
        checkTimePicker.setCurrentMinute(checkMinute);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Set update time")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(checkTimePicker)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // A Calendar set to the chosen hour is used only to ask whether
                                // that hour falls in AM or PM.
                                Calendar calendar1 = Calendar.getInstance();
                                calendar1.set(Calendar.HOUR_OF_DAY, checkTimePicker.getCurrentHour());
                                calendar1.set(Calendar.MINUTE, checkTimePicker.getCurrentMinute());

                                // The comparison is against the values held before this dialog, so
                                // choosing the same time again leaves timeChanged as it was. A
                                // change made earlier stays recorded even if the original time is
                                // picked again later.
                                if ((checkHour!=checkTimePicker.getCurrentHour())||
                                        (checkMinute!=checkTimePicker.getCurrentMinute()))
                                {
                                    timeChanged=true;
                                }

                                checkHour=checkTimePicker.getCurrentHour();
                                checkMinute=checkTimePicker.getCurrentMinute();
                                checkMinuteText=FareFormatter.twoDigits(checkMinute);
                                // In the 12-hour conversion, hour 0 shows as 12 AM, hours 1 to 11
                                // show as themselves with AM, hour 12 shows as 12 PM, and hours 13
                                // to 23 lose 12, so hour 15 shows as 3 PM.
                                if (calendar1.get(Calendar.AM_PM) == (Calendar.AM)) {
                                    checkAmPm = "AM";
                                    if (checkHour == 0) {
                                        checkHourText = "12";
                                    } else {
                                        checkHourText = Integer.toString(checkHour);
                                    }
                                } else if (calendar1.get(Calendar.AM_PM) == Calendar.PM) {
                                    checkAmPm = "PM";
                                    if (checkHour == 12) {
                                        checkHourText = "12";
                                    } else {
                                        checkHourText = Integer.toString(checkHour - 12);
                                    }
                                }
                                // After a pick the suffix is upper-case AM or PM, whereas the
                                // stored default used before any pick is lower-case am.
                                checkTimeButton.setText(checkHourText + ":" + checkMinuteText + " " + checkAmPm);
                            }
                        });
        dialog = builder1.create();
        dialog.show();
    }


    /**
     * A 24-hour picker used as a duration, so 4:30 means every 4 hours 30 minutes. Its title
     * states a 4-hour minimum but the picker accepts any value; save_done enforces the minimum
     * only when repeat days are 0.
     */
    public void repeat_time_picker(View v) {

        final TimePicker repeatTimePicker = new TimePicker(this);
        repeatTimePicker.setIs24HourView(true);
        repeatTimePicker.setCurrentHour(repeatHour);
        repeatTimePicker.setCurrentMinute(repeatMinute);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle("Minimium 4 hours")
                .setNegativeButton(android.R.string.cancel, null)
                .setView(repeatTimePicker)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                repeatHour=repeatTimePicker.getCurrentHour();
                                repeatMinute=repeatTimePicker.getCurrentMinute();
                                // Only the in-memory fields and the label change here; save_done
                                // writes repeat_hour and repeat_min.
                                repeatTimeButton.setText(repeatHour + " hours " + repeatMinute + " minutes");
                            }
                        });
        dialog = builder1.create();
        dialog.show();
    }

    /**
     * Leaves without saving. It releases the lock, then either confirms that the existing widget
     * keeps running or, on a first-time setup, overwrites the widget with a DISABLED message.
     * Finally it shows the loaded ad or falls back to default back handling; both end the
     * activity. saved stays false, so onDestroy still frees the widget id.
     */
    @Override
    public void onBackPressed() {
        //Release the service lock; if no widget exists yet, mark the new one as disabled
        controlEditor.putBoolean("serviceLock", false);
        controlEditor.commit();
        if (existingWidgetType!=-1)
        {
            statusToast = Toast.makeText(getApplicationContext(), "fare monitor activated...", Toast.LENGTH_SHORT);
            statusToast.setGravity(Gravity.CENTER, 0, 0);
            statusToast.show();
        }
        else
        {
            // Layout 0 is built first so that type -1 still gets views; types 0 to 3 replace it
            // with their own layout.
            widgetViews = new RemoteViews(getPackageName(), R.layout.widget_layout0);
            switch (widgetType)
            {
                case 0: widgetViews = new RemoteViews(getPackageName(), R.layout.widget_layout0); break;
                case 1: widgetViews = new RemoteViews(getPackageName(), R.layout.widget_layout1); break;
                case 2:widgetViews = new RemoteViews(getPackageName(), R.layout.widget_layout2); break;
                case 3:widgetViews = new RemoteViews(getPackageName(), R.layout.widget_layout3); break;
            }
            // These three view ids are set on whichever layout was chosen, so each widget layout
            // must contain them for the update to apply.
            widgetViews.setTextViewText(R.id.dateview, "DISABLED");
            widgetViews.setTextViewText(R.id.alertview_0, "Remove this now");
            widgetViews.setTextViewText(R.id.priceview_0, "to avoid error!");
            AppWidgetManager widgetMgr = AppWidgetManager.getInstance(WidgetCfgActivity.this);
            widgetMgr.updateAppWidget(widgetId, widgetViews);
        }

        // If the ad is loaded, its close listener finishes the activity; otherwise
        // super.onBackPressed finishes it at once.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();} else {super.onBackPressed();
        }
    }

    /**
     * Gathers every visible route field into the shared settingsEditor, then checks them in a
     * fixed order: at least one enabled route, distinct airports, date order, then the minimum
     * interval. The first failing check shows one error dialog and returns to the screen with
     * nothing committed. The staged values stay in the editor until a later commit through it. On
     * success it commits, starts the provider's update service, and then either completes a new
     * widget or reschedules the existing one.
     */
    public void save_done(View v) {
        int repeatDays;
        Boolean enabled0=false, enabled1=false, enabled2=false, enabled3=false;
        Boolean return0=false,return1=false, return2=false, return3=false;

        // Calendars of routes beyond the layout stay null. The checks below touch a calendar only
        // after its enabled flag is true, and that flag can be true only for routes that are
        // shown.
        Calendar departCal0 = null;
        Calendar returnCal0 = null;
        Calendar departCal1 = null;
        Calendar returnCal1 = null;
        Calendar departCal2 = null;
        Calendar returnCal2 = null;
        Calendar departCal3 = null;
        Calendar returnCal3 = null;

        final EditText routePriceTarget0 = (EditText) findViewById(R.id.st_price_target);
        final CheckBox routeCheckBox0= (CheckBox) findViewById(R.id.st_checkbox);
        final CheckBox routeReturnBox0= (CheckBox) findViewById(R.id.st_returnBox);

        final EditText repeatDayField=(EditText)findViewById(R.id.repeat_day);

        // Repeat days are read from the text field at save time, while the hours and minutes are
        // already held from the picker.
        repeatDays=FareFormatter.toInt(repeatDayField.getText().toString());
        enabled0=routeCheckBox0.isChecked();
        return0=routeReturnBox0.isChecked();

        // Route 0 is written for every widget type because every layout contains it.
        settingsEditor.putString("curr0", route0Currency);
        settingsEditor.putString("from0_name", route0FromName);
        settingsEditor.putString("to0_name", route0ToName);
        settingsEditor.putInt("day0", route0DepartDay);
        settingsEditor.putInt("month0", route0DepartMonth);
        // Each date is also stored as FareFormatter.twoDigits and monthName strings under the _dd
        // and _str keys, next to the integer day, month and year.
        settingsEditor.putString("day0_dd", FareFormatter.twoDigits(route0DepartDay));
        settingsEditor.putString("month0_dd", FareFormatter.twoDigits(route0DepartMonth));
        settingsEditor.putString("month0_str", FareFormatter.monthName(route0DepartMonth, getApplicationContext()));
        settingsEditor.putInt("year0", route0DepartYear);
        settingsEditor.putInt("dayRet0", route0ReturnDay);
        settingsEditor.putInt("monthRet0", route0ReturnMonth);
        settingsEditor.putString("dayRet0_dd", FareFormatter.twoDigits(route0ReturnDay));
        settingsEditor.putString("monthRet0_dd", FareFormatter.twoDigits(route0ReturnMonth));
        settingsEditor.putString("monthRet0_str", FareFormatter.monthName(route0ReturnMonth, getApplicationContext()));
        settingsEditor.putInt("yearRet0", route0ReturnYear);
        // Calendar.getInstance carries the current time of day, and departCal0 is created before
        // returnCal0, so its time is never later. On equal dates after() is therefore false, and a
        // same-day return passes the check.
        departCal0=Calendar.getInstance();
        departCal0.set(Calendar.YEAR, route0DepartYear);
        departCal0.set(Calendar.MONTH, route0DepartMonth-1);
        departCal0.set(Calendar.DATE, route0DepartDay);
        returnCal0=Calendar.getInstance();
        returnCal0.set(Calendar.YEAR, route0ReturnYear);
        returnCal0.set(Calendar.MONTH, route0ReturnMonth-1);
        returnCal0.set(Calendar.DATE, route0ReturnDay);
        settingsEditor.putBoolean("Enable_0", enabled0);
        settingsEditor.putBoolean("Return_0", return0);
        settingsEditor.putInt("PriceTr_0", FareFormatter.toInt(routePriceTarget0.getText().toString()));

        // Route 1 is read only when its views exist; for smaller layouts its earlier keys in
        // settings are left as they were.
        if (widgetType>0) {
            final EditText routePriceTarget1 = (EditText) findViewById(R.id.nd_price_target);
            final CheckBox routeCheckBox1= (CheckBox) findViewById(R.id.nd_checkbox);
            final CheckBox routeReturnBox1= (CheckBox) findViewById(R.id.nd_returnBox);

            enabled1=routeCheckBox1.isChecked();
            return1=routeReturnBox1.isChecked();

            settingsEditor.putString("curr1", route1Currency);
            settingsEditor.putString("from1_name", route1FromName);
            settingsEditor.putString("to1_name", route1ToName);
            settingsEditor.putInt("day1", route1DepartDay);
            settingsEditor.putInt("month1", route1DepartMonth);
            settingsEditor.putString("day1_dd", FareFormatter.twoDigits(route1DepartDay));
            settingsEditor.putString("month1_dd", FareFormatter.twoDigits(route1DepartMonth));
            settingsEditor.putString("month1_str", FareFormatter.monthName(route1DepartMonth, getApplicationContext()));
            settingsEditor.putInt("year1", route1DepartYear);
            settingsEditor.putInt("dayRet1", route1ReturnDay);
            settingsEditor.putInt("monthRet1", route1ReturnMonth);
            settingsEditor.putString("dayRet1_dd", FareFormatter.twoDigits(route1ReturnDay));
            settingsEditor.putString("monthRet1_dd", FareFormatter.twoDigits(route1ReturnMonth));
            settingsEditor.putString("monthRet1_str", FareFormatter.monthName(route1ReturnMonth, getApplicationContext()));
            settingsEditor.putInt("yearRet1", route1ReturnYear);
            departCal1=Calendar.getInstance();
            departCal1.set(Calendar.YEAR, route1DepartYear);
            departCal1.set(Calendar.MONTH, route1DepartMonth-1);
            departCal1.set(Calendar.DATE, route1DepartDay);
            returnCal1=Calendar.getInstance();
            returnCal1.set(Calendar.YEAR, route1ReturnYear);
            returnCal1.set(Calendar.MONTH, route1ReturnMonth-1);
            returnCal1.set(Calendar.DATE, route1ReturnDay);
            settingsEditor.putBoolean("Enable_1", enabled1);
            settingsEditor.putBoolean("Return_1", return1);
            settingsEditor.putInt("PriceTr_1", FareFormatter.toInt(routePriceTarget1.getText().toString()));
        }

        // Route 2 is staged only for layouts 2 and 3, in the same way as route 1.
        if (widgetType>1) {
            final EditText routePriceTarget2 = (EditText) findViewById(R.id.rd_price_target);
            final CheckBox routeCheckBox2= (CheckBox) findViewById(R.id.rd_checkbox);
            final CheckBox routeReturnBox2= (CheckBox) findViewById(R.id.rd_returnBox);

            enabled2=routeCheckBox2.isChecked();
            return2=routeReturnBox2.isChecked();

            settingsEditor.putString("curr2", route2Currency);
            settingsEditor.putString("from2_name", route2FromName);
            settingsEditor.putString("to2_name", route2ToName);
            settingsEditor.putInt("day2", route2DepartDay);
            settingsEditor.putInt("month2", route2DepartMonth);
            settingsEditor.putString("day2_dd", FareFormatter.twoDigits(route2DepartDay));
            settingsEditor.putString("month2_dd", FareFormatter.twoDigits(route2DepartMonth));
            settingsEditor.putString("month2_str", FareFormatter.monthName(route2DepartMonth, getApplicationContext()));
            settingsEditor.putInt("year2", route2DepartYear);
            settingsEditor.putInt("dayRet2", route2ReturnDay);
            settingsEditor.putInt("monthRet2", route2ReturnMonth);
            settingsEditor.putString("dayRet2_dd", FareFormatter.twoDigits(route2ReturnDay));
            settingsEditor.putString("monthRet2_dd", FareFormatter.twoDigits(route2ReturnMonth));
            settingsEditor.putString("monthRet2_str", FareFormatter.monthName(route2ReturnMonth, getApplicationContext()));
            settingsEditor.putInt("yearRet2", route2ReturnYear);
            departCal2=Calendar.getInstance();
            departCal2.set(Calendar.YEAR, route2DepartYear);
            departCal2.set(Calendar.MONTH, route2DepartMonth-1);
            departCal2.set(Calendar.DATE, route2DepartDay);
            returnCal2=Calendar.getInstance();
            returnCal2.set(Calendar.YEAR, route2ReturnYear);
            returnCal2.set(Calendar.MONTH, route2ReturnMonth-1);
            returnCal2.set(Calendar.DATE, route2ReturnDay);
            settingsEditor.putBoolean("Enable_2", enabled2);
            settingsEditor.putBoolean("Return_2", return2);
            settingsEditor.putInt("PriceTr_2", FareFormatter.toInt(routePriceTarget2.getText().toString()));
        }

        // Route 3 is staged only for layout 3.
        if (widgetType>2) {
            final EditText routePriceTarget3 = (EditText) findViewById(R.id.th_price_target);
            final CheckBox routeCheckBox3= (CheckBox) findViewById(R.id.th_checkbox);
            final CheckBox routeReturnBox3= (CheckBox) findViewById(R.id.th_returnBox);

            enabled3=routeCheckBox3.isChecked();
            return3=routeReturnBox3.isChecked();

            settingsEditor.putString("curr3", route3Currency);
            settingsEditor.putString("from3_name", route3FromName);
            settingsEditor.putString("to3_name", route3ToName);
            settingsEditor.putInt("day3", route3DepartDay);
            settingsEditor.putInt("month3", route3DepartMonth);
            settingsEditor.putString("day3_dd", FareFormatter.twoDigits(route3DepartDay));
            settingsEditor.putString("month3_dd", FareFormatter.twoDigits(route3DepartMonth));
            settingsEditor.putString("month3_str", FareFormatter.monthName(route3DepartMonth, getApplicationContext()));
            settingsEditor.putInt("year3", route3DepartYear);
            settingsEditor.putInt("dayRet3", route3ReturnDay);
            settingsEditor.putInt("monthRet3", route3ReturnMonth);
            settingsEditor.putString("dayRet3_dd", FareFormatter.twoDigits(route3ReturnDay));
            settingsEditor.putString("monthRet3_dd", FareFormatter.twoDigits(route3ReturnMonth));
            settingsEditor.putString("monthRet3_str", FareFormatter.monthName(route3ReturnMonth, getApplicationContext()));
            settingsEditor.putInt("yearRet3", route3ReturnYear);
            departCal3=Calendar.getInstance();
            departCal3.set(Calendar.YEAR, route3DepartYear);
            departCal3.set(Calendar.MONTH, route3DepartMonth-1);
            departCal3.set(Calendar.DATE, route3DepartDay);
            returnCal3=Calendar.getInstance();
            returnCal3.set(Calendar.YEAR, route3ReturnYear);
            returnCal3.set(Calendar.MONTH, route3ReturnMonth-1);
            returnCal3.set(Calendar.DATE, route3ReturnDay);
            settingsEditor.putBoolean("Enable_3", enabled3);
            settingsEditor.putBoolean("Return_3", return3);
            settingsEditor.putInt("PriceTr_3", FareFormatter.toInt(routePriceTarget3.getText().toString()));
        }

        // Timing values are staged for every layout and committed together with the routes only
        // when all checks pass.
        settingsEditor.putString("checkhour_str_ui", checkHourText);
        settingsEditor.putString("checkmin_str_ui", checkMinuteText);
        settingsEditor.putString("checkampm_ui", checkAmPm);
        settingsEditor.putInt("hour", checkHour);
        settingsEditor.putInt("minute", checkMinute);
        settingsEditor.putInt("repeat_hour", repeatHour);
        settingsEditor.putInt("repeat_min", repeatMinute);
        settingsEditor.putInt("repeat_day", repeatDays);
        // Without any enabled route, the final else shows an error and nothing else is checked.
        if ((enabled0)||(enabled1)||(enabled2)||(enabled3)) {

            // Equal airports are rejected only on enabled routes; a disabled route may keep any
            // pair.
            if (((enabled0) && (route0FromIndex == route0ToIndex)) ||
                    ((enabled1) && (route1FromIndex == route1ToIndex)) ||
                    ((enabled2) && (route2FromIndex == route2ToIndex)) ||
                    ((enabled3) && (route3FromIndex == route3ToIndex))) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Error!")
                        .setMessage("Origin and Destination airport cannot be the same!")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            // OK only closes the dialog; the user stays on the screen with all
                            // inputs intact.
                            public void onClick(DialogInterface dialog, int id) {
                                //do nothing
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
                dialog.show();
            } else if (((enabled0) && (return0) && (departCal0.after(returnCal0))) ||
                    ((enabled1) && (return1) && (departCal1.after(returnCal1))) ||
                    ((enabled2) && (return2) && (departCal2.after(returnCal2))) ||
                    ((enabled3) && (return3) && (departCal3.after(returnCal3)))) {
                // Reached when an enabled route with its return box checked returns before it
                // departs; routes without the return box skip the date check.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Error!")
                        .setMessage("Return date cannot be earlier than depature date!")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //do nothing
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
                dialog.show();
            } else if ((repeatDays==0)&&(repeatHour<4)) {
                // Reached when no whole repeat days are set and the hours are below 4. For
                // example, 0 days 3 h 59 min is refused, while 0 days 4 h 0 min or 1 day 1 h pass.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Error!")
                        .setMessage("To avoid overloading network server, maximum update frequency is limited to every 4 hours.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                //do nothing
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
                dialog.show();
            } else {


                // This is the only commit of the staged settings, so every value put above reaches
                // disk only here.
                settingsEditor.commit();

                //Release the service lock
                controlEditor.putBoolean("serviceLock", false);
                controlEditor.commit();
                statusToast = Toast.makeText(getApplicationContext(), "fare monitor activated...",
                        Toast.LENGTH_SHORT);
                statusToast.setGravity(Gravity.CENTER, 0, 0);
                statusToast.show();


                // An empty result intent; only the new-widget branch adds the widget id to it.
                Intent routeSettingsUIIntent = new Intent();

                // Starts the update service of the provider that matches the layout, for the id
                // under currWidgetID or, if none is stored, the id from this launch; an unknown
                // type uses provider 0.
                switch (widgetType)
                {
                    case 0: default:
                        MyWidgetProvider0.startUpdateService(getApplicationContext(),
                                controlPrefs.getInt("currWidgetID", widgetId));break;

                    case 1:
                        MyWidgetProvider1.startUpdateService(getApplicationContext(),
                                controlPrefs.getInt("currWidgetID", widgetId));break;

                    case 2:
                        MyWidgetProvider2.startUpdateService(getApplicationContext(),
                                controlPrefs.getInt("currWidgetID", widgetId));break;

                    case 3:
                        MyWidgetProvider3.startUpdateService(getApplicationContext(),
                                controlPrefs.getInt("currWidgetID", widgetId));break;
                }
                // A non-zero id means a newly placed widget is being configured. An id of 0 means
                // the screen was opened without one, so the already registered widget is
                // rescheduled instead.
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {

                    switch (widgetType)
                    {
                        case 0: default:
                            // The third argument is true on this first-setup branch and false on
                            // the rescheduling branch below.
                            MyWidgetProvider0.scheduleAlarm(getApplicationContext(), widgetId, true, timeChanged);
                            // Recording the type under widget_exist is what makes onCreate block a
                            // second widget later.
                            controlEditor.putInt("widget_exist", 0);
                            break;

                        case 1:
                            MyWidgetProvider1.scheduleAlarm(getApplicationContext(), widgetId, true, timeChanged);
                            controlEditor.putInt("widget_exist", 1);
                            break;

                        case 2:
                            MyWidgetProvider2.scheduleAlarm(getApplicationContext(), widgetId, true, timeChanged);
                            controlEditor.putInt("widget_exist", 2);
                            break;

                        case 3:
                            MyWidgetProvider3.scheduleAlarm(getApplicationContext(), widgetId, true, timeChanged);
                            controlEditor.putInt("widget_exist", 3);
                            break;
                    }
                    // currWidgetID takes the new id and the parked widgetId is reset to 0, so a
                    // later launch without extras reaches the rescheduling branch.
                    controlEditor.putInt("currWidgetID", widgetId);
                    controlEditor.putInt("widgetId", 0);
                    controlEditor.commit();
                    routeSettingsUIIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                    // Setting RESULT_OK with the id and saved to true before finish keeps
                    // onDestroy from deleting the widget just configured.
                    setResult(RESULT_OK, routeSettingsUIIntent);
                    saved=true;
                    // This branch finishes directly and never shows the ad.
                    finish();
                }else{

                    switch (widgetType)
                    {
                        case 0: default:
                            // Reschedules the widget stored under currWidgetID, or id 0 if none is
                            // stored.
                            MyWidgetProvider0.scheduleAlarm(getApplicationContext(), controlPrefs.getInt(
                                    "currWidgetID", 0), false, timeChanged);
                            break;
                        case 1: MyWidgetProvider1.scheduleAlarm(getApplicationContext(), controlPrefs.getInt(
                                "currWidgetID", 0), false, timeChanged);
                            break;
                        case 2: MyWidgetProvider2.scheduleAlarm(getApplicationContext(), controlPrefs.getInt(
                                "currWidgetID", 0), false, timeChanged);
                            break;
                        case 3: MyWidgetProvider3.scheduleAlarm(getApplicationContext(), controlPrefs.getInt(
                                "currWidgetID", 0), false, timeChanged);
                            break;
                    }

                    setResult(RESULT_OK, routeSettingsUIIntent);
                    // saved must be true before the ad is shown, because the ad's close listener
                    // finishes the activity and onDestroy checks this flag.
                    saved=true;
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();} else {finish();
                    }
                }
            }
        }else{
            // Reached when every visible route is unchecked; nothing is committed and the lock
            // stays set until stop or back.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Error!")
                    .setMessage("Please enable at least one route.")
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            //do nothing
                            dialog.cancel();
                        }
                    });
            dialog = builder.create();
            dialog.show();
        }
    }
}
