package base;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's screens, which use the support action bar and fragment manager.
 */
public abstract class BaseActivity extends AppCompatActivity {
}
