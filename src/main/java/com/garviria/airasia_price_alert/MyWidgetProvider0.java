package com.garviria.airasia_price_alert;

/**
 * The 1-route widget: MyWidgetProvider3's behaviour with widget type 0 and its own layout.
 */
public class MyWidgetProvider0 extends MyWidgetProvider3 {

	public MyWidgetProvider0() {
		super(0, R.layout.widget_layout0, R.id.widget_layout0_id);
	}
}
