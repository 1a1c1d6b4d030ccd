/*
 * An Android Service whose creation starts the SDK. When Android (here Robolectric) creates it
 * after Prisatra.startService, onCreate passes the Service as context and a listener that prints
 * online and offline.
 */
package ir.prisatra.example;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ir.prisatra.core.Prisatra;
import ir.prisatra.core.PrisatraConnectivityListener;

/** The app's Service: it initializes the SDK when Android creates it. */
public class ExampleService extends Service {

    @Override
    public void onCreate() {
        super.onCreate();
        Prisatra.getInstance().initialize(this, new PrisatraConnectivityListener() {
            @Override
            public void onUserIsOnline() {
                System.out.println("online");
            }

            @Override
            public void onUserIsOffline() {
                System.out.println("offline");
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, so the Service is started only, never bound.
        return null;
    }
}
