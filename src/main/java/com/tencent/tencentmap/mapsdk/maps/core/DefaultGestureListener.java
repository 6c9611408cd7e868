/*
 * Turns callbacks from the map's gesture detector into camera changes on the map controller, each
 * gated by a flag in the current GestureSettings. The constructor registers the listener, and
 * setGestureSettings unregisters or re-registers it as all gestures are switched off or on. A
 * fling queues a decaying scroll animation and sets the flinging flag, which onDown and
 * onMultiTouchDown use to stop it. onDoubleTapDown records the scale that onDoubleTapMove then
 * multiplies.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.graphics.PointF;

import com.tencent.map.lib.GestureSettings;

public class DefaultGestureListener extends GestureListener {
    /**
     * True from the moment a fling animation is queued until it runs out, is cancelled or a touch
     * stops it; while set, further flings are ignored.
     */
    private boolean flinging;
    /**
     * Scale captured by onDoubleTapDown; onDoubleTapMove multiplies this instead of the live
     * scale, so the drag sets zoom relative to where it began.
     */
    private float startScale;
    private boolean hasFlung = false;
    private MapContext mapContext;
    private GestureSettings settings;
    /**
     * Smallest per-frame step a fling must reach on at least one axis, 2.5 per density unit; at
     * density 2.0 it is 5.0.
     */
    private final float minFlingVelocity;

    public DefaultGestureListener(MapContext mapContext) {
        this.mapContext = mapContext;
        this.mapContext.getGestureDetector().addListener(this);
        settings = new GestureSettings();
        minFlingVelocity = mapContext.getDensity() * 2.5F;
    }

    /**
     * Maps a drag position from 0 to 10 onto a zoom multiplier in two linear pieces that meet at
     * 1.0: 0 gives 0.2, 2.5 gives 0.6, 5 gives 1.0 and 10 gives 5.0.
     */
    private static float scaleFactor(float value) {
        return value < 5.0F ? 0.2F + 0.8F * value / 5.0F : 1.0F + (value - 5.0F) * 4.0F / 5.0F;
    }

    private void fling(float velocityX, float velocityY) {
        hasFlung = true;
        if (!flinging) {
            float stepX = velocityX / 64.0F;
            float stepY = velocityY / 64.0F;
            // Velocity divided by 64 is the per-frame step; the fling starts unless both axes fall
            // below the threshold, so at density 2.0 a velocity of 640 gives a step of 10 and
            // passes even with the other axis at zero.
            if (!(Math.abs(stepX) < minFlingVelocity) || !(Math.abs(stepY) < minFlingVelocity)) {
                // Duration is the larger speed shifted right by 3, capped at 250 ms: 1600 gives
                // 200 ms, while 4000 would give 500 and is clamped to 250.
                long duration = Math.min(250L, (long) Math.max(Math.abs(velocityX), Math.abs(velocityY)) >> 3);
                PointF velocity = new PointF(stepX, stepY);
                long startTime = System.currentTimeMillis();
                flinging = true;
                MapAnimation animation = new MapAnimation(3, new double[]{0.0, 0.0}) {
                    @Override
                    public boolean onFrame() {
                        // Each frame passes elapsed time, the axis step, its negation and the
                        // duration to the easing function and stores the result in values; an axis
                        // whose step is zero keeps its 0.0.
                        long elapsed = System.currentTimeMillis() - startTime;
                        boolean finished;
                        // Past the duration the flag is cleared so later flings are not blocked,
                        // and returning true ends the animation.
                        if (elapsed > duration) {
                            DefaultGestureListener.this.flinging = false;
                            finished = true;
                        } else {
                            if (velocity.x != 0.0F) {
                                double value = EasingFunctions.interpolate(elapsed, velocity.x, -velocity.x, duration);
                                values[0] = value;
                            }
                            if (velocity.y != 0.0F) {
                                double value = EasingFunctions.interpolate(elapsed, velocity.y, -velocity.y, duration);
                                values[1] = value;
                            }
                            finished = false;
                        }
                        return finished;
                    }

                    @Override
                    public void onCancel() {
                        // Clears the flag when the controller cancels the animation, so a later
                        // fling can start.
                        DefaultGestureListener.this.flinging = false;
                    }
                };
                mapContext.getMapController().addAnimation(animation);
            }
        }
    }

    private boolean handleTap(float x, float y) {
        return mapContext.getTouchDispatcher().onTap(mapContext.getProjection(), x, y);
    }

    public void setGestureSettings(GestureSettings settings) {
        this.settings = settings;
        if (settings.isAllGesturesDisabled()) {
            mapContext.getGestureDetector().removeListener(this);
        } else {
            mapContext.getGestureDetector().addListener(this);
        }
    }

    @Override
    public boolean onTwoFingerTap() {
        if (settings.isTwoFingerTapEnabled()) {
            MapController controller = this.mapContext.getMapController();
            controller.zoomOut(new Runnable() {
                @Override
                public void run() {
                    controller.onAnimationFinished();
                }
            });
        }
        return false;
    }

    @Override
    public boolean onTwoFingerVerticalMove(float distance) {
        boolean handled = false;
        if (settings.isTiltEnabled() && mapContext.getMapController().isGestureAllowed()) {
            // The vertical distance is scaled by a quarter before tilting: a 40-pixel drag skews
            // by 10.
            mapContext.getMapController().skewBy(distance / 8.0F * 2.0F);
            handled = true;
        }
        return handled;
    }

    @Override
    public boolean onDoubleTap(float x, float y) {
        if (settings.isZoomEnabled()) {
            MapController controller = this.mapContext.getMapController();
            controller.zoomInAt(x, y, new Runnable() {
                @Override
                public void run() {
                    controller.onAnimationFinished();
                }
            });
        }
        return false;
    }

    @Override
    public boolean onScale(PointF first, PointF second, double previousSpan, double currentSpan) {
        if (this.settings.isScaleEnabled()) {
            MapController controller = this.mapContext.getMapController();
            // The factor is the span ratio, so fingers moving from 200 to 300 apart scale by 1.5;
            // the ratio is not checked, so a zero previous span gives an infinite or NaN factor.
            controller.scaleBy(currentSpan / previousSpan, first.x, first.y, second.x, second.y, new Runnable() {
                @Override
                public void run() {
                    controller.onAnimationFinished();
                }
            });
        }
        return false;
    }

    @Override
    public boolean onRotate(PointF first, PointF second, float angle) {
        // Unlike scaling and scrolling, rotation also requires the controller to allow gestures.
        if (settings.isRotateEnabled() && mapContext.getMapController().isGestureAllowed()) {
            mapContext.getMapController().rotateBy(angle, first.x, first.y, second.x, second.y);
        }
        return false;
    }

    @Override
    public boolean onMultiTouchDown() {
        if (flinging) {
            mapContext.getMapController().stopAnimation();
            flinging = false;
        }
        return false;
    }

    @Override
    public boolean onSingleTap(float x, float y) {
        return settings.isTapEnabled() ? handleTap(x, y) : false;
    }

    @Override
    public boolean onTwoFingerUp() {
        return false;
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        // Flings need both scroll and fling enabled, so turning off scroll also turns off flings.
        if (settings.isScrollEnabled() && settings.isFlingEnabled()) {
            fling(velocityX, velocityY);
        }
        return false;
    }

    @Override
    public boolean onScroll(float distanceX, float distanceY) {
        if (settings.isScrollEnabled()) {
            mapContext.getMapController().scrollBy(distanceX, distanceY);
        }
        return false;
    }

    @Override
    public boolean onLongPress(float x, float y) {
        return false;
    }

    @Override
    public boolean onDoubleTapDown(float x, float y) {
        if (settings.isZoomEnabled()) {
            startScale = mapContext.getMapController().getScale();
        }
        return false;
    }

    @Override
    public boolean onDoubleTapMove(float x, float y) {
        if (settings.isZoomEnabled()) {
            // Position is measured from the bottom of the view onto 0 to 10 and mapped by
            // scaleFactor: in a 1000-pixel view y=250 gives 7.5 and factor 3.0, so the scale
            // becomes three times startScale; y=750 gives 2.5 and factor 0.6.
            mapContext.getMapController().setScale(scaleFactor((1.0F - y / mapContext.getViewBounds().height()) * 10.0F) * startScale);
        }
        return true;
    }

    @Override
    public boolean onDoubleTapUp(float x, float y) {
        return false;
    }

    @Override
    public boolean onDown(float x, float y) {
        // Any touch-down halts a running fling and clears the flag, as onMultiTouchDown does for a
        // second finger.
        if (flinging) {
            mapContext.getMapController().stopAnimation();
            flinging = false;
        }
        return false;
    }

    @Override
    public boolean onUp(float x, float y) {
        return false;
    }
}
