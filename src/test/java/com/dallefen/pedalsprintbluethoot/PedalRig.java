package com.dallefen.pedalsprintbluethoot;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

import pedalbox.PedalBox;
import registry.RegistryServer;

/** Starts the app the way its user does, with the pedal and registry stand-ins. */
public abstract class PedalRig {

    static final String SERIAL = "B123";
    static final String CODE = "K7Q2";
    static final String MAC = "00:11:22:33:44:55";

    /** Set once a screen's views are attached: their polls repost forever, so the looper runs a task at a time. */
    static boolean attached;
    static ActivityController<? extends Activity> lastScreen;
    PedalBox pedal;
    ModuloBt service;
    RegistryServer registry;
    HttpServer failing;

    @Before
    public void setUpRig() throws Exception {
        // attached is static and outlives a test, so it is cleared here; otherwise waitFor would
        // step one task at a time for a screen this test never attached.
        attached = false;
        // ModuloBt keeps its state in static fields that outlive a test, so they go back to a
        // fixed start before each test.
        ModuloBt.close();
        ModuloBt.cSr = "";
        ModuloBt.cr = "";
        ModuloBt.eco = false;
        ModuloBt.mConnectionState = 0;
        pedal = new PedalBox(SERIAL, CODE, MAC);
        registry = new RegistryServer();
        registry.useAsProxy();
    }

    @After
    public void tearDownRig() {
        ModuloBt.close();
        registry.stop();
        if (failing != null) {
            failing.stop(0);
        }
    }

    /** Connect on the start screen with that serial and code: returns the home intent. */
    Intent connect(String serial, String code) {
        // The pedal is installed before the screen opens, so the adapter is on and the scan result
        // is there whenever the app looks.
        pedal.install(RuntimeEnvironment.getApplication());
        MainActivity main = openMain();
        ((EditText) main.findViewById(R.id.serial)).setText(serial);
        ((EditText) main.findViewById(R.id.code)).setText(code);
        touch(main.findViewById(R.id.connect), MotionEvent.ACTION_UP);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Robolectric does not run a started service by itself, so the service is built from the
        // intent the touch started and given one start command.
        this.service = Robolectric.buildService(ModuloBt.class, service).create().startCommand(0, 1).get();
        // This is null when the touch started no screen.
        return shadowOf(main).getNextStartedActivity();
    }

    /** Connects and waits until the pedal streams. */
    Intent connected() {
        return connected(SERIAL);
    }

    Intent connected(String serial) {
        Intent home = connect(serial, CODE);
        // Waits on both sides: the pedal has turned streaming on, and ModuloBt.mCHr is set.
        waitFor(() -> pedal.streaming && ModuloBt.mCHr != null);
        return home;
    }

    /** The pedal's stored InitElab values and powers. */
    void pedalHas(int initElab1, int initElab2, int power1, int power2) {
        pedal.initElab1 = initElab1;
        pedal.initElab2 = initElab2;
        pedal.power1 = power1;
        pedal.power2 = power2;
    }

    /** Registers the pedal with those powers, through the app's own HttpHandler. */
    static void register(String power1, String power2) {
        new HttpHandler().makeServiceCall("http://registry.example/appPedalSprintBt/addSeriale.php?phone=1&mac=" + MAC
                + "&seriale=" + SERIAL + "&inc_pot_1=" + power1 + "&inc_pot_2=" + power2 + "&tipo=1");
    }

    /** Points the app at a registry that answers every call with a server error. */
    void registryFails() throws IOException {
        // Port 0 lets the system pick a free port, which is read back below.
        failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        failing.createContext("/", exchange -> {
            // A length of -1 sends the 503 with no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        failing.start();
        // Only the port changes: the proxy host from useAsProxy stays, so calls land here. The
        // registry's stop clears both properties again.
        System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
    }

    /** The start screen, past its permission request. */
    static MainActivity openMain() {
        MainActivity main = open(MainActivity.class, null);
        // Drops the screen started for the permission request, so that connect reads the screen
        // the touch starts.
        shadowOf(main).getNextStartedActivity();
        return main;
    }

    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).create().start().postCreate(null).resume().postResume();
        // The controller is kept so that idleWhilePaused can pause and resume this screen.
        lastScreen = controller;
        return controller.get();
    }

    /** Pauses the last screen opened, runs the tasks due, and tells whether that left the main looper idle; then resumes it. */
    static boolean idleWhilePaused() {
        lastScreen.pause();
        // A fixed count of single tasks, so polls that still repost cannot keep this loop from
        // ending.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
        lastScreen.resume();
        return idle;
    }

    /** Attaches the screen's views, so that the polls they posted run on the next looper tasks. */
    static void attach(Activity activity) {
        // makeVisible adds mDecor to the window manager with these attributes, so the type and
        // mDecor must be set before it runs.
        activity.getWindow().getAttributes().type = WindowManager.LayoutParams.TYPE_BASE_APPLICATION;
        ReflectionHelpers.setField(activity, "mDecor", activity.getWindow().getDecorView());
        ReflectionHelpers.callInstanceMethod(activity, "makeVisible");
        attached = true;
        // Single tasks up to a fixed count, because the attached polls never leave the looper
        // empty.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
    }

    static void touch(View view, int action) {
        long t = SystemClock.uptimeMillis();
        // One event at 0,0 whose down time is its event time.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 0, 0, 0));
    }

    /** The drawable resource that an image view shows, 0 for none. */
    static int image(View view) {
        return ((ImageView) view).getDrawable() == null ? 0 : shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    static void key(View view, int keyCode) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    /** Lets the main looper and the app's threads run until the condition holds, at most 20 s. */
    static void waitFor(BooleanSupplier condition) {
        // Wall time is used because Robolectric's SystemClock does not move on its own while this
        // loop sleeps.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (attached) {
                shadowOf(Looper.getMainLooper()).runOneTask();
            } else {
                shadowOf(Looper.getMainLooper()).idle();
            }
            try {
                // The sleep gives the app's other threads time between looper steps.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        if (!attached) {
            // Runs what the last step posted, so the caller sees a main looper with nothing due.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
