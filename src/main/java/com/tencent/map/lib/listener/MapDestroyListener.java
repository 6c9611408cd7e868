/*
 * A callback interface with one method; implementers get onDestroy with no arguments.
 */
package com.tencent.map.lib.listener;

public interface MapDestroyListener {
    void onDestroy();
}
