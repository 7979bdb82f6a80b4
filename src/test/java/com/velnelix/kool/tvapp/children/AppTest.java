package com.velnelix.kool.tvapp.children;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Test
	public void startShowsThePortal() throws Exception {
		WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		WebView wv = (WebView) ((LinearLayout) a.findViewById(R.id.webView1)).getChildAt(0);
		for (int i = 0; i < 30 && shadowOf(wv).getLastLoadedUrl() == null; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("http://portal.example:8070/shaoer/", shadowOf(wv).getLastLoadedUrl());
		System.out.println("dialog: " + ShadowDialog.getLatestDialog());
	}
}
