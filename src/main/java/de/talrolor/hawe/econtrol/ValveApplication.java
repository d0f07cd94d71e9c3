/*
 * Application object that owns the app-wide singletons and the screen-off hook. ValveManager,
 * backed by BLE, and ScreenConfigurationManager, built from the parameters and screens XML
 * resources, are each created on first request and the same instance is returned afterwards.
 * onCreate registers a ScreenOffReceiver, so a valve is disconnected whenever the screen turns
 * off. Two shared strings, hide and percent, are held here with plain getters and setters.
 */
package de.talrolor.hawe.econtrol;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.support.multidex.MultiDex;

import de.talrolor.hawe.econtrol.ValveManagement.BleValveManager;
import de.talrolor.hawe.econtrol.ValveManagement.ValveManager;
import de.talrolor.hawe.econtrol.XMLConfiguration.ScreenConfigurationManager;

public class ValveApplication extends Application {

    private BroadcastReceiver mScreenOffReceiver;
    private ValveManager mValveManager;
    private ScreenConfigurationManager mScreenConfigurationManager;
    private String hide;
    private String percent;

    public String get_percent () {
        return percent;
    }
    public void set_percent (String str) {
        percent = str;
    }
    public String get_hide () {
        return hide;
    }
    public void set_hide (String str) {
        hide = str;
    }

    public ValveApplication() {
        hide = "";
        // Starting values of the shared strings; percent begins as " 0,0".
        percent = " 0,0";
    }

    public ScreenConfigurationManager getScreenConfigurationManager() {
        // Built on first call and reused after that; the XML parsers are opened only then.
        if (mScreenConfigurationManager == null) {
            XmlResourceParser paramXMLResource = this.getResources().getXml(R.xml.parameters);
            XmlResourceParser screensXMLResource = this.getResources().getXml(R.xml.screens);
            mScreenConfigurationManager = new ScreenConfigurationManager(paramXMLResource, screensXMLResource, this);
        }

        return mScreenConfigurationManager;
    }

    public ValveManager getValveManager() {
        if (mValveManager == null) {
            // Only one ValveManager exists per process, so every screen and the screen-off
            // receiver see the same connection state.
            mValveManager = new ValveManager(new BleValveManager(this));
        }

        return mValveManager;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installing MultiDex here, before onCreate, lets classes in secondary dex files load on
        // platforms without native multidex.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // create the screen off receiver
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mScreenOffReceiver = new ScreenOffReceiver();
        registerReceiver(mScreenOffReceiver, filter);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

}
