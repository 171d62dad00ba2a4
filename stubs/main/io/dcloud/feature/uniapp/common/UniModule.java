/*
 * Stand-in for the uni-app runtime's module base class (the host program is not served by any
 * registry). The host gives a module its SDK instance; until then mUniSDKInstance is null.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniModule {
    public UniSDKInstance mUniSDKInstance;

    /** The page instance that the host hands a module: it carries the host's Context. */
    public static class UniSDKInstance {
        private final Context context;

        public UniSDKInstance(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }
}
