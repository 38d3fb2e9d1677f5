package app.evmemex;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Application entry point. Installs the CrashStore handler and forces
 * dark mode.
 */
public class EvmemexApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        CrashStore.install(this);
        // MODE_NIGHT_YES forces dark themes for every activity, whatever the system setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    }
}
