/*
 * Receives each share's result as a share type and a status string.
 */
package com.lansaren.piano.share;

public interface EyuShareListener {
    public void onCallback(int type,String status);
}
