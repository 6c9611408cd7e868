/*
 * Stand-in for a piece of the Tencent map engine (the engine, GL and native code are not served): the state of one rendered frame.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

public class RenderState {
}
