package com.nordetix.fwdsportscard;

import android.Manifest;

import com.parse.ParseTestAccess;
import com.squareup.otto.Bus;

import java.lang.reflect.Field;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app under test: Parse needs its network permissions granted before it starts. Each test gets
 * a new app, so what the last one left in the JVM-wide Parse and bus state is cleared first.
 */
public class TestApplication extends FWDApplication {

    @Override
    public void onCreate() {
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        ParseTestAccess.reset();
        try {
            for (String map : new String[] {"handlersByType", "producersByType"}) {
                Field field = Bus.class.getDeclaredField(map);
                field.setAccessible(true);
                ((Map<?, ?>) field.get(FWDEventBus.getInstance())).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
        ParseTestAccess.buildEventuallyQueue();
    }
}
