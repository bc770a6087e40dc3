package testhost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host setting for every test (robolectric.properties names it): on SDK 35 the framework's
 * ActivityThread.performLaunchActivity asks the package manager for the SDK sandbox package when
 * this flag is on, which Robolectric's package manager does not answer, so an ActivityGroup
 * (ScrollMain, the SMB and root browser hosts) could not embed its activity.
 */
@Implements(className = "com.android.sdksandbox.flags.Flags", isInAndroidSdk = false)
public class ShadowSandboxFlags {
    @Implementation
    protected static boolean sandboxActivitySdkBasedContext() {
        return false;
    }
}
