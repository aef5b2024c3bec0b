// Plain stand-in of the uni-app host (weex): the base of native modules. The host sets the
// instances, forwards the activity's results and destroys the module with its page.
package com.taobao.weex;

import android.content.Intent;

public class WXSDKEngine {
    public abstract static class DestroyableModule {
        public WXSDKInstance mUniSDKInstance;
        public WXSDKInstance mWXSDKInstance;

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        }

        public void onActivityResult(int requestCode, int resultCode, Intent data) {
        }

        public abstract void destroy();
    }
}
