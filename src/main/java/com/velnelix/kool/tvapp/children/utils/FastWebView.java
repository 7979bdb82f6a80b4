package com.velnelix.kool.tvapp.children.utils;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView that shows the portal.
 */
public class FastWebView extends WebView {
	public FastWebView(Context context) {
		super(context);
	}
}
