package com.example.servicejar;

import android.content.Intent;
import android.os.Build;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * Test stand-in for the host: Android lets an app that targets an SDK below 21 start its service
 * with an implicit intent, as this app does; Robolectric refuses one whatever the target.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ImplicitServiceContext extends ShadowContextImpl {

    @Implementation
    protected void validateServiceIntent(Intent service) {
        if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
