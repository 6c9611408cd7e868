/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): delivers the map's animation events.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

public class EventDispatcher {
    public interface EventListener {
        void onEvent(Animator animator);
    }
}
