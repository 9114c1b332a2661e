// Stand-in for the uni-app runtime's page instance, which gives a module its Android context. The
// real runtime supplies it; this copy only lets the module run here.
package io.dcloud.feature.uniapp;

import android.content.Context;

public class UniSDKInstance {
    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
