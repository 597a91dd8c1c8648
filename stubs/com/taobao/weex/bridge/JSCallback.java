// Stand-in for the Weex SDK's callback into JS.
package com.taobao.weex.bridge;

public interface JSCallback {
    void invoke(Object data);
}
