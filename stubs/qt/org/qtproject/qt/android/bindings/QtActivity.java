// Stand-in for Qt's QtActivity (Qt for Android runtime). Qt's runtime, its native libraries and
// its QML engine are a host that is not rebuilt here; like Qt, this only puts a QtRootLayout in
// the content view for the app's own code to work on.
package org.qtproject.qt.android.bindings;

import android.app.Activity;
import android.os.Bundle;

import org.qtproject.qt.android.QtRootLayout;

public class QtActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new QtRootLayout(this));
    }
}
