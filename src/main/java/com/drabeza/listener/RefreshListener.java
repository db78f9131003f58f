/*
 * Declares a single no-argument callback, onRefresh, for listeners to implement.
 */
package com.drabeza.listener;

public interface RefreshListener {
    public void onRefresh();
}
