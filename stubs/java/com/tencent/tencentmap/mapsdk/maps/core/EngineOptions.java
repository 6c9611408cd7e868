/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): options of the native engine.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

public class EngineOptions {
}
