/*
 * A callback that reports either a value through onSuccess or a failure through onError.
 */
package com.soldenix.clickmobile.marsupials;

public interface ICallback<T>{
    void onSuccess(T value);
    void onError(Exception error);
}
