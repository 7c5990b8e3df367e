// Stand-in for the uni-app runtime's callback, which no registry serves: the page's function
// that a module method answers through.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
