/*
 * Screen shown when there is no network; it registers with ActivityHolder so finishAllActivity
 * closes it too.
 */
package com.velnelix.kool.tvapp.children;

import android.app.Activity;
import android.os.Bundle;

import com.velnelix.kool.tvapp.children.utils.ActivityHolder;

// 没有网络时显示的页面
public class NoneNetworkActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHolder.getInstance().addActivity(this);
		setContentView(R.layout.none_network);
	}
}
