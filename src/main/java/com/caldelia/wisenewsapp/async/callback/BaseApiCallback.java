/*
 * Abstract reply handler typed by T: parse JSON text into T, then report success or failure with a
 * code.
 */
package com.caldelia.wisenewsapp.async.callback;

public abstract class BaseApiCallback<T> {

    public abstract void onSuccess(int code, T t);
    public abstract void onFailure(int code, Exception e);

    public abstract T parseJson(String json) throws Exception;
}
