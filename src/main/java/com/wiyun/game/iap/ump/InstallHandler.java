/*
 * Bridges PayInstaller's background plugin check back to this handler's thread: the worker posts a
 * message with what 2 and the cached APK path in obj, and this handler closes the progress dialog
 * and shows the fresh-install prompt.
 */
package com.wiyun.game.iap.ump;

import android.os.Handler;
import android.os.Message;

class InstallHandler extends Handler {
    final PayInstaller installer;

    /**
     * Constructs a instance of InstallHandler
     *
     * @param installer
     */
    InstallHandler(PayInstaller installer) {
        this.installer = installer;
    }

    /*
    * (non-Javadoc)
    *
    * @see android.os.Handler#handleMessage(android.os.Message)
    */

    @Override
    public void handleMessage(Message msg) {
        // Any exception, such as an obj that is not a String, is printed and swallowed.
        try {

            switch (msg.what) {
            case 2:
                installer.dismissProgress();
                String cachePath = (String) msg.obj;
                installer.showInstallPrompt(false, cachePath);
                break;

            default:
                break;
            }
            super.handleMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
