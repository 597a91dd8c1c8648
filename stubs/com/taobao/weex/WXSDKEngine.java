// Stand-in for the Weex SDK's engine class, which no registry here serves: only the module base
// class that this project's module extends.
package com.taobao.weex;

public class WXSDKEngine {

    public abstract static class DestroyableModule {
        public WXSDKInstance mWXSDKInstance;

        public abstract void destroy();

        public void onActivityCreate() {
        }
    }
}
