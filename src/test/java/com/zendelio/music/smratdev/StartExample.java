package com.zendelio.music.smratdev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;

/**
 * Starts the launcher screen in Robolectric, this app's host here, plays its first row and prints
 * what the screen shows. Robolectric runs no service by itself, so this plays the host's part:
 * it binds the two bound services and hands every started intent to its service. Robolectric's
 * MediaPlayer decodes nothing: it is told each clip's length. Run:
 * mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    static AudioService audioService;
    static AudioCacheService cacheService;

    /** Creates the services the screen binds and answers its bindService calls with them. */
    static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
    }

    /** Ends the services bindServices made: their receivers outlive the test in the process-wide LocalBroadcastManager. */
    static void closeServices() {
        audioService.onDestroy();
        cacheService.onDestroy();
    }

    /** Hands each started intent to its service until none is left; results arrive on the main looper. */
    static void host() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            String name = intent.getComponent().getClassName();
            // Robolectric records bindService calls too: the audio service's is its START action, the
            // cache service's has no action
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                if (intent.getAction() != null) {
                    cacheService.onStartCommand(intent, 0, 1);
                }
            } else {
                // an IntentService: its work, on this thread
                Service service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                        .create().get();
                Method work = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                work.setAccessible(true);
                work.invoke(service, intent);
            }
        }
    }

    @Test
    public void start() throws Exception {
        bindServices();
        ActivityController<Audio585468> controller = Robolectric.buildActivity(Audio585468.class).setup();
        Audio585468 screen = controller.get();
        host();
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        host();

        System.out.println("Title: " + screen.getSupportActionBar().getTitle());
        for (int i = 0; i < rows.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_title)).getText()
                    + " / " + ((TextView) rows.getChildAt(i).findViewById(R.id.row_description)).getText());
        }
        System.out.println("Player: " + ((TextView) screen.findViewById(R.id.track_title)).getText()
                + "  " + ((TextView) screen.findViewById(R.id.time_current)).getText()
                + " / " + ((TextView) screen.findViewById(R.id.time_total)).getText());
        // the screen's receivers stay in the process-wide LocalBroadcastManager until it stops
        controller.pause().stop().destroy();
        closeServices();
    }
}
