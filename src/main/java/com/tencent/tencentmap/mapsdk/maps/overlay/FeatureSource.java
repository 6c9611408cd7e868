/*
 * Abstract source that returns the clickable features for a string argument.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import com.tencent.tencentmap.mapsdk.maps.core.Clickable;

import java.util.List;

abstract class FeatureSource {
	
	abstract List<Clickable> getFeatures(String s);
}
