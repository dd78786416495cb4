package com.garviria.airasia_price_alert;

/**
 * The 2-route widget: MyWidgetProvider3's behaviour with widget type 1 and its own layout.
 */
public class MyWidgetProvider1 extends MyWidgetProvider3 {

	public MyWidgetProvider1() {
		super(1, R.layout.widget_layout1, R.id.widget_layout1_id);
	}
}
