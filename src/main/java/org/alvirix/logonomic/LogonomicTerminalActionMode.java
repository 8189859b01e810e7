/*
 * Shows a floating copy/paste toolbar over a Qt-drawn terminal and reports back to native code
 * through notifyNative, using the request's token and generation. It sends the clicked action id,
 * 0 when the toolbar closes, or -1 when it could not be shown. show replaces any current mode,
 * maps the given rectangle into decor-view coordinates and starts the mode. dismiss and
 * update_paste_enabled act only when their token and generation match the stored pair, so calls
 * aimed at an older request are ignored.
 */
package org.alvirix.logonomic;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

final class LogonomicTerminalActionMode
{
    /**
     * These values serve as bits in the actions mask, as menu item ids and as the codes sent to
     * native code.
     */
    private static final int COPY_ACTION = 1;
    private static final int PASTE_ACTION = 2;

    private final Activity m_activity;
    private ActionMode m_mode;
    private long m_token;
    private long m_generation;
    private boolean m_paste_enabled;

    LogonomicTerminalActionMode(Activity activity)
    {
        m_activity = activity;
    }

    private static native void notifyNative(long token, long generation, int action);

    boolean active()
    {
        return m_mode != null;
    }

    void dismiss(long token, long generation)
    {
        if (m_token == token && m_generation == generation)
            finish();
    }

    /**
     * Clears m_mode before ending the mode, so onDestroyActionMode sees a mismatch and sends no 0
     * notification.
     */
    void finish()
    {
        ActionMode mode = m_mode;
        if (mode == null)
            return;
        m_mode = null;
        mode.finish();
    }

    /**
     * Unlike finish, leaves m_mode set, so onDestroyActionMode clears it and reports 0 to native
     * code.
     */
    void handle_back()
    {
        ActionMode mode = m_mode;
        if (mode != null)
            mode.finish();
    }

    void show(long token, long generation, int actions,
              boolean paste_enabled, final Rect contentRect)
    {
        // Any earlier mode ends silently before the new token and generation are stored.
        finish();
        m_token = token;
        m_generation = generation;
        m_paste_enabled = paste_enabled;
        View anchor = m_activity.getWindow().getDecorView();
        if (m_activity.isFinishing() || m_activity.isDestroyed() || !anchor.hasWindowFocus()) {
            notifyNative(token, generation, -1);
            return;
        }
        ViewGroup content = m_activity.findViewById(android.R.id.content);
        View qtSurface = content == null || content.getChildCount() == 0
                ? null : content.getChildAt(0);
        // The first child of the content view must be Qt's root layout; otherwise the request
        // fails with -1.
        if (qtSurface == null
                || !qtSurface.getClass().getName().equals("org.qtproject.qt.android.QtRootLayout")) {
            notifyNative(token, generation, -1);
            return;
        }
        // Translate the rectangle from Qt's root layout into decor view coordinates.
        int[] contentLocation = new int[2];
        int[] decorLocation = new int[2];
        qtSurface.getLocationOnScreen(contentLocation);
        anchor.getLocationOnScreen(decorLocation);
        // For example, with content at screen (0,80) and decor at (0,0), the rectangle
        // (10,20,110,60) becomes (10,100,110,140).
        final Rect anchorRect = new Rect(contentRect);
        anchorRect.offset(contentLocation[0] - decorLocation[0],
                contentLocation[1] - decorLocation[1]);
        m_mode = anchor.startActionMode(new ActionMode.Callback2() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu)
            {
                // Returning false cancels the mode, so startActionMode returns null and the check
                // below reports -1.
                if ((actions & (COPY_ACTION | PASTE_ACTION)) == 0)
                    return false;
                if ((actions & COPY_ACTION) != 0)
                    menu.add(Menu.NONE, COPY_ACTION, Menu.NONE, android.R.string.copy)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if ((actions & PASTE_ACTION) != 0)
                    menu.add(Menu.NONE, PASTE_ACTION, Menu.NONE, android.R.string.paste)
                        .setEnabled(m_paste_enabled)
                        .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item)
            {
                int action = item.getItemId();
                // Rejects clicks from a replaced mode or request, unknown ids, actions not in the
                // mask, and a disabled paste item.
                if (m_mode != mode || m_token != token || m_generation != generation
                        || (action != COPY_ACTION && action != PASTE_ACTION)
                        || (actions & action) == 0 || !item.isEnabled()
                        || (action == PASTE_ACTION && !m_paste_enabled)) {
                    return false;
                }
                // Notifies native code before calling finish; because finish clears m_mode first,
                // no 0 notification follows a click.
                notifyNative(token, generation, action);
                finish();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu)
            {
                MenuItem paste = menu.findItem(PASTE_ACTION);
                // Returns false when the item already matches, telling the framework that the menu
                // did not change.
                if (paste == null || paste.isEnabled() == m_paste_enabled)
                    return false;
                paste.setEnabled(m_paste_enabled);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode)
            {
                // Skipped when the mode was replaced or was ended through finish.
                if (m_mode != mode)
                    return;
                m_mode = null;
                notifyNative(token, generation, 0);
            }

            @Override
            public void onGetContentRect(ActionMode mode, View view, Rect outRect)
            {
                outRect.set(anchorRect);
            }
        }, ActionMode.TYPE_FLOATING);
        if (m_mode == null)
            notifyNative(token, generation, -1);
    }

    /**
     * Does nothing without a live mode for the same request, or when the value is unchanged;
     * invalidate triggers onPrepareActionMode, which brings the paste item in line with the new
     * value.
     */
    void update_paste_enabled(long token, long generation, boolean paste_enabled)
    {
        ActionMode mode = m_mode;
        if (mode == null || m_token != token || m_generation != generation
                || m_paste_enabled == paste_enabled) {
            return;
        }
        m_paste_enabled = paste_enabled;
        mode.invalidate();
    }
}
