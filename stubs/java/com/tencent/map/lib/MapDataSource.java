/*
 * Stand-in for the map engine's data source (the Tencent map engine is not served).
 */
package com.tencent.map.lib;

public class MapDataSource {
}
