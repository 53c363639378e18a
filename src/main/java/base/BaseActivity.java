package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common superclass of the app's full-screen activities.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
