package testhost;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Host setting for every test (robolectric.properties names it): Robolectric's activity shadow
 * answers getParent() from a field of its own that only its setParent fills, so an activity that
 * an ActivityGroup embeds (FileBrowserActivity in ScrollMain) would not find its host. Here
 * getParent() answers the parent that the framework attached.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {
    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        return parent != null ? parent : ReflectionHelpers.getField(realActivity, "mParent");
    }
}
