package com.tencent.map.lib;

/**
 * Listens to the engine's map events.
 */
public interface MapEventListener {
}
