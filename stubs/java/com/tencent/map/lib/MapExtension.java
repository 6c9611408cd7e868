/*
 * Stand-in for the map engine's extension point (the Tencent map engine is not served).
 */
package com.tencent.map.lib;

public class MapExtension {
}
