/*
 * Shows the result of the last price check for one route, read line by line from the private file
 * named "result" plus the "route" extra. Every line is kept in entries; one page is built for
 * outbound flights and, when settings holds Return_<route> as true, a second for returns. The
 * pager adapter scans all lines again for each page with patterns chosen by position: row lines
 * fill numbered rows, a route-and-date line fills the header, and invalid, noflight and error
 * lines set a message. Lifecycle callbacks record the activity's state in the "control"
 * preferences under ResViewActive and serviceLock.
 */
package com.garviria.airasia_price_alert;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResultActivity extends Activity {

	/**
	 * Recompiled for each page in instantiateItem, so these hold the patterns of whichever page
	 * was built last.
	 */
	Pattern routePattern;
	Pattern noFlightPattern;
	Pattern routeDatePattern;
	/**
	 * Invalid and error lines carry no RET prefix, so one pattern serves both pages.
	 */
	Pattern invalidPattern = Pattern.compile("^invalid");
	Pattern errorPattern = Pattern.compile("^error");
	/**
	 * Reused as the loop counter in onCreate and in instantiateItem.
	 */
	int entryIndex;
	/**
	 * Next row slot on the page being built; reset to 0 for each page.
	 */
	int rowIndex;
	/**
	 * One layout per page: always the outbound page, plus a return page when enabled.
	 */
	List<Integer> layoutIds = new ArrayList<Integer>();
	List<String> entries = new ArrayList<String>();
	ViewPager pager;
	int[] resultLayouts;
	Boolean hasReturn = false;
	/**
	 * Set once the outbound header has created arrowAnimation, which onWindowFocusChanged then
	 * starts.
	 */
	Boolean arrowStarted = false;
	AnimationDrawable arrowAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		// Must run before setContentView, which is why it comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		SharedPreferences control = getSharedPreferences("control", MODE_PRIVATE);
		SharedPreferences settings = getSharedPreferences("settings", MODE_PRIVATE);
        SharedPreferences.Editor controlEditor = control.edit();
        // True from creation until onStop clears it.
        controlEditor.putBoolean("ResViewActive", true);
        controlEditor.commit();
        
        Intent intent = getIntent();
        Bundle recBundle = intent.getExtras();
        String line = null;

        entries.clear();
        layoutIds.clear();

        try
		{
			// Any failure while opening or reading is swallowed, leaving entries empty so each
			// page shows the no-price message.
			BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput("result"+ Integer.toString(recBundle.getInt("route")))));
			while ((line = reader.readLine()) != null) 
            {
                entries.add(line);
            }				
            reader.close();
		}
		catch(Exception e)
		{}
        
		super.onCreate(savedInstanceState);

        layoutIds.add(R.layout.result_view);
        // The key is built from the route extra, so route 2 reads "Return_2".
        if(settings.getBoolean("Return_" + Integer.toString(recBundle.getInt("route")), false))
        {
        	hasReturn = true;
            layoutIds.add(R.layout.result_view);
        }

        // Copied into an array so getCount and instantiateItem can index pages directly.
        resultLayouts = new int[layoutIds.size()];
        
        for (entryIndex = 0; entryIndex < layoutIds.size(); entryIndex++)
			resultLayouts[entryIndex] = layoutIds.get(entryIndex);
		
        setContentView(R.layout.result_swipe);
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new ResultPagerAdapter(this));
    }

    @Override
    protected void onDestroy() {		
		SharedPreferences.Editor controlEditor = getSharedPreferences("control", MODE_PRIVATE).edit();
		// onStop has already set serviceLock false, so a finished activity ends with true while
		// one that is only stopped leaves false.
		controlEditor.putBoolean("serviceLock", true);
		controlEditor.commit();
		super.onDestroy();
	}


    @Override
    protected void onStop() {   
        SharedPreferences.Editor controlEditor = getSharedPreferences("control", MODE_PRIVATE).edit();
        controlEditor.putBoolean("serviceLock", false);
        controlEditor.putBoolean("ResViewActive", false);
        controlEditor.commit();
        super.onStop();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// Starting waits for window focus; it happens only after the outbound header has set up
    	// the animation.
    	if (arrowStarted)
    		arrowAnimation.start();
    }

    /**
     * View references for one page.
     */
    private static final class PageViews {

        /**
         * One page's views; direction and swipeArrow are looked up only when a header line is
         * matched.
         */
        ImageView swipeArrow;        
        TextView direction;
        TextView origin;
        TextView destination;    
        TextView flightDate;

        TextView message;
        
    }
	
    class ResultPagerAdapter extends PagerAdapter {
        private LayoutInflater inflater;
        Context context;     
               
        ResultPagerAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;                     
        }

        @Override
        public int getCount() {
            // Either 1 or 2, depending on whether the route has a return page.
            return resultLayouts.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            int resId = resultLayouts[position];
            ViewGroup layout = (ViewGroup) inflater.inflate(resId, container, false);
            PageViews views = new PageViews();
            
            views.origin = ((TextView) layout.findViewById(R.id.origin));            
            views.destination = ((TextView) layout.findViewById(R.id.destination));
            views.flightDate = ((TextView) layout.findViewById(R.id.flightdate));
            views.message = ((TextView)layout.findViewById(R.id.result_layout));         
            
            // Row numbering restarts for each page, so both pages fill their rows from slot 0
            // upward.
            rowIndex = 0;
            
            // Page 0 matches unprefixed lines and page 1 only lines starting with "RET", so each
            // page picks its own rows out of the shared file.
            if (position == 0){
    			routePattern = Pattern.compile("^(\\d\\d\\d\\d)\\s(\\d\\d\\d\\d)\\s(.+)$");
    			noFlightPattern = Pattern.compile("^noflight");
    			routeDatePattern = Pattern.compile("^([A-Z][A-Z][A-Z])\\s([A-Z][A-Z][A-Z])\\s(\\d\\d\\s\\w\\w\\w\\s\\d\\d\\d\\d)$");
    			}
            else {
    			routePattern = Pattern.compile("^RET\\s(\\d\\d\\d\\d)\\s(\\d\\d\\d\\d)\\s(.+)$");
    			noFlightPattern = Pattern.compile("^RET noflight");
    			routeDatePattern = Pattern.compile("^RET\\s([A-Z][A-Z][A-Z])\\s([A-Z][A-Z][A-Z])\\s(\\d\\d\\s\\w\\w\\w\\s\\d\\d\\d\\d)$");
    			}
            
            // With no lines read, the page shows only the no-price message.
            if (!entries.isEmpty()){
	            for (entryIndex=0; entryIndex<entries.size(); entryIndex++)
	            {
	            	// Each line is tried in the order invalid, row, route-and-date, noflight,
	            	// error; the first match wins and a line matching none is skipped.
	            	Matcher routeMatch = routePattern.matcher(entries.get(entryIndex));
	            	Matcher invalidMatch = invalidPattern.matcher(entries.get(entryIndex));
	            	Matcher noFlightMatch = noFlightPattern.matcher(entries.get(entryIndex));
            	    Matcher errorMatch = errorPattern.matcher(entries.get(entryIndex));
            	    Matcher routeDateMatch = routeDatePattern.matcher(entries.get(entryIndex));
	            	
	            	if(invalidMatch.find()){
	            		views.message.setText("Invalid route. (Take note that multi-stop route is not supported)");
	            	}
	            	else if(routeMatch.find()){
            	    	// Row views are found by resource name, so rowIndex 3 looks up lista3 to
            	    	// listd3; the layout needs ids for as many rows as there are matching
            	    	// lines.
            	    	int idA = context.getResources().getIdentifier("lista"+rowIndex, "id", context.getPackageName());
            	    	int idB = context.getResources().getIdentifier("listb"+rowIndex, "id", context.getPackageName());
            	    	int idC = context.getResources().getIdentifier("listc"+rowIndex, "id", context.getPackageName());
            	    	int idD = context.getResources().getIdentifier("listd"+rowIndex, "id", context.getPackageName());
            	   	
            	    	TextView lista= (TextView) layout.findViewById(idA);
            	    	TextView listb= (TextView) layout.findViewById(idB);
            	    	TextView listc= (TextView) layout.findViewById(idC);
            	    	TextView listd= (TextView) layout.findViewById(idD);
            	    	
            			lista.setTextSize(18);
            			listb.setTextSize(18);
            			listc.setTextSize(18);
            			listd.setTextSize(18);
            			
            			// Rows alternate colour: even rowIndex values 0, 2 and so on get
            			// rgb(255,190,163) and odd ones the lighter rgb(255,209,191).
            			lista.setBackgroundColor(((rowIndex&1)==1) ? Color.rgb(255, 209, 191):Color.rgb(255, 190, 163));
            			listb.setBackgroundColor(((rowIndex&1)==1) ? Color.rgb(255, 209, 191):Color.rgb(255, 190, 163));
            			listc.setBackgroundColor(((rowIndex&1)==1) ? Color.rgb(255, 209, 191):Color.rgb(255, 190, 163));
            			listd.setBackgroundColor(((rowIndex&1)==1) ? Color.rgb(255, 209, 191):Color.rgb(255, 190, 163));

            			// Row numbers are shown from 1; a line "0815 1040 99.00" fills the columns
            			// with 0815, 1040 and 99.00.
            			lista.setText(padNumber(rowIndex+1));
            			listb.setText(routeMatch.group(1));
            			listc.setText(routeMatch.group(2));
            			listd.setText(routeMatch.group(3));
            			rowIndex++;
	            	}
	            	else if(routeDateMatch.find()){
	            		// The header takes two three-letter upper-case codes and a trailing "dd
	            		// www dddd" field.
	            		views.origin.setText(routeDateMatch.group(1));
	            		views.destination.setText(routeDateMatch.group(2));
	            		views.flightDate.setText(routeDateMatch.group(3));
	            		// The outbound header arms the swipe arrow only when a return page exists
	            		// to swipe to.
	            		if (position==0 && hasReturn){
	            			views.direction = ((TextView) layout.findViewById(R.id.direction));
	            			views.swipeArrow = ((ImageView)layout.findViewById(R.id.swipeArrow));
	            			views.swipeArrow.setBackgroundResource(R.drawable.swipe);
	            			arrowAnimation = (AnimationDrawable) views.swipeArrow.getBackground();
	            			views.direction.setText("Outbounds:");
	            			arrowStarted = true;
	            		}
	            		else if (position==1){
	            			views.direction = ((TextView) layout.findViewById(R.id.direction));
	            			views.direction.setText("Returns:");
	            		}            			
	            	}
	            	else if(noFlightMatch.find()){
	            		// noflight on page 0 and "RET noflight" on page 1 give this message.
	            		views.message.setText("Flight not available or sold out. (Take note that multi-stop route is not supported)");
	            	}
	            	else if(errorMatch.find()){
	            		views.message.setText("Connection Error.");
	            	}
	            }
            }
            
            else views.message.setText("No price checking has been done so far. Please check back later...");
            
            // The pager expects the page view to be added here; returning that same view is what
            // lets isViewFromObject compare by identity.
            container.addView(layout);
            return layout;
        }


        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
        
        /**
         * Pads single digits to two characters: 7 gives "07" and 12 stays "12".
         */
        String padNumber(int number)
    	{
    		return (number < 10) ? ("0" + Integer.toString(number)) : Integer.toString(number);
    	}
    }
}
