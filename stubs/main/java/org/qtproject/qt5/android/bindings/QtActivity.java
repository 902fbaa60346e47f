// Stand-in for Qt's Android activity class, which no registry serves: the real one loads and
// starts the native (Qt/C++) side. This one is a plain Activity and adds nothing.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {
}
