package com.tencent.tencentmap.mapsdk.maps.overlay;

/**
 * Package-private, so it is visible only inside this package.
 */
interface MapCallback {
}
