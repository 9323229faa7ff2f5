package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for the support library's AppCompatActivity, which no registry here serves. The app
 * uses only members of android.app.Activity, so a plain Activity is enough.
 */
public class AppCompatActivity extends Activity {
}
