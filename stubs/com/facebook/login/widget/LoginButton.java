/*
 * Stand-in for the Facebook SDK's login button (Facebook sign-in can't be had here). Pressing it
 * reports through the registered callback's onError that Facebook sign-in isn't available.
 */
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import java.util.List;

public class LoginButton extends Button {

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Ignored: no permission is ever asked for. */
    public void setReadPermissions(List<String> permissions) {
    }

    /**
     * callbackManager is ignored, whereas the SDK registers the callback with it to receive the
     * login result.
     */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onError(new FacebookException("Facebook sign-in is not available"));
            }
        });
    }
}
