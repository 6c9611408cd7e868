/*
 * A callback interface with one method; onTap carries no position or result.
 */
package com.tencent.map.lib.listener;

public interface TapListener {
    void onTap();
}
