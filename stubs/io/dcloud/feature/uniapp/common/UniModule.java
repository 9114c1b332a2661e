// Stand-in for the uni-app runtime's module base class. The runtime sets mUniSDKInstance when it
// loads a module; the real runtime supplies this class, this copy only lets the module run here.
package io.dcloud.feature.uniapp.common;

import io.dcloud.feature.uniapp.UniSDKInstance;

public abstract class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
