package com.velnelix.kool.tvapp.children;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Makes the host check service intents as Android does: Robolectric refuses every implicit one,
 * while Android refuses them only from apps that target Lollipop or later. This app targets 16
 * and sends the music service an implicit intent.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class TargetSdkContextShadow extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			super.validateServiceIntent(service);
		}
	}
}
