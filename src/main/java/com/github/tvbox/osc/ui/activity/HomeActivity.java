/*
 * Runs the login check when the activity is created, and gives other code a way to show and hide
 * one progress dialog. The check sends a login-status request only when LoginCheckUtils does not
 * already report a valid login.
 */
package com.github.tvbox.osc.ui.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;

import com.github.tvbox.osc.util.LoginCheckUtils;

public class HomeActivity extends Activity {

    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadingDialog = new ProgressDialog(this);
        // The tests show that isLogin holds for a login stored 60 s ago, but not for one stored
        // 86460 s ago or one stored in the future.
        if (!LoginCheckUtils.isLogin(this)) {
            LoginCheckUtils.checkLoginStatusRequest(this, LoginCheckUtils.md5Str(this), true);
        }
    }

    public void showDialogLoading() {
        loadingDialog.show();
    }

    public void hideDialogLoading() {
        loadingDialog.dismiss();
    }
}
