/*
 * Reports keyboard geometry changes through the supplied callback. It checks before each draw and
 * also on attach or detach of the decor view or the Qt window. m_last_geometry is the baseline:
 * sample replaces it, and start, stop and each attach change reset it to null so the next pre-draw
 * always reports. The Qt window gets its own attach listener only when it is a different view from
 * the decor view.
 */
package org.alvirix.logonomic;

import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;

/**
 * Samples the keyboard (IME) geometry relative to the Qt window and reports
 * changes before each frame is drawn.
 */
public final class LogonomicKeyboardGeometryObserver
        implements ViewTreeObserver.OnPreDrawListener, View.OnAttachStateChangeListener {
    /**
     * One snapshot of the IME and window geometry. Without root insets, or below API 30 where the
     * IME insets cannot be read, source_resolved is false, the keyboard is reported hidden and
     * bottom is 0. qt_window_top is the on-screen offset of the Qt window within the decor view;
     * for example, decor at y 0 and Qt window at y 63 give 63.
     */
    public static final class Geometry {
        public final boolean source_resolved;
        public final boolean native_geometry_available;
        public final boolean visible;
        public final int bottom;
        public final int window_width;
        public final int window_height;
        public final int qt_window_top;
        public final int qt_window_width;
        public final int qt_window_height;

        Geometry(final View decor_view, final View qt_window) {
            final WindowInsets insets = decor_view.getRootWindowInsets();
            // WindowInsets.Type.ime and isVisible need API 30, so older releases never resolve the
            // source.
            source_resolved = insets != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
            visible = source_resolved
                    && insets.isVisible(WindowInsets.Type.ime());
            bottom = source_resolved
                    ? insets.getInsets(WindowInsets.Type.ime()).bottom
                    : 0;
            window_width = decor_view.getWidth();
            window_height = decor_view.getHeight();
            qt_window_width = qt_window.getWidth();
            qt_window_height = qt_window.getHeight();
            final int[] decor_origin = new int[2];
            final int[] qt_window_origin = new int[2];
            decor_view.getLocationOnScreen(decor_origin);
            qt_window.getLocationOnScreen(qt_window_origin);
            qt_window_top = qt_window_origin[1] - decor_origin[1];
            // Every attach, layout and size check must pass, and the Qt window's root view must be
            // this decor view. A visible keyboard's bottom must also lie between 0 and the window
            // height: with height 2000, a bottom of 900 passes and 2100 fails.
            native_geometry_available = source_resolved
                    && decor_view.isAttachedToWindow()
                    && decor_view.isLaidOut()
                    && !decor_view.isLayoutRequested()
                    && qt_window.isAttachedToWindow()
                    && qt_window.isLaidOut()
                    && !qt_window.isLayoutRequested()
                    && qt_window.getRootView() == decor_view
                    && window_width > 0
                    && window_height > 0
                    && qt_window_width > 0
                    && qt_window_height > 0
                    && (!visible || (bottom >= 0 && bottom <= window_height));
        }

        /**
         * Compares every field; a null other is never the same, so the first sample after a reset
         * always counts as a change.
         */
        private boolean
        same_as(final Geometry other) {
            return other != null
                    && source_resolved == other.source_resolved
                    && native_geometry_available == other.native_geometry_available
                    && visible == other.visible
                    && bottom == other.bottom
                    && window_width == other.window_width
                    && window_height == other.window_height
                    && qt_window_top == other.qt_window_top
                    && qt_window_width == other.qt_window_width
                    && qt_window_height == other.qt_window_height;
        }
    }

    private final View m_decor_view;
    private final View m_qt_window;
    private final Runnable m_changed;
    /**
     * The observer the listener was added to, kept so it can still be removed after the decor
     * view's tree observer is replaced.
     */
    private ViewTreeObserver m_tree_observer;
    /**
     * Gates every callback so events that arrive after stop are ignored.
     */
    private boolean m_observing;
    private Geometry m_last_geometry;

    public LogonomicKeyboardGeometryObserver(
            final View decor_view,
            final View qt_window,
            final Runnable changed
    ) {
        m_decor_view = decor_view;
        m_qt_window = qt_window;
        m_changed = changed;
    }

    public View
    qt_window() {
        return m_qt_window;
    }

    public boolean
    observes(final View decor_view, final View qt_window) {
        return m_decor_view == decor_view && m_qt_window == qt_window;
    }

    public void
    start() {
        // A repeat start is a no-op, so listeners are never added twice.
        if (m_observing)
            return;

        m_observing = true;
        m_last_geometry = null;
        m_decor_view.addOnAttachStateChangeListener(this);
        if (m_qt_window != m_decor_view)
            m_qt_window.addOnAttachStateChangeListener(this);
        observe_tree();
    }

    public void
    stop() {
        m_observing = false;
        m_decor_view.removeOnAttachStateChangeListener(this);
        if (m_qt_window != m_decor_view)
            m_qt_window.removeOnAttachStateChangeListener(this);
        stop_observing_tree();
        m_last_geometry = null;
    }

    public Geometry
    sample() {
        m_last_geometry = new Geometry(m_decor_view, m_qt_window);
        return m_last_geometry;
    }

    @Override
    public boolean
    onPreDraw() {
        // Always returns true so the frame is drawn whether or not anything changed.
        if (!m_observing)
            return true;

        final Geometry previous = m_last_geometry;
        if (!sample().same_as(previous))
            m_changed.run();
        return true;
    }

    @Override
    public void
    onViewAttachedToWindow(final View view) {
        if (!m_observing)
            return;

        // Attaching can give the decor view a new tree observer, so the pre-draw listener is
        // re-registered and the baseline reset before notifying.
        observe_tree();
        m_last_geometry = null;
        m_changed.run();
    }

    @Override
    public void
    onViewDetachedFromWindow(final View view) {
        if (!m_observing)
            return;

        stop_observing_tree();
        m_last_geometry = null;
        m_changed.run();
    }

    private void
    observe_tree() {
        // Removes any earlier registration first so the listener is never registered twice.
        stop_observing_tree();
        m_tree_observer = m_decor_view.getViewTreeObserver();
        m_tree_observer.addOnPreDrawListener(this);
    }

    private void
    stop_observing_tree() {
        if (m_tree_observer == null)
            return;

        // A dead observer cannot be changed, and its listeners are merged into the view's current
        // observer, so removal goes there instead.
        final ViewTreeObserver observer = m_tree_observer.isAlive()
                ? m_tree_observer
                : m_decor_view.getViewTreeObserver();
        if (observer.isAlive())
            observer.removeOnPreDrawListener(this);
        m_tree_observer = null;
    }
}
