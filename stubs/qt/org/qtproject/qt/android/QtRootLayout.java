// Stand-in for Qt's QtRootLayout, the layout that holds Qt's surface: a plain FrameLayout.
package org.qtproject.qt.android;

import android.content.Context;
import android.widget.FrameLayout;

public class QtRootLayout extends FrameLayout {
    public QtRootLayout(Context context) {
        super(context);
    }
}
