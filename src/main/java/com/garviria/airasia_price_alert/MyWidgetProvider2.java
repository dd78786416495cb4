package com.garviria.airasia_price_alert;

/**
 * The 3-route widget: MyWidgetProvider3's behaviour with widget type 2 and its own layout.
 */
public class MyWidgetProvider2 extends MyWidgetProvider3 {

	public MyWidgetProvider2() {
		super(2, R.layout.widget_layout2, R.id.widget_layout2_id);
	}
}
