package it.rentaria.commons.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SwipeLayoutTest {

    private final List<String> mEvents = new ArrayList<>();
    private final Set<Boolean> mOpeningFlags = new HashSet<>();

    @Test
    public void openThenSmoothCloseCallsOnCloseAfterTheAnimation() {
        Context context = RuntimeEnvironment.getApplication();
        SwipeLayout layout = new SwipeLayout(context);
        View bottom = new View(context);
        View surface = new View(context);
        layout.addView(bottom, new FrameLayout.LayoutParams(200, 100));
        layout.addView(surface, new FrameLayout.LayoutParams(800, 100));
        layout.setShowMode(SwipeLayout.ShowMode.PullOut);
        layout.addDrag(SwipeLayout.DragEdge.Left, bottom);
        layout.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                       View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 800, 100);
        layout.addSwipeListener(new RecordingListener());

        layout.open(true, SwipeLayout.DragEdge.Left);
        settle(layout);
        assertEquals(Arrays.asList("onStartOpen", "onOpen"), mEvents);
        assertEquals(200, surface.getLeft());
        assertEquals(0, bottom.getLeft());

        mEvents.clear();
        mOpeningFlags.clear();
        layout.close(true, true);
        assertTrue(mEvents.isEmpty());
        settle(layout);
        assertEquals(Arrays.asList("onStartClose", "onClose"), mEvents);
        assertEquals(Collections.singleton(false), mOpeningFlags);
        assertEquals(0, surface.getLeft());
        assertEquals(-200, bottom.getLeft());
    }

    private static void settle(SwipeLayout layout) {
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            layout.computeScroll();
        }
    }

    private class RecordingListener implements SwipeLayout.SwipeListener {
        @Override
        public void onStartOpen(SwipeLayout layout) {
            mEvents.add("onStartOpen");
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            mEvents.add("onOpen");
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
            mEvents.add("onStartClose");
        }

        @Override
        public void onClose(SwipeLayout layout) {
            mEvents.add("onClose");
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset, boolean opening) {
            mOpeningFlags.add(opening);
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
        }
    }
}
