// Plain stand-in of the uni-app host: the page's callback that a module method answers through.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    void invoke(Object data);
}
