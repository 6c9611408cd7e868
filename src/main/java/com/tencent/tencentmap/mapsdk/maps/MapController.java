package com.tencent.tencentmap.mapsdk.maps;

/**
 * The camera controller of the map API; only its animation callback is used here.
 */
public class MapController {

    /** The end of a camera animation; it is an animator's callback too. */
    public interface AnimationCallback extends com.tencent.tencentmap.mapsdk.maps.listener.AnimationCallback {
    }
}
