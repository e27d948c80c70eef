package com.pridavex.pridavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

// pomoc testow: zaslepki serwerow (stubs/) jako osobny proces i czekanie na prace w tle
final class POMOC {

    // przed kazdym testem: zaslepki dzialaja, flagi jak po starcie aplikacji
    static void przygotuj() throws Exception {
        uruchom_zaslepki();
        // aktualizacja w tle z poprzedniego testu pisalaby do magazynu tego testu (STORE.store_folder)
        czekaj(() -> !ATOOLS.IS_UPDATING && !ATOOLS.IS_SCANNING, 30000);
        // The flags are reset even when the wait above timed out. Otherwise a hung task from an
        // earlier test would leave this test seeing a scan or update still in progress.
        ATOOLS.IS_SCANNING = false;
        ATOOLS.IS_UPDATING = false;
        ATOOLS.RQ_START_SCAN = false;
        // petla status_task ekranu glownego nie konczy sie; w jednej piaskownicy Robolectric zajelaby
        // na zawsze wspolny SERIAL_EXECUTOR kolejnym testom, wiec zadania ida do puli watkow
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    static STORE store() {
        // Each call builds a new STORE over the Robolectric application's files folder, so
        // assertions read what the code under test saved there.
        return new STORE(RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath());
    }

    static String tekst(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // uruchom zaslepki, jesli nie dzialaja; zatrzymuje je koniec JVM testow
    static synchronized void uruchom_zaslepki() throws Exception {
        // A second call in the same JVM returns at once while port 443 still accepts connections.
        if (dzialaja()) return;
        String projekt = System.getProperty("pridavex.katalog", ".");
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", projekt + "/target/stubs/klasy", "SERWERY", projekt);
        pb.redirectErrorStream(true);
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(projekt, "target/stubs/serwery.log")));
        final Process p = pb.start();
        // This ties the server process to the test JVM, so it is not left running after the tests.
        Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
        // The pid is kept as a system property so that zatrzymaj_zaslepki can find the process
        // without the Process object.
        System.setProperty("pridavex.zaslepki.pid", Long.toString(p.pid()));
        // This waits at most 200 × 100 ms = 20 s. On timeout it returns without error, and tests
        // then fail when they connect.
        for (int i = 0; i < 200 && !dzialaja(); i++) Thread.sleep(100);
    }

    static synchronized void zatrzymaj_zaslepki() throws Exception {
        String pid = System.getProperty("pridavex.zaslepki.pid");
        // join waits for the exit, so a following start does not find the old process still
        // holding port 443.
        if (pid != null) ProcessHandle.of(Long.parseLong(pid)).ifPresent(h -> { h.destroy(); h.onExit().join(); });
        System.clearProperty("pridavex.zaslepki.pid");
    }

    static boolean dzialaja() {
        try (Socket s = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // krec petla glowna, az warunek bedzie spelniony (prace w tle ida w prawdziwych watkach)
    static boolean czekaj(Callable<Boolean> warunek, long ms) throws Exception {
        long koniec = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < koniec) {
            // This advances the paused main looper by 20 ms, so callbacks posted by worker threads
            // run before the condition is checked on this thread.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (warunek.call()) return true;
            Thread.sleep(20);
        }
        // One last idle after the deadline, so a result posted right at the end still counts.
        shadowOf(Looper.getMainLooper()).idle();
        return warunek.call();
    }
}
