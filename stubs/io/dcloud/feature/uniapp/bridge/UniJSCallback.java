// Stand-in for the uni-app runtime's callback, through which a module answers JavaScript. The real
// runtime supplies it; this copy only lets the module build and run here.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
