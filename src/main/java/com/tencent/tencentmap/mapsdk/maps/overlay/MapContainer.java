/*
 * Owns the native map view and turns camera requests into map changes, applied at once through the
 * map's setters or handed to a MapAnimator of type 10000 that the map plays back. animateCamera
 * dispatches on the request's type to helpers that zoom, scroll, rotate, move to a point, or fit
 * bounds and items. gestureListener applies each animator step to the map, and cameraCallback lets
 * those animators read the current camera. Bound fits work in world coordinates from
 * geoPointToWorld and worldToGeoPoint; when the view has no size yet they park their arguments in
 * mapView's pending fields for a SurfaceChangeHandler to finish later. destroy2 releases the view
 * and nulls it, after which the helpers that check mapView return early.
 */
package com.tencent.tencentmap.mapsdk.maps.overlay;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.map.lib.basemap.data.DoublePoint;
import com.tencent.map.lib.basemap.data.GeoPoint;
import com.tencent.map.lib.util.DisplayUtil;
import com.tencent.tencentmap.mapsdk.maps.CameraRequest;
import com.tencent.tencentmap.mapsdk.maps.MapController.AnimationCallback;
import com.tencent.tencentmap.mapsdk.maps.MapOptions;
import com.tencent.tencentmap.mapsdk.maps.core.AnimationEndListener;
import com.tencent.tencentmap.mapsdk.maps.core.Animator;
import com.tencent.tencentmap.mapsdk.maps.core.Clickable;
import com.tencent.tencentmap.mapsdk.maps.core.CoordinateConverter;
import com.tencent.tencentmap.mapsdk.maps.core.EventDispatcher;
import com.tencent.tencentmap.mapsdk.maps.core.MapAnimator;
import com.tencent.tencentmap.mapsdk.maps.core.MapView;
import com.tencent.tencentmap.mapsdk.maps.core.MapEventListener;
import com.tencent.tencentmap.mapsdk.maps.core.OverlayRenderer;
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition;
import com.tencent.tencentmap.mapsdk.maps.model.LatLng;
import com.tencent.tencentmap.mapsdk.maps.model.LatLngPair;
import com.tencent.tencentmap.mapsdk.maps.model.MapItem;

import java.util.ArrayList;
import java.util.List;

public final class MapContainer extends BaseLayer implements ShapeListener, ViewProvider,
    SizeChangeListener {

  /**
   * Created in the constructor and set to null by destroy2; methods that check it for null treat a
   * released view as a no-op.
   */
  private MapView mapView = null;
  private Context context = null;
  private final GeoPoint firstPoint = null;
  private final GeoPoint secondPoint = null;
  /**
   * anchorX/anchorY minus shiftX/shiftY give a pixel offset that computeZoomForBounds clamps to
   * half the view size and applies to the fitted center.
   */
  private int anchorX = 0, anchorY = 0, shiftX = 0, shiftY = 0;
  private byte[] payload = new byte[0];
  private int mode = 0;
  /**
   * Screen density from DisplayUtil; it scales the world size in geoPointToWorld and
   * worldToGeoPoint, so world coordinates differ between devices of different density.
   */
  private float density = 1.0f;

  public MapContainer(ViewGroup viewGroup, Context context, MapOptions mapOptions) {
    this.context = context;
    this.density = DisplayUtil.getDensity(context);
    // Field initializers, including gestureListener and mapListener declared below, run before
    // this body, so mapView is still null here and the listeners registered at the end are already
    // built.
    if (mapView == null) {
      mapView = new MapView(this.context, mapOptions);
      mapView.init(this.context);
    }
    // The pool is a static field on CoordinateConverter shared by every container; it is created
    // once with size 10 and later cleared, not nulled, by destroy2.
    if (CoordinateConverter.objectPool == null) {
      CoordinateConverter.objectPool = new ObjectPool(10);
    }
    mapView.setMapContainer(this);
    mapView.getMap().addEventListener(gestureListener);
    mapView.getMap().addMapEventListener(mapListener);
    mapView.getMap().setCenterOffset(0, 0);
  }

  /**
   * Applies one step of a type-10000 MapAnimator to the map; other types and other animator
   * classes are ignored. The pivot scrolls at the start and end cancel out, so zoom, rotation and
   * tilt applied between them act around the pivot instead of the view center.
   */
  private EventDispatcher.EventListener gestureListener =

	  new EventDispatcher.EventListener() {
		@Override
		public void onEvent(Animator animator) {

		  if(animator.type == 10000) {

			if(animator instanceof MapAnimator) {
			  MapAnimator ma = (MapAnimator)animator;
			  // Shifts the map by the distance between view center and pivot, e.g. a 1080x1920
			  // view with pivot (200, 400) scrolls by (340, 560); the matching scroll at the end
			  // undoes it.
			  if(ma.isPivotSet()) {
				int sx = ma.getPivotX();
				int sy = ma.getPivotY();
				mapView.getMap().scrollBy(mapView.viewWidth / 2 - sx, mapView.viewHeight / 2 - sy);
			  }
			  if(ma.isScrolling()) {
				int sx = ma.getStepX();
				int sy = ma.getStepY();
				mapView.getMap().scrollBy(sx, sy);
			  }
			  if(ma.isZooming()) {
				float scale = ma.getScale();
				mapView.getMap().scaleBy(scale);
			  }
			  // An absolute center in E6 units replaces the effect of the step scrolls above;
			  // isAltCenter additionally tells the view the center moved.
			  if(ma.isPositionSet()) {
				int cx = ma.getX();
				int cy = ma.getY();
				mapView.getMap().setCenter(cx, cy);
				if(ma.isAltCenter()) {
				  mapView.onCenterChanged(cx, cy);
				}
			  }
			  if(ma.isRotationSet()) {
				float rotate = ma.getRotation();
				mapView.getMap().setRotation(rotate);
			  }
			  if(ma.isTiltSet()) {
				float tilt = ma.getTilt();
				mapView.getMap().setSkew(tilt);
			  }
			  // Reverses the opening pivot scroll with opposite signs after scaling, rotation and
			  // tilt, so the map point under the pivot stays where it was.
			  if(ma.isPivotSet()) {
				int sx = ma.getPivotX();
				int sy = ma.getPivotY();
				mapView.getMap().scrollBy(sx - mapView.viewWidth / 2, sy - mapView.viewHeight / 2);
			  }
			}
		  }
		}
  };

  /**
   * Camera state that each MapAnimator built here receives through setHost; every getter returns 0
   * or null once destroy2 has nulled mapView rather than dereferencing it.
   */
  private MapAnimator.AnimationHost cameraCallback =

	  new MapAnimator.AnimationHost() {

		// Reports the fractional zoom from getCameraZoom, not the map's scale level from getZoom.
		@Override
		public float getZoom() {
		  return mapView == null ? 0 : getCameraZoom();
		}

		/*
		 * 获取整体的地图缩放级别
		 */
		@Override
		public int getMaxZoom() {
		  // Converts the map's maximum scale to a level with ZoomUtil, the same ceiling the fit
		  // and zoom helpers use.
		  return mapView == null ? 0 : ZoomUtil.scaleToLevel(mapView.getMap().getMaxScale());
		}

		/*
		 * 获取当前中心地图中心点位置
		 */
		@Override
		public GeoPoint getCenter() {
		  return mapView == null ? null : mapView.getMap().getCenter();
		}

		/*
		 * 获取当前地图的水平倾斜角度
		 */
		@Override
		public float getTilt() {
		  return mapView == null ? 0 : mapView.getMap().getSkew();
		}

		/*
		 * 获取当前地图的地图旋转角度
		 */
		@Override
		public float getRotation() {
		  return mapView == null ? 0 : mapView.getMap().getRotation();
		}

		@Override
		public GeoPoint getAltCenter() {
		  // Returns the view's navi center instead of the map center; null after destroy2.
		  return mapView == null ? null : mapView.getNaviCenter();
		}

		@Override
		public void post(Runnable action) {
		  // Runs the action 100 ms later on the view's handler; the action is dropped when it is
		  // null or when the view or its handler is gone.
		  if (action != null && mapView != null && mapView.handler != null) {
			mapView.handler.postDelayed(action, 100);
		  }
		}
	  };

  /**
   * The map listener is removed before release so no map event reaches a released map, and the
   * field is nulled so later null checks return early; a second call only clears the pool again.
   */
  public void destroy2() {
	if (mapView != null) {
	  mapView.getMap().removeMapEventListener(mapListener);
	  mapView.release();
	  mapView = null;
	}
	if (context != null) {
	  context = null;
	}

	if (CoordinateConverter.objectPool != null) {
	  // Clearing the shared static pool also empties it for any other user of CoordinateConverter
	  // in the process.
	  CoordinateConverter.objectPool.clear();
	}
  }

  //对外属性，返回的是 安卓原生的view
  @Override public View getView() {
	// Returns null after destroy2.
	return mapView;
  }

  @Override public void onSizeChanged(int width, int height) {
	if (width != 0 && height != 0 && firstPoint != null && secondPoint == null) {
	}
  }

  private boolean busy = false;

  /**
   * On each map event, queues the one-shot map-loaded callback if one is set, then resets the
   * render state.
   */
  private MapEventListener mapListener = new MapEventListener() {
	@Override public void onMapEvent() {
	  if(mapView.mapLoadedListener != null) {
		mapView.post(new Runnable() {
		  @Override public void run() {
			// Re-checked inside the posted runnable because destroy2 or an earlier queued run may
			// have cleared things by then; nulling the listener afterwards makes onMapLoaded fire
			// once even when several events queued runnables.
			if(mapView != null && mapView.mapLoadedListener != null) {
			  mapView.mapLoadedListener.onMapLoaded();
			  mapView.mapLoadedListener = null;
			}
		  }
		});
	  }
	  mapView.setRenderState(-1);
	}
  };

  /**
   * Scale level as reported by the map, which can differ from the fractional camera zoom below.
   */
  public float getZoom() {
    return mapView.getMap().getScaleLevel();
  }

  public float getCameraZoom() {
	// Integer zoom level plus log2 of the in-level scale, e.g. level 15 with level scale 1.414
	// gives about 15.5; cameraCallback reports this value to animators.
	return (float) (mapView.getMap().getZoomLevel() + Math.log(mapView.getMap().getLevelScale()) / Math.log(2));
  }

  public void setMediaOverlay(boolean b) {
    mapView.setZOrderMediaOverlay(b);
  }

  /**
   * start, resume and destroy delegate to the view's lifecycle methods; pause and stop do nothing.
   */
  void start() {
    mapView.onStart();
  }


  void resume() {
    mapView.onResume();
  }


  void pause() {

  }

  void stop() {

  }

  void destroy() {
    mapView.onDestroy();
  }

  /**
   * Slot on the view that the bounds methods fill with a SurfaceChangeHandler when they must wait
   * for the view to get a size.
   */
  public interface SurfaceChangedListener {
    void onSurfaceChanged();
  }

  /**
   * Finishes a bounds fit deferred by animateToBounds or animateToSquareBounds, using the corners,
   * paddings and callback they left on mapView; animated picks an animator over direct setters.
   */
  private class SurfaceChangeHandler implements SurfaceChangedListener {

	/*
	 * 判断当前是否是动画movie
	 */
    private boolean animated = false;

    public SurfaceChangeHandler(boolean animated) {
      this.animated = animated;
    }

    @Override public void onSurfaceChanged() {
		/*
		 * 如果大小为0，请返回
		 */
		if (mapView.viewWidth == 0 || mapView.viewHeight == 0) {
			// Still no size: the handler stays registered and waits for the next surface change.
			return;
		}
      // Unregisters before doing any work, so the fit runs at most once even if the surface
      // changes again.
      mapView.setOnSurfaceChangedListener(null);
      // Without both corners there is nothing to fit.
      if (mapView.pendingSouthwest == null || mapView.pendingNortheast == null) {
        return;
      }
      GeoPoint mapCenter = new GeoPoint();
      float zoom = 0.0f;
      // Both branches hand the stored paddings to computeZoomForBounds, which also writes the
      // padding-adjusted center into mapCenter.
      if (mapView.pendingPaddingLeft == 0 && mapView.pendingPaddingRight == 0 && mapView.pendingPaddingTop == 0 && mapView.pendingPaddingBottom == 0) {
        zoom = computeZoomForBounds(0, 0, 0, 0, mapView.pendingSouthwest, mapView.pendingNortheast, mapCenter);
      } else {
        zoom = computeZoomForBounds(mapView.pendingPaddingLeft, mapView.pendingPaddingRight, mapView.pendingPaddingTop, mapView.pendingPaddingBottom, mapView.pendingSouthwest, mapView.pendingNortheast, mapCenter);
      }
      // An error code (padding wider than the view) moves nothing.
      if (zoom < 0) {
        return;
      }
      // The callback is read before the pending fields are cleared below.
      AnimationCallback callback = mapView.pendingCallback;
      // cx holds latitude and cy longitude in E6 units, the order setCenter and setPosition take.
      int cx = mapCenter.getLatitudeE6();
      int cy = mapCenter.getLongitudeE6();
      if (animated) {
        // No duration is kept in the pending state, so this animator runs without setDuration; it
        // resets rotation and tilt to 0 along with moving and zooming.
        MapAnimator ma = new MapAnimator(10000);
        ma.setRotation(0.0F);
        ma.setTilt(0.0F);
        ma.setPosition(cx, cy);
        ma.setTargetZoom(zoom);
        ma.setHost(cameraCallback);
        ma.setListener(callback);
        mapView.getMap().animate(ma);
      } else {
				// Rotation and skew are reset before centering, then zoomTo converts the level to
				// a scale at once.
				mapView.getMap().setRotation(0.0F);
				mapView.getMap().setSkew(0.0F);
        mapView.getMap().setCenter(cx, cy);
        zoomTo(zoom, false, 0, null);
      }

      // Clearing the pending state keeps a later bounds call from seeing these stale values.
      mapView.pendingSouthwest = null;
      mapView.pendingNortheast = null;
      mapView.pendingPaddingLeft = 0;
      mapView.pendingPaddingRight = 0;
      mapView.pendingPaddingTop = 0;
      mapView.pendingPaddingBottom = 0;
      mapView.pendingCallback = null;
    }
  }

  /**
   * Two fixed handlers, one per mode; the bounds methods install whichever matches their animated
   * flag.
   */
  private final SurfaceChangeHandler instantListener = new SurfaceChangeHandler(false);

  private final SurfaceChangeHandler animatedListener = new SurfaceChangeHandler(true);

  /*
  * bounds 西南角与东北角经纬度
  * padding_left 左边距像素
  * padding_right 右边距像素
  * padding_top 上边距像素
  * padding_bottom 下边距像素
  * animated 是否动画
  * duration 动画的时间
  * callback 过程中的回调
   */
  private int animateToBounds(LatLngPair bounds, int padding_left, int padding_right, int padding_top, int padding_bottom, boolean animated, long duration, final AnimationCallback callback) {
    // Returns 0 when the move is applied or queued, -1 for null input or oversized padding, and -2
    // passed through from computeZoomForBounds.
    if (bounds == null) {
      return -1;
    }
    // Entered for a missing corner or a view without size; the inner test separates the two.
    if (bounds.northeast == null || bounds.southwest == null || mapView.viewWidth == 0 || mapView.viewHeight == 0) {
      if (null == bounds.northeast || null == bounds.southwest) {
        return -1;
      }
      // 视图尚无尺寸，待 surface 变化后再执行
      mapView.pendingSouthwest = bounds.southwest;
      mapView.pendingNortheast = bounds.northeast;
      mapView.pendingPaddingLeft = padding_left;
      mapView.pendingPaddingRight = padding_right;
      mapView.pendingPaddingTop = padding_top;
      mapView.pendingPaddingBottom = padding_bottom;
      mapView.pendingCallback = callback;
      // The installed handler reads the fields above once the surface has a size.
      if (animated) {
        mapView.setOnSurfaceChangedListener(animatedListener);
      } else {
        mapView.setOnSurfaceChangedListener(instantListener);
      }
      // With no view size yet, paddings are checked against the screen size instead, e.g. left 600
      // plus right 600 on a 1080-pixel-wide screen returns -1; the pending state and handler stay
      // installed either way.
      int maxHorizontal = DisplayUtil.getScreenWidth(context);
      int maxVertical = DisplayUtil.getScreenHeight(context);
      if (padding_left + padding_right > maxHorizontal || padding_top + padding_bottom > maxVertical) {
        return -1;
      }
      return 0;
    }

    // A sized view fits immediately, so any handler still waiting from an earlier deferred call is
    // removed and cannot move the camera again later.
    mapView.setOnSurfaceChangedListener(null);
		GeoPoint mapCenter = new GeoPoint();
		float zoom = computeZoomForBounds(padding_left, padding_right, padding_top, padding_bottom, bounds.southwest, bounds.northeast, mapCenter);
		// -1 means paddings wider than the view and -2 no size or a missing corner, cast to int
		// for the caller.
		if (zoom <0.0f) {
			return (int)zoom;
		}
		int cx = mapCenter.getLatitudeE6();
		int cy = mapCenter.getLongitudeE6();
    // The immediate path sets center, then zoom, then resets rotation and skew; the animated path
    // sets the same targets plus duration and callback.
    if (!animated) {
      mapView.getMap().setCenter(cx, cy);
      this.zoomTo(zoom, false, duration, null);
      mapView.getMap().setRotation(0.0F);
      mapView.getMap().setSkew(0.0F);
    } else {
      MapAnimator ma = new MapAnimator(10000);
      ma.setRotation(0.0F);
      ma.setTilt(0.0F);
      ma.setPosition(cx, cy);
      ma.setTargetZoom(zoom);
      ma.setHost(cameraCallback);
      ma.setListener(callback);
      ma.setDuration(duration);
      mapView.getMap().animate(ma);
    }
    return 0;
  }


  /*
  * bounds 西南角与东北角经纬度
  * padding 四周的边距像素
  * animated 是否动画
  * duration 动画的时间
  * callback 过程中的回调
  * */
  private int animateToSquareBounds(LatLngPair bounds, int padding, boolean animated, long duration, final AnimationCallback callback) {
    // Same steps as animateToBounds with one padding on all four sides; the deferred check
    // compares twice the padding with each screen dimension, so padding 600 on a 1080-wide screen
    // returns -1.
    if (bounds == null) {
      return -1;
    }
    if (bounds.northeast == null || bounds.southwest == null || mapView.viewWidth == 0 || mapView.viewHeight == 0) {
      if (null == bounds.northeast || null == bounds.southwest) {
        return -1;
      }
      // 视图尚无尺寸，待 surface 变化后再执行
      mapView.pendingSouthwest = bounds.southwest;
      mapView.pendingNortheast = bounds.northeast;
      mapView.pendingPaddingLeft = padding;
      mapView.pendingPaddingRight = padding;
      mapView.pendingPaddingTop = padding;
      mapView.pendingPaddingBottom = padding;
      mapView.pendingCallback = callback;
      if (animated) {
        mapView.setOnSurfaceChangedListener(animatedListener);
      } else {
        mapView.setOnSurfaceChangedListener(instantListener);
      }
      int maxHorizontal = DisplayUtil.getScreenWidth(context);
      int maxVertical = DisplayUtil.getScreenHeight(context);
      if (2 * padding > maxHorizontal || 2 * padding > maxVertical) {
        return -1;
      }
      return 0;
    }

    // Drops any handler left by an earlier deferred fit before fitting now.
    mapView.setOnSurfaceChangedListener(null);

    GeoPoint mapCenter = new GeoPoint();
    float zoom = computeZoomForBounds(padding, padding, padding, padding, bounds.southwest, bounds.northeast, mapCenter);
    if (zoom < 0) {
      return (int)zoom;
    }
    int cx = mapCenter.getLatitudeE6();
    int cy = mapCenter.getLongitudeE6();
    if (!animated) {
      mapView.getMap().setCenter(cx, cy);
      this.zoomTo(zoom, false, duration, null);
      mapView.getMap().setRotation(0.0F);
      mapView.getMap().setSkew(0.0F);
    } else {
      MapAnimator ma = new MapAnimator(10000);
      ma.setRotation(0.0F);
      ma.setTilt(0.0F);
      ma.setPosition(cx, cy);
      ma.setTargetZoom(zoom);
      ma.setHost(cameraCallback);
      ma.setListener(callback);
      ma.setDuration(duration);
      mapView.getMap().animate(ma);
    }
    return 0;
  }

  /*
   * items 需要显示的item集合
   * padding_left 左边距像素
   * padding_right 右边距像素
   * padding_top 上边距像素
   * padding_bottom 下边距像素
   * animated 是否动画
   * duration 动画的时间
   * callback 过程中的回调
    */
  private int zoomToItems(List<MapItem> items, int padding_left, int padding_right, int padding_top, int padding_bottom, final boolean animated, final long duration, final AnimationCallback callback) {

    // Returns Integer.MIN_VALUE without a renderer, -1 for no items or oversized padding, 0
    // otherwise; the camera moves later, when the renderer reports its fit.
    OverlayRenderer renderer = (OverlayRenderer) mapView.getMap().getOverlayRenderer();
    if (renderer == null) {
      return Integer.MIN_VALUE;
    }
    //items 需要显示的item集合
    if (items == null || items.isEmpty()) {
      return -1;
    }

	// Gathers the elements of every item; null items and items with no element list are skipped,
	// so an empty list can still reach the renderer.
	List<Clickable> itemObjs = new ArrayList<Clickable>();
    for (MapItem item : items) {

      if (item != null && item.getElements() != null) {
        itemObjs.addAll(item.getElements());
      }
    }


    // Without a view size nothing is queued: paddings are only checked against the screen and the
    // call returns without touching the camera.
    if (mapView.viewWidth == 0 || mapView.viewHeight == 0) {

      int maxHorizontal = DisplayUtil.getScreenWidth(context);
      int maxVertical = DisplayUtil.getScreenHeight(context);

      if (padding_left + padding_right > maxHorizontal || padding_top + padding_bottom > maxVertical) {
        return -1;
      }
      return 0;
    }

		/*
		 * 防止padding越界的限制
		 */
    if (padding_left + padding_right > mapView.viewWidth || padding_top + padding_bottom > mapView.viewHeight) {
      return -1;
    }

    // The Rect carries the four paddings in left, top, right, bottom order rather than screen
    // coordinates.
    renderer.render(itemObjs, new Rect(padding_left, padding_top, padding_right, padding_bottom), new OverlayRenderer.RenderCallback() {
      @Override
      public void onResult(final float zoomlevel,final GeoPoint mapCenter, double rotation) {

        // The result is applied through the view's handler rather than inside the render callback.
        mapView.handler.post(new Runnable() {
          @Override
          public void run() {
            if (animated) {
              MapAnimator ma = new MapAnimator(10000);
              // Converts the renderer's scale to a level: the whole part of the current scale
              // level, minus log2 of 1/scale, minus 2, e.g. level 16.7 and scale 0.25 give 16 - 2
              // - 2 = 12.
              double fitZoom = (int) MapContainer.this.getZoom() - (Math.log(1.0f / zoomlevel) / Math.log(2.0f)) - 2.0d;

								/*
		 						* 最小缩小等级
		  						*/
              if (fitZoom < 0.0d) {
                fitZoom = 0.0d;
              }
              ma.setPosition(mapCenter.getLatitudeE6(), mapCenter.getLongitudeE6());
              ma.setTargetZoom((float) fitZoom);
              ma.setHost(cameraCallback);
              ma.setListener(callback);
              ma.setDuration(duration);

              mapView.getMap().animate(ma);
            } else {
              // The immediate path applies the renderer's center and scale as given, without the
              // level conversion used for the animator.
              mapView.getMap().setCenter(mapCenter);
              mapView.getMap().setScale(zoomlevel);
            }
          }
        });



      }
    });
    return 0;
  }

  /*
  * southwest 西南角经纬度
  * northeast 东北角经纬度
  * padding_left 左边距像素
  * padding_right 右边距像素
  * padding_top 上边距像素
  * padding_bottom 下边距像素
   */
  public float computeZoomForBounds(int padding_left, int padding_right, int padding_top, int padding_bottom, LatLng southwest, LatLng northeast, GeoPoint center) {

    // Returns -2 when the view has no size or a corner is missing, -1 when paddings exceed the
    // view, otherwise a level counted down from the map's maximum; a non-null center receives the
    // fitted center.
    if (mapView.viewWidth == 0
            || mapView.viewHeight == 0
            || southwest == null
            || northeast == null) {
      return -2.0f;
    }

    int width = mapView.viewWidth;
    int height = mapView.viewHeight;

    /*
     * 防止padding越界的限制
     */
    if (padding_left + padding_right > width
            || padding_top + padding_bottom > height) {
      return -1.0f;
    }

    GeoPoint geoSouthwest = CoordinateConverter.toGeoPoint(southwest);
    GeoPoint geoNortheast = CoordinateConverter.toGeoPoint(northeast);
    int maxZoom = ZoomUtil.scaleToLevel(mapView.getMap().getMaxScale());

    // Spans are measured in world units from geoPointToWorld; taking absolute values makes the
    // order of the two corners irrelevant.
    DoublePoint wSW = geoPointToWorld(geoSouthwest, null);
    DoublePoint wNE = geoPointToWorld(geoNortheast, null);
    double deltaX = wNE.x - wSW.x;
    if (deltaX < 0) {
      deltaX = Math.abs(deltaX);
    }
    double deltaY = wNE.y - wSW.y;
    if (deltaY < 0) {
      deltaY = Math.abs(deltaY);
    }

    int targetWidth = width - padding_left - padding_right;
    int targetHeight = height - padding_top - padding_bottom;
    // Paddings may add up to the full view size, leaving 0, so a floor of 1 pixel keeps the
    // division finite.
    targetWidth = targetWidth > 0 ? targetWidth : 1;
    targetHeight = targetHeight > 0 ? targetHeight : 1;

    // log2 of world units per pixel in each direction; the larger one is the axis that needs the
    // most zooming out. e.g. a span of 4320 over 1080 pixels gives 2 and 960 over 1920 gives -1,
    // so zoom is 2 and with a maximum level of 20 the result is 18.
    double zoomX = Math.log(deltaX / targetWidth) / Math.log(2);
    double zoomY = Math.log(deltaY / targetHeight) / Math.log(2);

    double zoom = Math.max(zoomX, zoomY);
    // A single point (both spans 0) has nothing to fit and is shown at the maximum zoom.
    if (Double.isInfinite(zoom)) {
      zoom = 0;
    }
    float z = (float) (maxZoom - zoom);

    if (center != null) {
      // The center starts as the plain midpoint of the corner latitudes and longitudes, before
      // projection.
      double latitude = (southwest.latitude + northeast.latitude) / 2;
      double longitude = (southwest.longitude + northeast.longitude) / 2;
      LatLng centerGps = new LatLng(latitude, longitude);

      // Half the padding difference in pixels, scaled to world units by 2^zoom, shifts the center
      // so the bounds sit in the middle of the unpadded area; left 200, right 0 and zoom 2 give dx
      // = -400.
      double dx = (padding_right - padding_left) * Math.pow(2, zoom) / 2;
      double dy = (padding_top - padding_bottom) * Math.pow(2, zoom) / 2;

      DoublePoint wCenter = geoPointToWorld(CoordinateConverter.toGeoPoint(centerGps), null);

      wCenter.x = wCenter.x + dx;
      wCenter.y = wCenter.y + dy;
      int[] xy = new int[2];
      xy[0] = this.anchorX - this.shiftX;
      xy[1] = this.anchorY - this.shiftY;
      // The ratio is below 0.25 exactly when the offset is below -width/2 and above 0.75 when it
      // is above width/2, so these branches clamp the offset to half the view on each side; the
      // vertical case works the same with height.
      float ratioX = (((float) (this.anchorX - this.shiftX)) / (((float) width) * 2.0f)) + 0.5f;
      if (ratioX < 0.25f) {
        xy[0] = (int) (-0.5 * width);
      } else if (ratioX > 0.75f) {
        xy[0] = (int) (0.5 * width);
      }
      float ratioY = (((float) (this.anchorY - this.shiftY)) / (((float) height) * 2.0f)) + 0.5f;
      if (ratioY < 0.25f) {
        xy[1] = (int) (-0.5 * height);
      } else if (ratioY > 0.75f) {
        xy[1] = (int) (0.5 * height);
      }
      // The clamped pixel offset is scaled like the padding shift and subtracted, then the world
      // point is turned back into E6 latitude and longitude.
      double offsetX = (xy[0]) * Math.pow(2, zoom) / 2;
      double offsetY = (xy[1]) * Math.pow(2, zoom) / 2;
      double newX = wCenter.x - offsetX;
      double newY = wCenter.y - offsetY;
      GeoPoint p1 = worldToGeoPoint(new DoublePoint(newX, newY), null);

      center.setLatitudeE6(p1.getLatitudeE6());
      center.setLongitudeE6(p1.getLongitudeE6());

    }


    // zoom is negative when the bounds span fewer world units than the view has pixels, so z can
    // exceed the maximum level; zoomTo's immediate path caps it there.
    return z;
  }


  /**
   * Spherical Mercator: longitude -180..180 maps linearly to 0..tileSize and latitude through
   * ln((1+sin)/(1-sin))/2, both offset by half, so (0, 0) lands at (half, half) and y grows
   * northward. outPoint is reused when given, else a new point is allocated.
   */
  public DoublePoint geoPointToWorld(GeoPoint point, DoublePoint outPoint) {

    double tileSize = 2.6843546E8f * density; // 256 * 1024 * 1024

    double half = tileSize / 2.0d;
    double sinLat = Math.sin(point.getLatitudeE6() / 1E6 * (Math.PI / 180));
    // Clamping the sine to ±0.9999 keeps the log finite at the poles, so latitudes beyond about
    // 89.2 degrees all map to the same y.
    sinLat = Math.max(sinLat, -0.9999);
    sinLat = Math.min(sinLat, 0.9999);

    double x = tileSize / 360 * (point.getLongitudeE6() / 1E6) + half;
    double y = tileSize / (2 * Math.PI) * Math.log((1 + sinLat) / (1 - sinLat)) * 0.5 + half;

    if (outPoint == null) {
      outPoint = new DoublePoint();
    }
    outPoint.set(x, y);
    return outPoint;
  }

  /**
   * Inverse of geoPointToWorld with the same density-scaled size: rate is twice the Mercator y, 1
   * - 2/(e^rate + 1) equals tanh(rate/2), the sine of the latitude, and asin recovers degrees. The
   * int casts truncate toward zero, so a round trip can lose up to one E6 unit.
   */
  private GeoPoint worldToGeoPoint(DoublePoint world, GeoPoint outGeo) {

    double tileSize = 2.6843546E8f * density; // 256 * 1024 * 1024

    double half = tileSize / 2.0;
    double x = (world.x - half) / (tileSize / 360.0);
    double rate = (world.y - half) / 0.5 / (tileSize / (2.0 * Math.PI));
    double b = 1 - (2 / (Math.pow(Math.E, rate) + 1));
    double y = Math.asin(b) * 180 / Math.PI;

    if (outGeo == null) {
      outGeo = new GeoPoint(0, 0);
    }

    outGeo.setLatitudeE6((int)(y * 1E6));
    outGeo.setLongitudeE6((int)(x * 1E6));

    return outGeo;
  }


  /*
   * duration 动画时间
  * */
  private void animateToPoint(double latitude, double longitude, float zoom, boolean updateNoAnimator, long duration, final AnimationCallback callback) {
    // updateNoAnimator false sets center and scale at once; true animates.
    if (mapView == null) {
      return;
    }
    int latitudeE6 = (int)(latitude * 1E6);
    int longitudeE6 = (int)(longitude * 1E6);
		//比例尺的级别
    int maxLevel = ZoomUtil.scaleToLevel(this.mapView.getMap().getMaxScale());
    int minLevel = this.mapView.getMap().getMinZoomLevel();
    if (zoom < minLevel) {
      zoom = minLevel;
    }
    float clampedZoom = zoom > maxLevel ? maxLevel : zoom;
    double scale = 1.0d / Math.pow(2.0d, maxLevel - clampedZoom);

    if (!updateNoAnimator) {
      this.mapView.getMap().setCenter(latitudeE6, longitudeE6);
      this.mapView.getMap().setScale((float) scale);
      return;
    }
    GeoPoint target = new GeoPoint(latitudeE6, longitudeE6);

    boolean canAnimate = this.mapView.getMap().canAnimateTo(target);
    // The map's own animateTo is used only when the duration is exactly 500 ms and the map reports
    // it can animate to the target; any other case goes through a MapAnimator with the clamped
    // level.
    boolean smoothMode =  duration == 500;
    if (canAnimate && smoothMode) {

      AnimationEndListener cb = null;
      // The wrapper forwards onFinish and onCancel to the caller on the view's handler; onStart is
      // not forwarded, and with a null callback cb stays null.
      if (callback != null) {
        cb = new AnimationEndListener() {
          @Override
          public void onStart() {

          }

          @Override
          public void onFinish() {
            mapView.handler.post(new Runnable() {
              @Override
              public void run() {
                if (callback != null) {
                  callback.onFinish();
                }
              }
            });
          }

          @Override
          public void onCancel() {
            mapView.handler.post(new Runnable() {
              @Override
              public void run() {
                if (callback != null) {
                  callback.onCancel();
                }
              }
            });
          }
        };
      }

      mapView.getMap().animateTo(target, (float) scale, cb);
    } else {
      MapAnimator ma = new MapAnimator(10000);
      ma.setPosition(latitudeE6, longitudeE6);
      ma.setTargetZoom(clampedZoom);
      ma.setHost(cameraCallback);
      ma.setListener(callback);
      ma.setDuration(duration);
      mapView.getMap().animate(ma);
    }
  }


  private void moveToPoint(double latitude, double longitude, boolean smoothMode, long duration, final AnimationCallback callback) {
    if (mapView == null) {
      return;
    }
    // Degrees are truncated to E6 integers; the animated path sets only the position, so zoom,
    // rotation and tilt stay as they are.
    int lat = (int)(latitude * 1E6);
    int lng = (int)(longitude * 1E6);
    if (!smoothMode) {
      mapView.getMap().setCenter(lat, lng);
      return;
    }
    MapAnimator ma = new MapAnimator(10000);
    ma.setPosition(lat, lng);
    ma.setHost(cameraCallback);
    ma.setListener(callback);
    ma.setDuration(duration);
    mapView.getMap().animate(ma);

  }



  private void scaleAt(float scaleVal, float px, float py, boolean smoothMode, long duration, final AnimationCallback callback) {

    if (mapView == null || scaleVal == 0.0f) {
      return;
    }

    if (!smoothMode) {
      // Both branches compute 2 to the power scaleVal, e.g. 2 gives 4 and -1 gives 0.5; the
      // immediate path scales around (px, py), while the animated one sets a pivot that
      // gestureListener's pivot scrolls hold fixed.
      float p = scaleVal < 0.0f ? (float) (1.0d / Math.pow(2.0d, Math.abs(scaleVal))) : (float) (1.0d / Math.pow(0.5d, Math.abs(scaleVal)));
      mapView.getMap().scaleAround(p,px,py,px,py,null);
      return;
    }
    MapAnimator ma = new MapAnimator(10000);
    ma.setPivot((int) px, (int) py);
    ma.setZoomBy(scaleVal);
    ma.setHost(cameraCallback);
    ma.setListener(callback);
    ma.setDuration(duration);
    mapView.getMap().animate(ma);
  }



  private void scrollBy(float vx, float vy, boolean smoothMode, long duration, final AnimationCallback callback) {
    // Offsets are truncated to whole pixels, so values under 1 in magnitude pass this check yet
    // move nothing.
    if (mapView == null || vx == 0.0f && vy == 0.0f) {
      return;
    }

    if (!smoothMode) {
      mapView.getMap().scrollBy((int) vx, (int) vy);
      return;
    }
    MapAnimator ma = new MapAnimator(10000);
    ma.scrollBy((int) vx, (int) vy);
    ma.setHost(cameraCallback);
    ma.setListener(callback);
    ma.setDuration(duration);
    mapView.getMap().animate(ma);
  }


  private void zoomTo(float zoom, boolean smoothMode, long duration, final AnimationCallback callback) {
    if (mapView == null) {
      return;
    }

    // Only the upper bound is enforced: a level above the maximum is capped, so max 20 and zoom 22
    // give scale 1, while low levels pass through; the animated path hands the raw level to the
    // animator.
    if (!smoothMode) {
      int maxLevel = ZoomUtil.scaleToLevel(mapView.getMap().getMaxScale());
      double scale = 1.0d / Math.pow(2.0d, maxLevel - (zoom >= maxLevel ? maxLevel : zoom));
      mapView.getMap().zoomToScale((float) scale);
      return;
    }
    MapAnimator ma = new MapAnimator(10000);
    ma.setTargetZoom(zoom);
    ma.setHost(cameraCallback);
    ma.setListener(callback);
    ma.setDuration(duration);
    mapView.getMap().animate(ma);
  }

  private void animateToCameraPosition(CameraPosition cameraPosition, boolean animated, long duration, final AnimationCallback callback) {
    if(mapView == null) {
      return;
    }

    /*
     * 防止如果没有cameraPosition就return
     */
    if (cameraPosition == null) {
      return;
    }
    GeoPoint target = CoordinateConverter.toGeoPoint(cameraPosition.target);

    // Zoom is clamped to the min and max levels before either path; a negative tilt leaves tilt
    // unchanged, rotation is always applied, and a null target keeps the current center.
    float targetZoom = cameraPosition.zoom;

   /*
    * 最大的比例尺显示级别
    */
    int maxL = ZoomUtil.scaleToLevel(mapView.getMap().getMaxScale());

    /*
     * 最小的比例尺显示级别
     */
    int minL = mapView.getMap().getMinZoomLevel();
    if (targetZoom < minL) {
      targetZoom = minL;
    }

    if (targetZoom > maxL) {
      targetZoom = maxL;
    }

    if(!animated) {
      // Same level-to-scale mapping as animateToPoint.
      double scale = 1.0d / Math.pow(2.0d, maxL - targetZoom);
      /*
       * 使界面停在中央位置
       */
      if (target != null) {
        mapView.getMap().setCenter(target.getLatitudeE6(), target.getLongitudeE6());
      }
      mapView.getMap().setScale((float) scale);
      mapView.getMap().setRotation(cameraPosition.rotation);
      if(cameraPosition.tilt >= 0.0f) {
        mapView.getMap().setSkew(cameraPosition.tilt);
      }
    } else {

      MapAnimator ma = new MapAnimator(10000);
      /*
       * 使界面停在中央位置
       */
      if (target != null) {
        ma.setPosition(target.getLatitudeE6(), target.getLongitudeE6());
      }
      ma.setTargetZoom(targetZoom);
      ma.setRotation(cameraPosition.rotation);
      if(cameraPosition.tilt >= 0.0f) {
        ma.setTilt(cameraPosition.tilt);
      }

      ma.setHost(cameraCallback);
      ma.setDuration(duration);
      ma.setListener(callback);

      mapView.getMap().animate(ma);
    }
  }

  private void zoomIn(boolean smoothMode, long duration, final AnimationCallback callback) {

    // The immediate path sets one whole level above getZoomLevel; the animated path asks for a
    // relative zoom of +1.
    if (!smoothMode) {
      int level = mapView.getMap().getZoomLevel() + 1;
      //更新缩放级别
      mapView.getMap().setZoomLevel(level);
    } else {
      MapAnimator ma = new MapAnimator(10000);
      ma.setZoomBy(1.0F);
      ma.setHost(cameraCallback);
      ma.setListener(callback);
      ma.setDuration(duration);
      mapView.getMap().animate(ma);
    }
  }

  /**
   * Rotation and tilt are absolute targets, set directly or animated together.
   */
  private void rotateAndTilt(float rotation, float tilt, boolean smoothMode, long duration, final AnimationCallback callback){
    if(smoothMode) {
      MapAnimator ma = new MapAnimator(10000);
      ma.setRotation(rotation);
      ma.setTilt(tilt);
      ma.setHost(cameraCallback);
      ma.setListener(callback);
      ma.setDuration(duration);
      mapView.getMap().animate(ma);
    } else {
      mapView.getMap().setRotation(rotation);
      mapView.getMap().setSkew(tilt);
    }

  }

  private void zoomBy(float zoomBy, boolean smoothMode, long duration, final AnimationCallback callback) {
    if (mapView == null || zoomBy == 0.0f) {
      return;
    }

    if (!smoothMode) {
      //相对补偿值
      float p = zoomBy < 0.0f ? (float) (1.0d / Math.pow(2.0d, Math.abs(zoomBy))) : (float) (1.0d / Math.pow(0.5d, Math.abs(zoomBy)));

      //相对的比例尺 乘以
      p = p * mapView.getMap().getScale();
      mapView.getMap().zoomToScale(p);
      return;
    }

    MapAnimator ma = new MapAnimator(10000);
    ma.setZoomBy(zoomBy);
    ma.setHost(cameraCallback);
    ma.setListener(callback);
    ma.setDuration(duration);
    mapView.getMap().animate(ma);
  }

  private void zoomOut(boolean smoothMode, long duration, final AnimationCallback callback) {
    // Mirror of zoomIn: one whole level below getZoomLevel, or an animated relative zoom of -1.
    if (!smoothMode) {
      int level = mapView.getMap().getZoomLevel() - 1;
      mapView.getMap().setZoomLevel(level);
    } else {
      MapAnimator ma = new MapAnimator(10000);
      ma.setZoomBy(-1.0F);
      ma.setHost(cameraCallback);
      ma.setListener(callback);
      ma.setDuration(duration);
      mapView.getMap().animate(ma);
    }
  }

  /**
   * Always takes the animated path of each helper. Types 9, 10, 11 and 13 return their helper's
   * code; every other type, including unknown ones, returns 0. A null request or params give -1.
   */
  public int animateCamera(CameraRequest mapCameraRequest, long duration, AnimationCallback callback) {
    if (mapCameraRequest == null) {
      return -1;
    }
    CameraParams cameraParams = mapCameraRequest.getParams();
    if (cameraParams == null) {
      return -1;
    }
    switch (cameraParams.type) {
      case 0:
        zoomIn(true, duration, callback);
        break;
      case 1:
        zoomOut(true, duration, callback);
        break;
      case 2:
        scrollBy(cameraParams.scrollX, cameraParams.scrollY, true, duration, callback);
        break;
      case 3:
        zoomTo(cameraParams.zoomLevel, true, duration, callback);
        break;
      case 4:
        zoomBy(cameraParams.zoomDelta, true, duration, callback);
        break;
      case 5:
        scaleAt(cameraParams.scaleAmount, cameraParams.scalePivot.x, cameraParams.scalePivot.y, true, duration, callback);
        break;
      case 6:
        animateToCameraPosition(cameraParams.cameraPosition, true, duration, callback);
        break;
      case 7:
        moveToPoint(cameraParams.moveTarget.latitude, cameraParams.moveTarget.longitude, true, duration, callback);
        break;
      case 8:
        animateToPoint(cameraParams.target.latitude, cameraParams.target.longitude, cameraParams.targetZoom, true, duration, callback);
        break;
      case 9:
        // Type 9 uses squareBounds with squarePadding, type 10 bounds with one padding on all
        // sides, type 11 four separate paddings.
        int result = animateToSquareBounds(cameraParams.squareBounds, cameraParams.squarePadding, true,
                duration, callback);
        return result;
      case 10:
        result = animateToBounds(cameraParams.bounds, cameraParams.padding, cameraParams.padding, cameraParams.padding, cameraParams.padding, true, duration, callback);
        return result;
      case 11:
        result = animateToBounds(cameraParams.bounds, cameraParams.paddingLeft, cameraParams.paddingRight, cameraParams.paddingTop, cameraParams.paddingBottom,
                true, duration, callback);
        return result;
      case 13:
        result = zoomToItems(cameraParams.items, cameraParams.paddingLeft, cameraParams.paddingRight, cameraParams.paddingTop, cameraParams.paddingBottom,
                true, duration, callback);
        return result;
      case 12:
        rotateAndTilt(cameraParams.rotation, cameraParams.skew, true, duration, callback);
        break;
      default:
        break;
    }
    return 0;
  }



}
