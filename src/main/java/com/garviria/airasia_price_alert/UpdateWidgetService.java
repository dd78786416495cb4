/*
 * Keeps home-screen fare widgets current. For each widget id in the incoming intent, it reads up
 * to four saved route slots from the "settings" preferences and downloads the flight search page
 * for each enabled slot. It then scans that page's lines for a flight-time row followed by a fare
 * row. The cheapest fare, or the cheapest outbound plus the cheapest return fare, is drawn on the
 * widget, each enabled slot's text file "result0" to "result3" is rewritten with the parsed rows,
 * and one notification is raised when a slot's total is at or below its saved threshold.
 * fetchFlightLines does the two-step download and shares the url, connection, reader, line and
 * watchdog fields with onHandleIntent, so the requests must run one after another on the service's
 * worker thread. After drawing, a status line and an IP geolocation lookup refresh the "services"
 * preferences, whose flags later passes show in the date line and the slot 0 views.
 */
package com.garviria.airasia_price_alert;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

/**
 * IntentService hands each start intent to onHandleIntent on one background worker thread, one
 * intent at a time, so the fields below are only touched from that thread, apart from timedOut,
 * which the watchdog threads also write.
 */
public class UpdateWidgetService extends IntentService
{
	/**
	 * The string given to the superclass names the worker thread; Android creates services through
	 * a public no-argument constructor, so this one must stay.
	 */
	public UpdateWidgetService() {
        super("UpdateWidgetService");
    }
	
	/**
	 * Returns the smallest value by one linear scan; an empty list yields Integer.MAX_VALUE, which
	 * is why each caller checks isEmpty before calling it. Example: [1250, 980, 1100] keeps 1250,
	 * then 980, then stays at 980.
	 */
	public static int min(List<Integer> prices)
	{
	    int min = Integer.MAX_VALUE;
	
	    for (final Integer fare : prices)
	    {
	        // Unboxes each entry; a null element in the list would throw NullPointerException
	        // here.
	        final int price = fare.intValue();
	        min = (price < min) ? price : min;
	    }
	    return min;
	}
	
	/**
	 * Request state shared by fetchFlightLines and the status and geolocation requests in
	 * onHandleIntent; each request overwrites these fields, so nothing may rely on values left by
	 * an earlier request.
	 */
	URL url;
	HttpsURLConnection httpsConnection;
	HttpURLConnection httpConnection;
	BufferedReader reader;
	String line;
	CookieManager cookieManager;
	
	String[] emptyStrings = new String[0];
	
	/**
	 * Set to false before each request and to true by that request's watchdog after 50 seconds;
	 * the requesting thread reads it after getResponseCode and before each line it reads, so a
	 * slow reply is abandoned only at those checkpoints.
	 */
	Boolean timedOut;
	/**
	 * A new watchdog thread is started for every request and interrupted when the request
	 * finishes, which ends its sleep early so the flag stays false.
	 */
	Thread watchdogThread;
	/**
	 * Matcher reused for the status line and the geolocation reply.
	 */
	Matcher matcher;
	
	// Sets the timeout flag after 50 seconds; the requests check it while reading
	class TimeoutWatchdog implements Runnable
	{
		Thread mainThread;
		public TimeoutWatchdog(Thread mainThread) { this.mainThread = mainThread; }
		
		/**
		 * Sleeps 50 000 ms, the same span as the connect and read timeouts, then raises the flag;
		 * an interrupt during the sleep lands in the empty catch, so a request that finishes in
		 * time leaves timedOut false.
		 */
		@Override
		public void run ()
		{
			try
			{
				Thread.sleep (50000);
				timedOut = true;
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Downloads the search page in two GET requests and returns its lines in order. The first
	 * request, to the site root, only gathers Set-Cookie headers into a fresh cookie store. The
	 * second builds the search URL from the route codes, the departure date as year-month-day, an
	 * optional return date and the currency code, sends the stored cookies and reads the gzip body
	 * line by line. A non-200 reply yields an empty list, as does any exception, so callers treat
	 * an empty result as a failed attempt.
	 */
	List<String> fetchFlightLines(String inCurrency, String inFrom, String inTo, String inDepMonth, String inDepDate, String inDepYear, String inRetMonth, String inRetDate, String inRetYear, boolean isRetTrip)
	{
		List<String> flightLines = new ArrayList<String>();

		// A new cookie manager on every call, so cookies gathered on one fetch are not sent with
		// the next.
		cookieManager = new CookieManager();
		
		try
		{
			// This request exists only to obtain session cookies; its body is never read.
			url = new URL("https://booking.airasia.com");
			httpsConnection = (HttpsURLConnection) url.openConnection();
			httpsConnection.setRequestMethod("GET");
			httpsConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.124 Safari/537.36");
			httpsConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			httpsConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.8`");
			httpsConnection.setRequestProperty("Connection", "keep-alive");
			httpsConnection.setRequestProperty("Accept-Encoding", "gzip");
			httpsConnection.setRequestProperty("Host", "booking.airasia.com");
			
			// Connect and read timeouts of 50 000 ms bound how long the blocking calls below can
			// wait; the watchdog only adds a flag for the same span.
			httpsConnection.setConnectTimeout(50000);
			httpsConnection.setReadTimeout(50000);
			
			// The flag is cleared before the watchdog starts, so a true left by an earlier request
			// cannot cancel this one.
			timedOut = false;
			watchdogThread = new Thread(new TimeoutWatchdog(Thread.currentThread()));
			watchdogThread.start();
			
			// getResponseCode sends the request and blocks until the status line arrives; cookies
			// are kept only from a 200 reply that came back before the watchdog fired.
			if (httpsConnection.getResponseCode() == HttpURLConnection.HTTP_OK && timedOut == false)
			{
				if (httpsConnection.getHeaderFields().containsKey("Set-Cookie"))
				{
					List<String> cookieHeaders = httpsConnection.getHeaderFields().get("Set-Cookie");
					for (String eachHeader : cookieHeaders)
					{
						// HttpCookie.parse returns a list because one header may hold several
						// cookies; only the first is kept, stored without a URI, since all cookies
						// here come from the one host.
						cookieManager.getCookieStore().add(null,  HttpCookie.parse(eachHeader).get(0));
					}
				}
			}
			// Interrupting ends the watchdog's sleep so it exits without touching the flag;
			// disconnect releases this connection before the search request opens a new one.
			watchdogThread.interrupt();
			httpsConnection.disconnect();
			
			// A return search adds the second date as dd2 and r=true; otherwise both forms send
			// the same fixed parameters. Values are concatenated without URL encoding. Example:
			// from AAA, to BBB, year Y, month M, day D gives o1=AAA&d1=BBB&dd1=Y-M-D.
			if (isRetTrip)
				url = new URL("https://booking.airasia.com/Flight/Select?o1="+inFrom+"&d1="+inTo+"&dd1="+inDepYear+"-"+inDepMonth+"-"+inDepDate+"&dd2="+inRetYear+"-"+inRetMonth+"-"+inRetDate+"&r=true&ADT=1&CHD=0&inl=0&s=true&mon=true&cc="+inCurrency);
			else
				url = new URL("https://booking.airasia.com/Flight/Select?o1="+inFrom+"&d1="+inTo+"&dd1="+inDepYear+"-"+inDepMonth+"-"+inDepDate+"&ADT=1&CHD=0&inl=0&s=true&mon=true&cc="+inCurrency);
			httpsConnection = (HttpsURLConnection) url.openConnection();
			// setFollowRedirects is static and sets the default for every HttpURLConnection
			// created afterwards in the process; the instance call below sets it for this
			// connection alone.
			HttpsURLConnection.setFollowRedirects(true);
			httpsConnection.setRequestMethod("GET");
			httpsConnection.setUseCaches(false);
			httpsConnection.setInstanceFollowRedirects(true);
			httpsConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.124 Safari/537.36");
			httpsConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
			httpsConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.8`");
			httpsConnection.setRequestProperty("Connection", "keep-alive");
			// Asking for gzip matters here because the body is always wrapped in GZIPInputStream
			// below; a reply that is not gzip makes that constructor throw, and the method then
			// returns an empty list.
			httpsConnection.setRequestProperty("Accept-Encoding", "gzip");
			// Sends back the cookies from the first request, each rendered by HttpCookie.toString
			// and joined with "; " into one Cookie header; with no cookies the header value is
			// empty.
			httpsConnection.setRequestProperty("Cookie", TextUtils.join("; ", cookieManager.getCookieStore().getCookies()));
			httpsConnection.setRequestProperty("Host", "booking.airasia.com");
			httpsConnection.setRequestProperty("Referer", "https://booking.airasia.com/");
			
			httpsConnection.setConnectTimeout(50000);
			httpsConnection.setReadTimeout(50000);
			
			timedOut = false;
			watchdogThread = new Thread(new TimeoutWatchdog(Thread.currentThread()));
			watchdogThread.start();
			
			// Only a 200 reply is read; any other status leaves the list empty, which the caller
			// counts as a failed attempt.
			if (httpsConnection.getResponseCode() == HttpURLConnection.HTTP_OK && timedOut == false)
			{
				reader = new BufferedReader(new InputStreamReader (new GZIPInputStream (httpsConnection.getInputStream())));
				// The loop ends at end of stream or once the watchdog has raised the flag; lines
				// read before that point stay in the list and are returned as they are.
				while((line = reader.readLine()) != null && timedOut == false)
				{
					flightLines.add(line);
				}		
				reader.close();
			}
			watchdogThread.interrupt();
			httpsConnection.disconnect();
		}
		catch (Exception e)
		{
			// A page cut short is no result: the caller tries again or shows the error.
			if (watchdogThread != null) watchdogThread.interrupt();
			if (httpsConnection != null) httpsConnection.disconnect();
			// Clearing discards the lines read before the exception, so a failure looks to the
			// caller exactly like a non-200 reply.
			flightLines.clear();
		}
		return flightLines;
	}
	
	
    /**
     * Runs one full pass per widget id. A pass skips the id if the control lock is set, picks the
     * layout kind and shows "Updating ...". It then fills the route slots that layout shows, from
     * slot 3 down to slot 0, each with up to three download attempts. After the slots it applies
     * any server message, stamps the date line, pushes the views, commits the alert styles,
     * notifies if a slot hit its threshold, and finally refreshes the status and location values
     * in "services".
     */
    @Override
    public void onHandleIntent(Intent intent) {
        RemoteViews updateViews = null;
        
        AppWidgetManager appWidgetManager =AppWidgetManager.getInstance(getApplicationContext());
        
        // Get all ids
        int[] appWidgetIds = intent.getIntArrayExtra(
                AppWidgetManager.EXTRA_APPWIDGET_IDS);

        
		// "settings" holds each slot's route, dates, threshold and alert style; "services" holds
		// status flags, the server message and location. Both editors are created once here and
		// committed inside the loop, so edits made for one widget id are saved before the next id
		// is handled.
		SharedPreferences AKPAPreferences = getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences AKPAServices = getSharedPreferences("services", Context.MODE_PRIVATE);
		SharedPreferences.Editor AKPAServicesEditor = AKPAServices.edit();
		SharedPreferences.Editor AKPAPreferencesEditor = AKPAPreferences.edit();

		// The array from the intent is iterated directly, so the intent must carry
		// EXTRA_APPWIDGET_IDS.
		for (int appWidgetId : appWidgetIds)
		{
            SharedPreferences control = getSharedPreferences("control", Context.MODE_PRIVATE);
            // The lock defaults to true, so when the "control" file has no serviceLock entry, no
            // widget is refreshed.
            if (control.getBoolean("serviceLock", true))
            {
                continue;
            }
	        // The layout kind comes from one shared key rather than from the widget id, so every
	        // id in the array gets the same layout and slots; the -1 default leads to the skip in
	        // the layout choice below.
	        int widgetKey = control.getInt("widget_exist", -1);
	        
	        int connAttempts = 0;
			String line;
			int i = 0;
			String directionPrefix = "";
			String departTime = "";
			String arriveTime = "";
			String alertTextDate = "";
	        
	        // Declared per widget but shared by all slots; each enabled slot clears them before
	        // its fetch.
	        List<Integer> outboundPrices = new ArrayList<Integer>();
	        List<Integer> returnPrices = new ArrayList<Integer>();
	        List<String> flightLines = new ArrayList<String>();
	        
	    	boolean isRetTrip = false;
	        int priceTr;
	        String totalPrice = "";

	        boolean enableRoutine;
	        // Raised by any slot whose total is at or below its threshold, so several slots
	        // alerting in one pass still give a single notification.
	        boolean sendNotice = false;
	        
	        String fromFull = null;
	        String toFull = null;
	        String currFull = null;
	        
	        String fromCode = null;
	        String toCode = null;
	        String currCode = null;
	        // Captures the three capital letters after a final " - ": "Some Place - ABC" gives
	        // "ABC", and a name not ending that way gives no match.
	        Pattern currPattern = Pattern.compile(" - ([A-Z][A-Z][A-Z])$");
	        
	        Matcher matcher1 = null;
	        Matcher matcher2 = null;
	        Matcher matcherFlight = null;
	        
	        BufferedWriter writer = null;
	        
	        BufferedReader reader;
	        
	        // Tapping the widget opens WidgetCfgActivity; request code 0 with no flags means every
	        // layout's click target resolves to the same pending intent.
	        Intent intentClicked = new Intent(getApplicationContext(), WidgetCfgActivity.class);
	        
            // The date part of the date line: day, short month name and four-digit year.
            DateFormat dateFormatter = new SimpleDateFormat("dd-MMM-yyyy");
            Date now;
            // KK prints the hour as 0 to 11, so noon and midnight come out as 00; the replace
            // before the date line turns that into 12, so half past noon formats as "00:30PM" and
            // is shown as "12:30PM".
            DateFormat timeFormatter = new SimpleDateFormat("KK:mmaa");

	        
	        // Groups thousands and drops any fraction: 2230 prints as "2,230" and 1234567 as
	        // "1,234,567".
	        DecimalFormat decimalFormat = new DecimalFormat("###,###,###");
	        
	        // Each layout kind has its own layout and root view id, and the click target must be
	        // set on that root, so the id differs per branch.
	        if (widgetKey == 0)
	        {
	        	updateViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout0);
		        updateViews.setOnClickPendingIntent(R.id.widget_layout0_id, PendingIntent.getActivity(getApplicationContext(), 0, intentClicked, 0));
	        }
	        else
	        if (widgetKey == 1)
	        {
	        	updateViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout1);
		        updateViews.setOnClickPendingIntent(R.id.widget_layout1_id, PendingIntent.getActivity(getApplicationContext(), 0, intentClicked, 0));
	        }
	        else
	        if (widgetKey == 2)
	        {
	        	updateViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout2);
		        updateViews.setOnClickPendingIntent(R.id.widget_layout2_id, PendingIntent.getActivity(getApplicationContext(), 0, intentClicked, 0));
	        }
	        else
	        if (widgetKey == 3)
	        {
	        	updateViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget_layout3);
		        updateViews.setOnClickPendingIntent(R.id.widget_layout3_id, PendingIntent.getActivity(getApplicationContext(), 0, intentClicked, 0));
	        }
	        else
	        {
	        	// No saved widget type, so there is no layout to draw on.
	        	continue;
	        }
	        
	        // Pushing "Updating ..." before any download shows progress while fetches run, each of
	        // which can wait up to the timeouts; the same RemoteViews object then gathers the
	        // results and is pushed again after the slots.
	        updateViews.setTextViewText(R.id.dateview, "Updating ...");
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        	connAttempts = 0;
        	totalPrice = "";
	        
	        // Slots cascade by layout kind: kind k fills slots k down to 0, so kind 3 shows four
	        // routes and kind 0 shows only slot 0.
	        if (widgetKey == 3)
	        {
		        // A disabled slot skips the download entirely, and the else branch sets both of
		        // its views to empty text.
		        enableRoutine = AKPAPreferences.getBoolean("Enable_3", false);
		        if (enableRoutine)
		        {
		        	// Compared with the cheapest total; the default 0 never triggers for a
		        	// positive fare.
		        	priceTr = AKPAPreferences.getInt("PriceTr_3", 0);
		        	
		        	// Resets the per-slot state so the lists and text from the previous slot do
		        	// not mix into this one.
		        	isRetTrip = false;
		        	outboundPrices.clear();
		        	returnPrices.clear();
		        	flightLines.clear();
		        	totalPrice = "";
		        	// The year is stored as an int and the other date parts as strings; month3_dd
		        	// and day3_dd go into the search URL, while month3_str goes only into the
		        	// result file and the label.
		        	String depYear_s = Integer.toString(AKPAPreferences.getInt("year3", 0));
		        	String depMonth_s = AKPAPreferences.getString("month3_dd", null);
		        	String depMonth_str = AKPAPreferences.getString("month3_str", null);
		        	String depDate_s = AKPAPreferences.getString("day3_dd", null);
		        	String retYear_s = Integer.toString(AKPAPreferences.getInt("yearRet3", 0));
		        	String retMonth_s = AKPAPreferences.getString("monthRet3_dd", null);
		        	String retMonth_str = AKPAPreferences.getString("monthRet3_str", null);
		        	String retDate_s = AKPAPreferences.getString("dayRet3_dd", null);
		        	// matched turns true as soon as the page yields any line; matchedLine marks
		        	// that a time row was seen and its fare row is still awaited.
		        	boolean matched = false;
		        	int matchedLine = 0;

		            isRetTrip = AKPAPreferences.getBoolean("Return_3", false);
		        	fromFull = AKPAPreferences.getString("from3_name", null);
		        	toFull = AKPAPreferences.getString("to3_name", null);
		            currFull = AKPAPreferences.getString("curr3", null);
		            
		        	// The same " - XYZ" suffix rule takes the currency code from the saved
		        	// currency name; both the search URL and the fare pattern use it.
		        	matcherFlight = currPattern.matcher(currFull);
		        	matcher1 = currPattern.matcher(fromFull);
		        	matcher2 = currPattern.matcher(toFull);
		        	
		        	if (matcher1.find())
		        	{
		        		fromCode = matcher1.group(1);
		        	}
		        	if (matcher2.find())
		        	{
		        		toCode = matcher2.group(1);
		        	}
		        	if (matcherFlight.find())
		        	{
		        		currCode = matcherFlight.group(1);
		        	}
		        	
		        	// A fare row starts with optional spaces, a digit, a run of non-space
		        	// characters, a space and the currency code: "   1,234.00 XYZ" captures
		        	// "1,234.00".
		        	Pattern priceLinePattern = Pattern.compile("^\\s*(\\d\\S+) "+currCode);
		        	
		            // Up to three attempts. The loop breaks after the first attempt whose page had
		            // at least one line, and an exception moves on to the next attempt.
		            for (connAttempts = 0; connAttempts < 3; connAttempts++)
	            	{
		                try
		                {
			            	// MODE_PRIVATE truncates result3 on each attempt, so the file holds
			            	// only the latest attempt's header and rows; the header is origin,
			            	// destination, day, month name and year, plus a RET line for the
			            	// return leg.
			            	writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("result3", Context.MODE_PRIVATE)));
			            	writer.write(fromCode +" "+toCode+" "+depDate_s+" "+ depMonth_str +" "+ depYear_s+System.getProperty("line.separator"));
			            	if (isRetTrip)
			            		writer.write("RET " +toCode +" "+fromCode +" "+retDate_s +" "+retMonth_str+ " " +retYear_s +System.getProperty("line.separator"));
			        	
	            			// The fetch happens after the header is written, so a failed download
	            			// still leaves the header in the file for the error line appended
	            			// later.
	            			flightLines = fetchFlightLines(currCode, fromCode, toCode, depMonth_s, depDate_s, depYear_s, retMonth_s, retDate_s, retYear_s, isRetTrip);
			            	
			            	// Time rows look like "~FROM~nn/nn/nnnn HH:MM~TO~nn/nn/nnnn HH:MM".
			            	// The outbound pattern expects the saved origin first and the inbound
			            	// one the reverse, and each captures the departure and arrival times.
			            	Pattern outboundFlightPattern = Pattern.compile("\\~"+fromCode+"\\~\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d (\\d\\d:\\d\\d)"+"\\~"+toCode+"\\~\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d (\\d\\d:\\d\\d)");
				            Pattern inboundFlightPattern = Pattern.compile("\\~"+toCode+"\\~\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d (\\d\\d:\\d\\d)"+"\\~"+fromCode+"\\~\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d (\\d\\d:\\d\\d)");
					        	
				            // Scans lines in order as a small state machine: a time row records
				            // its times and direction, and the next fare row after it is credited
				            // to that flight.
				            for (i=0; i<flightLines.size(); i++)
	                    	{
	                    		line = flightLines.get(i);
	                    		// Any line at all sets matched, so it records that the page
	                    		// arrived, not that a flight was found; an empty page leaves it
	                    		// false and brings another attempt.
	                    		matched = true;
	                    		
				            matcherFlight = inboundFlightPattern.matcher(line);
				            matcher1 = outboundFlightPattern.matcher(line);
				            // Outbound is tried first, so a line matching both patterns counts as
				            // outbound. Example: "~AAA~nn/nn/nnnn 06:40~BBB~nn/nn/nnnn 09:15" with
				            // origin AAA gives departTime "0640", arriveTime "0915" and no prefix.
				            if (matcher1.find())
				            {
				            	departTime = matcher1.group(1).replace(":", "");
				            	arriveTime = matcher1.group(2).replace(":", "");
				            	directionPrefix = "";
				            	matchedLine = 1;
				            }
				            else if (matcherFlight.find())
				            {
				            	  departTime = matcherFlight.group(1).replace(":", "");
				            	  arriveTime = matcherFlight.group(2).replace(":", "");
				            	  directionPrefix = "RET ";
				            	  matchedLine = 1;
				            }
				            else if (matchedLine != 0)
				            {
				                matcherFlight = priceLinePattern.matcher(line);
		                		if (matcherFlight.find())
		                		{
		                			// Each priced flight becomes a row such as "0640 0915
		                			// 1,234.00" or "RET 0640 0915 1,234.00" in the result file,
		                			// with the fare kept as printed.
		                			writer.write(directionPrefix+departTime +" "+arriveTime+" "+ matcherFlight.group(1)+System.getProperty("line.separator"));
		                			// The fare becomes whole units by removing commas and a
		                			// trailing two-digit fraction: "1,234.00" turns into "1234"
		                			// and then 1234. A fare with any other fraction makes
		                			// Integer.valueOf throw, which ends the attempt in the catch
		                			// below.
		                			if (directionPrefix.contentEquals("RET "))
		                				returnPrices.add(Integer.valueOf(matcherFlight.group(1).replace(",", "").replaceFirst("\\.\\d\\d$", "")));
		                			else
		                				outboundPrices.add(Integer.valueOf(matcherFlight.group(1).replace(",", "").replaceFirst("\\.\\d\\d$", "")));
		                			matchedLine = 0;
	                			}
				            }
	                    	}	                    	
			            	// Closing flushes the rows before the loop may break; the summary step
			            	// below appends to the same file.
			            	writer.close();
			            	if (matched)
			            		break;
		                }
		                catch (Exception e)
		                {
		                	// Closes the failed attempt's file before the next attempt opens it again.
		                	try { if (writer != null) writer.close(); } catch (Exception closeError) {}
		                }
	            	}
		            // Summary step; a file error here is swallowed by the empty catch, leaving
		            // totalPrice as last assigned.
		            try
		            {
		            	// No lines after all attempts means the download failed: "error" is
		            	// appended after whatever header the last attempt wrote.
		            	if (matched == false)
		            	{
			            	writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("result3", Context.MODE_APPEND)));
			            	writer.write("error");
			            	writer.close();
			            	totalPrice = "Connection Error";
		            	}
		            	else if (isRetTrip)
		            	{
		            		// A return search needs fares in both directions; each missing
		            		// direction appends "noflight" or "RET noflight" on its own line.
		            		if (outboundPrices.isEmpty() || returnPrices.isEmpty())
		            		{
		            			writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("result3", Context.MODE_APPEND)));
		            			if (outboundPrices.isEmpty())
		            				writer.write("noflight"+System.getProperty("line.separator"));
		            			if (returnPrices.isEmpty())
		            				writer.write("RET noflight"+System.getProperty("line.separator"));
		            			writer.close();
		            			totalPrice = "No Flight/Sold Out";
		            		}
		            		else
		            		{
			            		// The total is the cheapest outbound plus the cheapest return
			            		// fare. Example: outbound [980, 1100] and return [1250] give 2230,
			            		// shown as "2,230 XYZ", and this alerts when PriceTr_3 is 2230 or
			            		// more.
			            		totalPrice = decimalFormat.format((min(outboundPrices)+min(returnPrices)))+" "+currCode;
			            		if ((min(outboundPrices)+min(returnPrices)) <= priceTr)
		            			{
			            			// The alert style goes into "settings" under keys ending in
			            			// the slot number and is committed after the slots; nothing in
			            			// this method resets these keys.
			            			AKPAPreferencesEditor.putInt("color3", 0xFFAA2222);
			            			AKPAPreferencesEditor.putInt("ButTextSize3", 18);
			            			AKPAPreferencesEditor.putInt("ButTextColor3", 0xFFF51010);
			            			AKPAPreferencesEditor.putInt("ButTextStyle3", 1);
			            			AKPAPreferencesEditor.putString("ButText3", "LOW PRICE ALERT!");
			            			sendNotice = true;
		            			}
		            		}
		            	}
		            	else
		            	{
		            		// One way: only outbound fares count, and when there are none,
		            		// "noflight" is appended without a line break.
		            		if (outboundPrices.isEmpty())
		            		{
		            			writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("result3", Context.MODE_APPEND)));
		            			writer.write("noflight");
		            			writer.close();
		            			totalPrice = "No Flight/Sold Out";
		            		}
		            		else
		            		{
			            		// Example: outbound [980, 1100] shows "980 XYZ" and alerts when
			            		// PriceTr_3 is 980 or more.
			            		totalPrice = decimalFormat.format(min(outboundPrices))+" "+currCode;
			            		if (min(outboundPrices) <= priceTr)
		            			{
			            			AKPAPreferencesEditor.putInt("color3", 0xFFAA2222);
			            			AKPAPreferencesEditor.putInt("ButTextSize3", 18);
			            			AKPAPreferencesEditor.putInt("ButTextColor3", 0xFFF51010);
			            			AKPAPreferencesEditor.putInt("ButTextStyle3", 1);
			            			AKPAPreferencesEditor.putString("ButText3", "LOW PRICE ALERT!");
			            			sendNotice = true;
		            			}
		            		}
		            	}
		            }
		            catch (Exception e) {}
		            // On a return trip the label is "FROM<>TO" followed by day and month name for
		            // both legs, separated by "/"; one way, it is "FROM >> TO day-month'" followed
		            // by the year string without its first two characters.
		            if (isRetTrip)
		        		alertTextDate = fromCode +"<>"+toCode+" "+depDate_s +depMonth_str+"/"+retDate_s+retMonth_str;
		        	else
		        		alertTextDate = fromCode +" >> "+toCode+" "+depDate_s +"-"+depMonth_str+"'" + depYear_s.substring(2);
		        	
		        }
		        else
		        {
		        	totalPrice = alertTextDate = "";
		        }
	        	updateViews.setTextViewText(R.id.alertview_3, alertTextDate);
		        updateViews.setTextViewText(R.id.priceview_3, totalPrice);
	        }
	        
	        // Slot 2 repeats the slot 3 steps with keys ending in 2, the result2 file and the _2
	        // views; it runs for layout kinds 2 and 3.
	        if (widgetKey == 3 || widgetKey == 2)
	        {
		        enableRoutine = AKPAPreferences.getBoolean("Enable_2", false);
		        if (enableRoutine)
		        {
		        	priceTr = AKPAPreferences.getInt("PriceTr_2", 0);
		        	
		        	isRetTrip = false;
		        	outboundPrices.clear();
		        	returnPrices.clear();
		        	flightLines.clear();
		        	totalPrice = "";
		        	String depYear_s = Integer.toString(AKPAPreferences.getInt("year2", 0));
		        	String depMonth_s = AKPAPreferences.getString("month2_dd", null);
		        	String depMonth_str = AKPAPreferences.getString("month2_str", null);
		        	String depDate_s = AKPAPreferences.getString("day2_dd", null);
		        	String retYear_s = Integer.toString(AKPAPreferences.getInt("yearRet2", 0));
		        	String retMonth_s = AKPAPreferences.getString("monthRet2_dd", null);
		        	String retMonth_str = AKPAPreferences.getString("monthRet2_str", null);
		        	String retDate_s = AKPAPreferences.getString("dayRet2_dd", null);
		        	boolean matched = false;
		        	int matchedLine = 0;

		            isRetTrip = AKPAPreferences.getBoolean("Return_2", false);
		        	fromFull = AKPAPreferences.getString("from2_name", null);
		        	toFull = AKPAPreferences.getString("to2_name", null);
		            currFull = AKPAPreferences.getString("curr2", null);
		            
		        	matcherFlight = currPattern.matcher(currFull);
		        	matcher1 = currPattern.matcher(fromFull);
		        	matcher2 = currPattern.matcher(toFull);
		        	
		        	if (matcher1.find())
		        	{
		        		fromCode = matcher1.group(1);
		        	}
		        	if (matcher2.find())
		        	{
		        		toCode = matcher2.group(1);
		        	}
		        	if (matcherFlight.find())
		        	{
		        		currCode = matcherFlight.group(1);
		        	}
		        	
		        	Pattern priceLinePattern = Pattern.compile("^\\s*(\\d\\S+) "+currCode);
		        	
		            // Same retry rule as slot 3: at most three fetches, stopping after the first
		            // non-empty page.
		            for (connAttempts = 0; connAttempts < 3; connAttempts++)
	            	{
		                try
		                {
			            	writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("result2", Context.MODE_PRIVATE)));
			            	writer.write(fromCode +" "+toCode+" "+depDate_s+" "+ depMonth_str +" "+ depYear_s+System.getProperty("line.separator"));
			            	if (isRetTrip)
			            		writer.write("RET " +toCode +" "+fromCode +" "+retDate_s +" "+retMonth_str+ " " +retYear_s +System.getProperty("line.separator"));
			        	
	            			// Month and day are passed in the method's month-then-day order;
	            			// fetchFlightLines places them in the URL as year-month-day.
	            			flightLines = fetchFlightLines(currCode, fromCode, toCode, depMonth_s, depDate_s, depYear_s, retMonth_s, retDate_s, retYear_s, isRetTrip);
			            	
			            	Pattern outboundFlightPattern = Pattern.compile("\\~"+fromCode+"\\~\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d (\\d\\d:\\d\\d)"+"\\~"+toCode+"\\~\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d (\\d\\d:\\d\\d)");
				            Pattern inboundFlightPattern = Pattern.compile("\\~"+toCode+"\\~\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d (\\d\\d:\\d\\d)"+"\\~"+fromCode+"\\~\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d (\\d\\d:\\d\\d)");
					        	
				            for (i=0; i<flightLines.size(); i++)
	                    	{
	                    		line = flightLines.get(i);
	                    		matched = true;
	                    		
				            matcherFlight = inboundFlightPattern.matcher(line);
				            matcher1 = outboundFlightPattern.matcher(line);
				            if (matcher1.find())
				            {
				            	departTime = matcher1.group(1).replace(":", "");
				            	arriveTime = matcher1.group(2).replace(":", "");
				            	directionPrefix = "";
				            	matchedLine = 1;
				            }
				            else if (matcherFlight.find())
				            {
				            	  departTime = matcherFlight.group(1).replace(":", "");
				            	  arriveTime = matcherFlight.group(2).replace(":", "");
				            	  directionPrefix = "RET ";
				            	  matchedLine = 1;
				            }
				            else if (matchedLine != 0)
				            {
				                // A fare row counts only while a slot 2 time row is pending, and
				                // it is credited to the direction that row set.
				                matcherFlight = priceLinePattern.matcher(line);
		                		if (matcherFlight.find())
		                		{
		                			writer.write(directionPrefix+departTime +" "+arriveTime+" "+ matcherFlight.group(1)+System.getProperty("line.separator"));
		                			if (directionPrefix.contentEquals("RET "))
		                				returnPrices.add(Integer.valueOf(matcherFlight.group(1).replace(",", "").replaceFirst("\\.\\d\\d$", "")));
		                			else
		                				outboundPrices.add(Integer.valueOf(matcherFlight.group(1).replace(",", "").replaceFirst("\\.\\d\\d$", "")));
		                			matchedLine = 0;
	                			}
				            }
	                    	}	                    	
			            	writer.close();
			            	if (matched)
			            		break;
		                }
		                catch (Exception e)
		                {
		                	// Closes the failed attempt's file before the next attempt opens it again.
		                	try { if (writer != null) writer.close(); } catch (Exception closeError) {}
		                }
	            	}
		            try
		            {
		            	// No page after three attempts: "error" is appended to result2 and the
		            	// price view shows "Connection Error".
		            	if (matched == false)
		            	{
			            	writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("result2", Context.MODE_APPEND)));
			            	writer.write("error");
			            	writer.close();
			            	totalPrice = "Connection Error";
		            	}
		            	else if (isRetTrip)
		            	{
		            		if (outboundPrices.isEmpty() || returnPrices.isEmpty())
		            		{
		            			writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("result2", Context.MODE_APPEND)));
		            			if (outboundPrices.isEmpty())
		            				writer.write("noflight"+System.getProperty("line.separator"));
		            			if (returnPrices.isEmpty())
		            				writer.write("RET noflight"+System.getProperty("line.separator"));
		            			writer.close();
		            			totalPrice = "No Flight/Sold Out";
		            		}
		            		else
		            		{
			            		// Cheapest outbound plus cheapest return, compared with PriceTr_2;
			            		// an alert stores the style under the keys ending in 2.
			            		totalPrice = decimalFormat.format((min(outboundPrices)+min(returnPrices)))+" "+currCode;
			            		if ((min(outboundPrices)+min(returnPrices)) <= priceTr)
		            			{
			            			AKPAPreferencesEditor.putInt("color2", 0xFFAA2222);
			            			AKPAPreferencesEditor.putInt("ButTextSize2", 18);
			            			AKPAPreferencesEditor.putInt("ButTextColor2", 0xFFF51010);
			            			AKPAPreferencesEditor.putInt("ButTextStyle2", 1);
			            			AKPAPreferencesEditor.putString("ButText2", "LOW PRICE ALERT!");
			            			sendNotice = true;
		            			}
		            		}
		            	}
		            	else
		            	{
		            		if (outboundPrices.isEmpty())
		            		{
		            			writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("result2", Context.MODE_APPEND)));
		            			writer.write("noflight");
		            			writer.close();
		            			totalPrice = "No Flight/Sold Out";
		            		}
		            		else
		            		{
			            		totalPrice = decimalFormat.format(min(outboundPrices))+" "+currCode;
			            		if (min(outboundPrices) <= priceTr)
		            			{
			            			AKPAPreferencesEditor.putInt("color2", 0xFFAA2222);
			            			AKPAPreferencesEditor.putInt("ButTextSize2", 18);
			            			AKPAPreferencesEditor.putInt("ButTextColor2", 0xFFF51010);
			            			AKPAPreferencesEditor.putInt("ButTextStyle2", 1);
			            			AKPAPreferencesEditor.putString("ButText2", "LOW PRICE ALERT!");
			            			sendNotice = true;
		            			}
		            		}
		            	}
		            }
		            catch (Exception e) {}
		            if (isRetTrip)
		        		alertTextDate = fromCode +"<>"+toCode+" "+depDate_s +depMonth_str+"/"+retDate_s+retMonth_str;
		        	else
		        		alertTextDate = fromCode +" >> "+toCode+" "+depDate_s +"-"+depMonth_str+"'" + depYear_s.substring(2);
		        	
		        }
		        else
		        {
		        	totalPrice = alertTextDate = "";
		        }
		        updateViews.setTextViewText(R.id.alertview_2, alertTextDate);
		        updateViews.setTextViewText(R.id.priceview_2, totalPrice);
	        }
	        
	        // Slot 1 repeats the same steps with keys ending in 1 and the result1 file; it runs
	        // for layout kinds 1 to 3.
	        if (widgetKey == 3 || widgetKey == 2 || widgetKey == 1)
	        {
		        enableRoutine = AKPAPreferences.getBoolean("Enable_1", false);
		        if (enableRoutine)
		        {
		        	priceTr = AKPAPreferences.getInt("PriceTr_1", 0);
		        	
		        	isRetTrip = false;
		        	outboundPrices.clear();
		        	returnPrices.clear();
		        	flightLines.clear();
		        	totalPrice = "";
		        	String depYear_s = Integer.toString(AKPAPreferences.getInt("year1", 0));
		        	String depMonth_s = AKPAPreferences.getString("month1_dd", null);
		        	String depMonth_str = AKPAPreferences.getString("month1_str", null);
		        	String depDate_s = AKPAPreferences.getString("day1_dd", null);
		        	String retYear_s = Integer.toString(AKPAPreferences.getInt("yearRet1", 0));
		        	String retMonth_s = AKPAPreferences.getString("monthRet1_dd", null);
		        	String retMonth_str = AKPAPreferences.getString("monthRet1_str", null);
		        	String retDate_s = AKPAPreferences.getString("dayRet1_dd", null);
		        	boolean matched = false;
		        	int matchedLine = 0;

		            isRetTrip = AKPAPreferences.getBoolean("Return_1", false);
		        	fromFull = AKPAPreferences.getString("from1_name", null);
		        	toFull = AKPAPreferences.getString("to1_name", null);
		            currFull = AKPAPreferences.getString("curr1", null);
		            
		        	matcherFlight = currPattern.matcher(currFull);
		        	matcher1 = currPattern.matcher(fromFull);
		        	matcher2 = currPattern.matcher(toFull);
		        	
		        	if (matcher1.find())
		        	{
		        		fromCode = matcher1.group(1);
		        	}
		        	if (matcher2.find())
		        	{
		        		toCode = matcher2.group(1);
		        	}
		        	if (matcherFlight.find())
		        	{
		        		currCode = matcherFlight.group(1);
		        	}
		        	
		        	Pattern priceLinePattern = Pattern.compile("^\\s*(\\d\\S+) "+currCode);
		        	
		            for (connAttempts = 0; connAttempts < 3; connAttempts++)
	            	{
		                try
		                {
			            	// Truncates result1 at the start of each attempt, so an earlier
			            	// attempt's partial rows do not stay in the file.
			            	writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("result1", Context.MODE_PRIVATE)));
			            	writer.write(fromCode +" "+toCode+" "+depDate_s+" "+ depMonth_str +" "+ depYear_s+System.getProperty("line.separator"));
			            	if (isRetTrip)
			            		writer.write("RET " +toCode +" "+fromCode +" "+retDate_s +" "+retMonth_str+ " " +retYear_s +System.getProperty("line.separator"));
			        	
	            			// Fetch and parse for slot 1; an empty list leaves matched false and
	            			// the loop tries again.
	            			flightLines = fetchFlightLines(currCode, fromCode, toCode, depMonth_s, depDate_s, depYear_s, retMonth_s, retDate_s, retYear_s, isRetTrip);
			            	
			            	Pattern outboundFlightPattern = Pattern.compile("\\~"+fromCode+"\\~\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d (\\d\\d:\\d\\d)"+"\\~"+toCode+"\\~\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d (\\d\\d:\\d\\d)");
				            Pattern inboundFlightPattern = Pattern.compile("\\~"+toCode+"\\~\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d (\\d\\d:\\d\\d)"+"\\~"+fromCode+"\\~\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d (\\d\\d:\\d\\d)");
					        	
				            for (i=0; i<flightLines.size(); i++)
	                    	{
	                    		line = flightLines.get(i);
	                    		matched = true;
	                    		
				            matcherFlight = inboundFlightPattern.matcher(line);
				            matcher1 = outboundFlightPattern.matcher(line);
				            if (matcher1.find())
				            {
				            	departTime = matcher1.group(1).replace(":", "");
				            	arriveTime = matcher1.group(2).replace(":", "");
				            	directionPrefix = "";
				            	matchedLine = 1;
				            }
				            else if (matcherFlight.find())
				            {
				            	  departTime = matcherFlight.group(1).replace(":", "");
				            	  arriveTime = matcherFlight.group(2).replace(":", "");
				            	  directionPrefix = "RET ";
				            	  matchedLine = 1;
				            }
				            else if (matchedLine != 0)
				            {
				                matcherFlight = priceLinePattern.matcher(line);
		                		if (matcherFlight.find())
		                		{
		                			writer.write(directionPrefix+departTime +" "+arriveTime+" "+ matcherFlight.group(1)+System.getProperty("line.separator"));
		                			if (directionPrefix.contentEquals("RET "))
		                				returnPrices.add(Integer.valueOf(matcherFlight.group(1).replace(",", "").replaceFirst("\\.\\d\\d$", "")));
		                			else
		                				outboundPrices.add(Integer.valueOf(matcherFlight.group(1).replace(",", "").replaceFirst("\\.\\d\\d$", "")));
		                			matchedLine = 0;
	                			}
				            }
	                    	}	                    	
			            	writer.close();
			            	if (matched)
			            		break;
		                }
		                catch (Exception e)
		                {
		                	// Closes the failed attempt's file before the next attempt opens it again.
		                	try { if (writer != null) writer.close(); } catch (Exception closeError) {}
		                }
	            	}
		            try
		            {
		            	if (matched == false)
		            	{
			            	// Appends "error" after the header of the last attempt once all three
			            	// attempts came back empty.
			            	writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("result1", Context.MODE_APPEND)));
			            	writer.write("error");
			            	writer.close();
			            	totalPrice = "Connection Error";
		            	}
		            	else if (isRetTrip)
		            	{
		            		if (outboundPrices.isEmpty() || returnPrices.isEmpty())
		            		{
		            			writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("result1", Context.MODE_APPEND)));
		            			if (outboundPrices.isEmpty())
		            				writer.write("noflight"+System.getProperty("line.separator"));
		            			if (returnPrices.isEmpty())
		            				writer.write("RET noflight"+System.getProperty("line.separator"));
		            			writer.close();
		            			totalPrice = "No Flight/Sold Out";
		            		}
		            		else
		            		{
			            		totalPrice = decimalFormat.format((min(outboundPrices)+min(returnPrices)))+" "+currCode;
			            		if ((min(outboundPrices)+min(returnPrices)) <= priceTr)
		            			{
			            			AKPAPreferencesEditor.putInt("color1", 0xFFAA2222);
			            			AKPAPreferencesEditor.putInt("ButTextSize1", 18);
			            			AKPAPreferencesEditor.putInt("ButTextColor1", 0xFFF51010);
			            			AKPAPreferencesEditor.putInt("ButTextStyle1", 1);
			            			AKPAPreferencesEditor.putString("ButText1", "LOW PRICE ALERT!");
			            			sendNotice = true;
		            			}
		            		}
		            	}
		            	else
		            	{
		            		if (outboundPrices.isEmpty())
		            		{
		            			writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("result1", Context.MODE_APPEND)));
		            			writer.write("noflight");
		            			writer.close();
		            			totalPrice = "No Flight/Sold Out";
		            		}
		            		else
		            		{
			            		totalPrice = decimalFormat.format(min(outboundPrices))+" "+currCode;
			            		if (min(outboundPrices) <= priceTr)
		            			{
			            			AKPAPreferencesEditor.putInt("color1", 0xFFAA2222);
			            			AKPAPreferencesEditor.putInt("ButTextSize1", 18);
			            			AKPAPreferencesEditor.putInt("ButTextColor1", 0xFFF51010);
			            			AKPAPreferencesEditor.putInt("ButTextStyle1", 1);
			            			AKPAPreferencesEditor.putString("ButText1", "LOW PRICE ALERT!");
			            			sendNotice = true;
		            			}
		            		}
		            	}
		            }
		            catch (Exception e) {}
		            if (isRetTrip)
		        		alertTextDate = fromCode +"<>"+toCode+" "+depDate_s +depMonth_str+"/"+retDate_s+retMonth_str;
		        	else
		        		alertTextDate = fromCode +" >> "+toCode+" "+depDate_s +"-"+depMonth_str+"'" + depYear_s.substring(2);
		        	
		        }
		        else
		        {
		        	totalPrice = alertTextDate = "";
		        }
		        updateViews.setTextViewText(R.id.alertview_1, alertTextDate);
		        updateViews.setTextViewText(R.id.priceview_1, totalPrice);
	        }
	        
	        // Slot 0 runs for every layout kind that reached this point, since the layout choice
	        // already skipped any other value.
	        if (widgetKey == 3 || widgetKey == 2 || widgetKey == 1 || widgetKey == 0)
	        {
		        enableRoutine = AKPAPreferences.getBoolean("Enable_0", false);
		        if (enableRoutine)
		        {
		        	priceTr = AKPAPreferences.getInt("PriceTr_0", 0);
		        	
		        	isRetTrip = false;
		        	outboundPrices.clear();
		        	returnPrices.clear();
		        	flightLines.clear();
		        	totalPrice = "";
		        	String depYear_s = Integer.toString(AKPAPreferences.getInt("year0", 0));
		        	String depMonth_s = AKPAPreferences.getString("month0_dd", null);
		        	String depMonth_str = AKPAPreferences.getString("month0_str", null);
		        	String depDate_s = AKPAPreferences.getString("day0_dd", null);
		        	String retYear_s = Integer.toString(AKPAPreferences.getInt("yearRet0", 0));
		        	String retMonth_s = AKPAPreferences.getString("monthRet0_dd", null);
		        	String retMonth_str = AKPAPreferences.getString("monthRet0_str", null);
		        	String retDate_s = AKPAPreferences.getString("dayRet0_dd", null);
		        	boolean matched = false;
		        	int matchedLine = 0;

		            isRetTrip = AKPAPreferences.getBoolean("Return_0", false);
		        	fromFull = AKPAPreferences.getString("from0_name", null);
		        	toFull = AKPAPreferences.getString("to0_name", null);
		            currFull = AKPAPreferences.getString("curr0", null);
		            
		        	matcherFlight = currPattern.matcher(currFull);
		        	matcher1 = currPattern.matcher(fromFull);
		        	matcher2 = currPattern.matcher(toFull);
		        	
		        	if (matcher1.find())
		        	{
		        		fromCode = matcher1.group(1);
		        	}
		        	if (matcher2.find())
		        	{
		        		toCode = matcher2.group(1);
		        	}
		        	if (matcherFlight.find())
		        	{
		        		currCode = matcherFlight.group(1);
		        	}
		        	
		        	Pattern priceLinePattern = Pattern.compile("^\\s*(\\d\\S+) "+currCode);


		            // Up to three fetches for slot 0, stopping after the first non-empty page.
		            for (connAttempts = 0; connAttempts < 3; connAttempts++)
	            	{
		                try
		                {
			            	writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("result0", Context.MODE_PRIVATE)));
			            	writer.write(fromCode +" "+toCode+" "+depDate_s+" "+ depMonth_str +" "+ depYear_s+System.getProperty("line.separator"));
			            	if (isRetTrip)
			            		writer.write("RET " +toCode +" "+fromCode +" "+retDate_s +" "+retMonth_str+ " " +retYear_s +System.getProperty("line.separator"));
			        	
	            			flightLines = fetchFlightLines(currCode, fromCode, toCode, depMonth_s, depDate_s, depYear_s, retMonth_s, retDate_s, retYear_s, isRetTrip);
			            	
			            	Pattern outboundFlightPattern = Pattern.compile("\\~"+fromCode+"\\~\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d (\\d\\d:\\d\\d)"+"\\~"+toCode+"\\~\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d (\\d\\d:\\d\\d)");
				            Pattern inboundFlightPattern = Pattern.compile("\\~"+toCode+"\\~\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d (\\d\\d:\\d\\d)"+"\\~"+fromCode+"\\~\\d\\d\\/\\d\\d\\/\\d\\d\\d\\d (\\d\\d:\\d\\d)");
					        	
				            for (i=0; i<flightLines.size(); i++)
	                    	{
	                    		line = flightLines.get(i);
		                    	matched = true;
	                    		
	                    		matcherFlight = inboundFlightPattern.matcher(line);
	                    		matcher1 = outboundFlightPattern.matcher(line);
	                    		if (matcher1.find())
		 		            	{
		 		            		departTime = matcher1.group(1).replace(":", "");
		 		            		arriveTime = matcher1.group(2).replace(":", "");
		 		            		directionPrefix = "";
		 		            		matchedLine = 1;
		 		            	}
		 		            	else if (matcherFlight.find())
		 		            	{
		 		            		  departTime = matcherFlight.group(1).replace(":", "");
		 		            		  arriveTime = matcherFlight.group(2).replace(":", "");
		 		            		  directionPrefix = "RET ";
		 		            		  matchedLine = 1;
		 		            	}
	                    		else if (matchedLine != 0)
		 		            	{
		 		                    matcherFlight = priceLinePattern.matcher(line);
                        			if (matcherFlight.find())
                        			{
                            			writer.write(directionPrefix+departTime +" "+arriveTime+" "+ matcherFlight.group(1)+System.getProperty("line.separator"));
                            			if (directionPrefix.contentEquals("RET "))
                            				returnPrices.add(Integer.valueOf(matcherFlight.group(1).replace(",", "").replaceFirst("\\.\\d\\d$", "")));
                            			else
                            				outboundPrices.add(Integer.valueOf(matcherFlight.group(1).replace(",", "").replaceFirst("\\.\\d\\d$", "")));
                            			matchedLine = 0;
                        			}
		 		            	}
	                    	}	                    	
			            	writer.close();
			            	if (matched)
			            		break;
		                }
		                catch (Exception e)
		                {
		                	// Only slot 0 prints the stack trace of a failed attempt before
		                	// closing its file.
		                	e.printStackTrace();
		                	try { if (writer != null) writer.close(); } catch (Exception closeError) {}
		                }
	            	}
		            
		            try
		            {
		            	// Slot 0's summary follows the same rules as the other slots, writing to
		            	// result0 and the _0 style keys.
		            	if (matched == false)
		            	{
			            	writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("result0", Context.MODE_APPEND)));
			            	writer.write("error");
			            	writer.close();
			            	totalPrice = "Connection Error";
		            	}
		            	else if (isRetTrip)
		            	{
		            		if (outboundPrices.isEmpty() || returnPrices.isEmpty())
		            		{
		            			writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("result0", Context.MODE_APPEND)));
		            			if (outboundPrices.isEmpty())
		            				writer.write("noflight"+System.getProperty("line.separator"));
		            			if (returnPrices.isEmpty())
		            				writer.write("RET noflight"+System.getProperty("line.separator"));
		            			writer.close();
		            			totalPrice = "No Flight/Sold Out";
		            		}
		            		else
		            		{
			            		totalPrice = decimalFormat.format((min(outboundPrices)+min(returnPrices)))+" "+currCode;
			            		if ((min(outboundPrices)+min(returnPrices)) <= priceTr)
		            			{
			            			AKPAPreferencesEditor.putInt("color0", 0xFFAA2222);
			            			AKPAPreferencesEditor.putInt("ButTextSize0", 18);
			            			AKPAPreferencesEditor.putInt("ButTextColor0", 0xFFF51010);
			            			AKPAPreferencesEditor.putInt("ButTextStyle0", 1);
			            			AKPAPreferencesEditor.putString("ButText0", "LOW PRICE ALERT!");
			            			sendNotice = true;
		            			}
		            		}
		            	}
		            	else
		            	{
		            		if (outboundPrices.isEmpty())
		            		{
		            			writer = new BufferedWriter(new OutputStreamWriter(openFileOutput("result0", Context.MODE_APPEND)));
		            			writer.write("noflight");
		            			writer.close();
		            			totalPrice = "No Flight/Sold Out";
		            		}
		            		else
		            		{
			            		totalPrice = decimalFormat.format(min(outboundPrices))+" "+currCode;
			            		if (min(outboundPrices) <= priceTr)
		            			{
			            			AKPAPreferencesEditor.putInt("color0", 0xFFAA2222);
			            			AKPAPreferencesEditor.putInt("ButTextSize0", 18);
			            			AKPAPreferencesEditor.putInt("ButTextColor0", 0xFFF51010);
			            			AKPAPreferencesEditor.putInt("ButTextStyle0", 1);
			            			AKPAPreferencesEditor.putString("ButText0", "LOW PRICE ALERT!");
			            			sendNotice = true;
		            			}
		            		}
		            	}
		            }
		            catch (Exception e)
		            {
		            	
		            }
		            if (isRetTrip)
		        		alertTextDate = fromCode +"<>"+toCode+" "+depDate_s +depMonth_str+"/"+retDate_s+retMonth_str;
		        	else
		        		alertTextDate = fromCode +" >> "+toCode+" "+depDate_s +"-"+depMonth_str+"'" + depYear_s.substring(2);
		        	
		        }
		        else
		        {
		        	totalPrice = alertTextDate = "";
		        }
		        updateViews.setTextViewText(R.id.alertview_0, alertTextDate);
		        updateViews.setTextViewText(R.id.priceview_0, totalPrice);
	        }
	        
	        // A stored server message replaces slot 0's label and price. The flag is read before
	        // this pass's own status fetch below, so a new message appears from the next widget id
	        // or the next run.
	        if (AKPAServices.getBoolean("userMsg", false))
	        {
	        	updateViews.setTextViewText(R.id.alertview_0, AKPAServices.getString("userMessage0", ""));
	        	updateViews.setTextViewText(R.id.priceview_0, AKPAServices.getString("userMessage1", ""));
	        }
	        
	        
	        
            // The time is taken after all downloads, so the stamp records when the results were
            // drawn.
            now = new Date();
            alertTextDate = timeFormatter.format(now);
            alertTextDate = alertTextDate.replace("00:", "12:");
            // Date line priority: the needUpdate notice first, then the goUpdate notice, and
            // otherwise the date followed by a time such as "12:30PM".
            updateViews.setTextViewText(R.id.dateview, AKPAServices.getBoolean("needUpdate", false) ? "Err found. Fixing soon" : (AKPAServices.getBoolean("goUpdate", false) ? "App update available" : dateFormatter.format(now)+" "+ alertTextDate));
			// The second push replaces "Updating ..." with the results and the date line.
			appWidgetManager.updateAppWidget(appWidgetId, updateViews);
        	
			// Commits the alert styles written by any slot in this pass.
			AKPAPreferencesEditor.commit();
			
			// At most one notification per widget pass, whichever slots triggered it.
			if (sendNotice)
	        {
		        NotificationManager mNotificationManager;
		        NotificationCompat.Builder mNotifyBuilder;
		        PendingIntent mResultPendingIntent;
		           
		           mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		           mNotifyBuilder = new NotificationCompat.Builder(this);
		            // Set the intent that will fire when the user taps the notification
		        	Intent resultIntent = new Intent(getApplicationContext(), WidgetCfgActivity.class);

		            // Tapping the notification opens the same configuration screen as tapping the
		            // widget.
		            mResultPendingIntent =
		           PendingIntent.getActivity(
		           getApplicationContext(),
		           0,
		           resultIntent,
		           0
		           );
		            
		           // Auto-cancel removes the notification when tapped, and DEFAULT_ALL uses the
		           // default sound, vibration and lights; the fixed id 0 passed to notify makes a
		           // later alert replace an earlier one rather than stack.
		           mNotifyBuilder.setContentTitle("AKPA - Low Price Alert!")
		           .setContentText("Touch to see details...")
		           .setAutoCancel(true)
		           .setDefaults(Notification.DEFAULT_ALL)
		        .setSmallIcon(R.drawable.ic_launcher);
		           mNotifyBuilder.setContentIntent(mResultPendingIntent);
		            // Builds the notification and issues it.
		           mNotificationManager.notify(0, mNotifyBuilder.getNotification());
	        }
	        
			// Status and location refresh; any exception jumps to the cleanup below and skips the
			// rest, and the services editor is still committed afterwards.
			try
		    {
		        // Stays true unless usable coordinates arrive, and is stored under "error".
		        Boolean locationError = true;
		        Pattern latLonPattern = Pattern.compile("latitude\":([^,]+),\"longitude\":([^,]+),");
		        // The status line has the form "<field> <word> <text>;<text> <word>": "5 true
		        // Hello there;See you soon abc" gives "5", "true", "Hello there", "See you soon"
		        // and "abc", because the greedy fourth group yields only the last space-separated
		        // word to the fifth.
		        Pattern updatePattern = Pattern.compile("^(\\S+) (\\w+) ([^;]+);(.+) (\\w+)");
            	url = new URL("http://status.example/AKPA_status.htm");
            	httpConnection = (HttpURLConnection) url.openConnection();
            	httpConnection.setRequestMethod("GET");
                httpConnection.setUseCaches(false);
            	httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.124 Safari/537.36");
            	httpConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            	httpConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            	httpConnection.setRequestProperty("Connection", "keep-alive");
            	
            	httpConnection.setConnectTimeout(50000);
            	httpConnection.setReadTimeout(50000);
            	
            	// Same flag-and-watchdog setup as in fetchFlightLines.
            	timedOut = false;
            	watchdogThread = new Thread(new TimeoutWatchdog(Thread.currentThread()));
            	watchdogThread.start();
            	
            	if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK && timedOut == false)
            	{
            		reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
            		// Only the first line is read; an empty body gives null, and the matcher call
            		// on it then throws into the catch.
            		line = reader.readLine();
            		reader.close();
					
            		// The three flags are cleared before parsing, so a line that does not match
            		// turns off any earlier update notice or message.
            		AKPAServicesEditor.putBoolean("goUpdate", false);
            		AKPAServicesEditor.putBoolean("needUpdate", false);
            		AKPAServicesEditor.putBoolean("userMsg", false);
            		
            		matcher = updatePattern.matcher(line);
            		if (matcher.find())
            		{
            			// The first field is compared as an integer with this app's versionCode: a
            			// higher number sets goUpdate, "-1" sets needUpdate, and a non-numeric
            			// value throws, ending the whole refresh with the cleared flags still
            			// committed.
            			if ((Integer.valueOf(matcher.group(1)) > getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode))
            				AKPAServicesEditor.putBoolean("goUpdate", true);
            			else if (matcher.group(1).contentEquals("-1"))
                			AKPAServicesEditor.putBoolean("needUpdate", true);
            			
            			// Boolean.valueOf is true only for "true" in any letter case, so any other
            			// word leaves the message off.
            			if (Boolean.valueOf(matcher.group(2)))
                		{
                			AKPAServicesEditor.putBoolean("userMsg", true);
                			AKPAServicesEditor.putString("userMessage0", matcher.group(3));
                			AKPAServicesEditor.putString("userMessage1", matcher.group(4));
            			}
            			// The last word is stored under "tester" whether or not a message was
            			// sent.
            			AKPAServicesEditor.putString("tester", matcher.group(5));
            		}
            	}
            	watchdogThread.interrupt();
            	httpConnection.disconnect();
            	
            	// Asks a public IP geolocation service for this device's approximate position,
            	// with the same timeout and watchdog setup as the status request.
            	url = new URL("http://freegeoip.net/json/");
            	httpConnection = (HttpURLConnection) url.openConnection();
            	httpConnection.setRequestMethod("GET");
                httpConnection.setUseCaches(false);
            	httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.2; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/43.0.2357.124 Safari/537.36");
            	httpConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            	httpConnection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
            	httpConnection.setRequestProperty("Connection", "keep-alive");
            	httpConnection.setRequestProperty("Host", "freegeoip.net");
            	
            	httpConnection.setConnectTimeout(50000);
            	httpConnection.setReadTimeout(50000);
            	
            	timedOut = false;
            	watchdogThread = new Thread(new TimeoutWatchdog(Thread.currentThread()));
            	watchdogThread.start();
            	
            	if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK && timedOut == false)
            	{
            		reader = new BufferedReader(new InputStreamReader(httpConnection.getInputStream()));
            		line = reader.readLine();
            		reader.close();
					
            		// Captures the raw text after latitude": and longitude": up to the next comma:
            		// a reply containing "latitude":1.5,"longitude":-2.25, gives "1.5" and
            		// "-2.25".
            		matcher = latLonPattern.matcher(line);
            		if (matcher.find())
            		{
            			if (matcher.group(1).isEmpty() == false && matcher.group(2).isEmpty() == false)
            			{
            				// A reply of exactly 0 and 0 counts as no location, so LAT and LNG
            				// keep their previous values and the error flag stays set.
            				if (!(matcher.group(1).equals("0") && matcher.group(2).equals("0")))
                			{
                    			AKPAServicesEditor.putString("LAT", matcher.group(1));
                    			AKPAServicesEditor.putString("LNG", matcher.group(2));
                        		locationError = false;
            				}
                		}
            		}
            	}
            	watchdogThread.interrupt();
            	httpConnection.disconnect();
            	// Reached only when both requests completed without an exception; otherwise
            	// "error" keeps its previous value.
            	AKPAServicesEditor.putBoolean("error", locationError);
		    }
		    catch (Exception e)
		    {
		    	// Stops the running watchdog and closes whichever connection was open when the
		    	// failure happened.
		    	if (watchdogThread != null) watchdogThread.interrupt();
		    	if (httpConnection != null) httpConnection.disconnect();
		    }
			// Committed after success and failure alike, so the cleared flags from a parsed status
			// line persist even if the location request then fails.
			AKPAServicesEditor.commit();
			
			stopSelf();
        }
	}
}
