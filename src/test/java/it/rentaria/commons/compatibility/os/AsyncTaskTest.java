package it.rentaria.commons.compatibility.os;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AsyncTaskTest {

    @Test
    public void serialExecutorsQueueApartAndRunTheirTasksInOrderOneAtATime() throws Exception {
        Executor tones = AsyncTask.createSerialExecutor();
        Executor photos = AsyncTask.createSerialExecutor();
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch photoRan = new CountDownLatch(1);
        final CountDownLatch tonesDone = new CountDownLatch(1);
        final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
        final AtomicInteger running = new AtomicInteger();
        final AtomicBoolean overlapped = new AtomicBoolean();

        for (int i = 0; i < 4; i++) {
            final int n = i;
            tones.execute(() -> {
                overlapped.compareAndSet(false, running.incrementAndGet() > 1);
                try {
                    if (n == 0) {
                        release.await(5, TimeUnit.SECONDS);
                    }
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                order.add(n);
                running.decrementAndGet();
            });
        }
        tones.execute(tonesDone::countDown);
        photos.execute(photoRan::countDown);

        // The photo task runs while the first tone task still blocks its own executor.
        assertTrue(photoRan.await(5, TimeUnit.SECONDS));
        assertTrue(order.isEmpty());
        release.countDown();
        assertTrue(tonesDone.await(5, TimeUnit.SECONDS));
        assertEquals(Arrays.asList(0, 1, 2, 3), order);
        assertFalse(overlapped.get());
    }

    @Test
    public void taskCancelledBeforeItRunsIsCancelledAndEndsInOnCancelled() {
        final List<String> events = new ArrayList<>();
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                events.add("doInBackground");
                return "done";
            }

            @Override
            protected void onPostExecute(String result) {
                events.add("onPostExecute");
            }

            @Override
            protected void onCancelled() {
                events.add("onCancelled");
            }
        };

        task.cancel(false);
        assertTrue(task.isCancelled());
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList("onCancelled"), events);
    }
}
