/*
 * Animates a map camera from its current state toward targets for scroll, zoom, position, rotation
 * and tilt that callers set before the first step. The first call to step reads the starting
 * values from an AnimationHost and records the start time. Each call turns elapsed time over
 * duration into a fraction, passes it through the interpolator and updates the current values that
 * callers read through the getters. Scrolling is reported as per-step pixel increments, while
 * zoom, position, rotation and tilt are reported as absolute values. When the fraction reaches
 * one, or on cancel, the listener is notified through host.post.
 */
package com.tencent.tencentmap.mapsdk.maps.core;

import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.tencent.map.lib.basemap.data.GeoPoint;
import com.tencent.tencentmap.mapsdk.maps.listener.AnimationCallback;

public class MapAnimator extends Animator {
    /**
     * Posted through the host once step reaches the end, so onFinish runs wherever host.post
     * schedules it rather than inside step.
     */
    private final Runnable onArriveRunnable = new Runnable() {

        @Override
        public void run() {
            if (MapAnimator.this.listener != null) {
                MapAnimator.this.listener.onFinish();
            }
        }
    };
    /**
     * Posted by cancel in the same way; when no host is set, cancel posts nothing.
     */
    private final Runnable onCancelRunnable = new Runnable() {

        @Override
        public void run() {
            if (MapAnimator.this.listener != null) {
                MapAnimator.this.listener.onCancel();
            }
        }
    };
    private AnimationHost host = null;
    /**
     * Length of the animation in milliseconds, on the same uptimeMillis clock that now() reads.
     */
    protected long duration = 500;
    /**
     * False until the first step captures the start values; targets set after that step do not
     * change the deltas already computed.
     */
    private boolean started = false;
    protected long startTime = 0;
    private Interpolator interpolator = new LinearInterpolator();
    private AnimationCallback listener = null;
    private boolean useAltCenter = false;
    /**
     * Set true at the start of each step's checks and cleared by any component whose change is
     * still large enough; if it stays true, the next step jumps straight to fraction one. cancel
     * also sets it.
     */
    private boolean done = false;
    private boolean scrolling = false;
    /**
     * Total scroll in pixels; stepX and stepY hold only the part applied since the previous step,
     * with lastStepX and lastStepY as the running totals.
     */
    private int deltaX = 0;
    private int deltaY = 0;
    private int stepX = 0;
    private int lastStepX = 0;
    private int stepY = 0;
    private int lastStepY = 0;
    private boolean hasZoomTo = false;
    private boolean hasZoomBy = false;
    private boolean hasZoomScale = false;
    /**
     * True when the zoom target already equals the current zoom within 0.001, so zoom alone does
     * not keep the animation running.
     */
    private boolean zoomReached = false;
    private float targetZoom = 0.0f;
    private float zoomDelta = 0.0f;
    /**
     * Zoom levels are held as scale factors of 1 / 2^(defaultZoom - zoom): a zoom two levels below
     * defaultZoom gives 0.25, and one equal to defaultZoom gives 1.
     */
    private double zoomScaleTarget = 0.0d;
    private double zoomScaleStart = 0.0d;
    private double currentScale = 0.0d;
    private double scaleEnd = 0.0d;
    private double initialScale = 1.0d;
    private boolean pivotSet = false;
    private int pivotX = 0;
    private int pivotY = 0;
    private boolean positionSet = false;
    int targetX = 0;
    int targetY = 0;
    int startX = 0;
    int startY = 0;
    int offsetX = 0;
    int offsetY = 0;
    int currentX = 0;
    int currentY = 0;
    private boolean rotationSet = false;
    float targetRotation = 0.0f;
    float startRotation = 0.0f;
    float rotationDelta = 0.0f;
    float currentRotation = 0.0f;
    private boolean tiltSet = false;
    float targetTilt = 0.0f;
    float startTilt = 0.0f;
    float tiltDelta = 0.0f;
    float currentTilt = 0.0f;

    /**
     * Maps any angle into [0, 360): -30 becomes 330 and 370 becomes 10; the added 360 handles
     * Java's negative remainders.
     */
    private float normalizeAngle(float angle) {
        return ((angle % 360.0f) + 360.0f) % 360.0f;
    }

    /**
     * Wraps the tilt into [0, 360) like normalizeAngle, then caps it at 45: 30 stays 30, 400
     * becomes 40 and 100 becomes 45.
     */
    private float clampTilt(float tilt) {
        float angle = ((tilt % 360.0f) + 360.0f) % 360.0f;
        return angle > 45.0f ? 45.0f : angle;
    }

    /**
     * Non-positive zooms are ignored; the target is capped at the maximum zoom only when the first
     * step runs.
     */
    public void setTargetZoom(float zoom) {
        if (zoom > 0.0f) {
            this.targetZoom = zoom;
            this.hasZoomTo = true;
        }
    }

    /**
     * A zero offset turns scrolling off, so a later call with 0, 0 drops an earlier scroll
     * request.
     */
    public void scrollBy(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            this.scrolling = false;
            return;
        }
        this.deltaX = dx;
        this.deltaY = dy;
        this.scrolling = true;
    }

    public void setDuration(long millis) {
        this.duration = millis;
    }

    public void setHost(AnimationHost host) {
        this.host = host;
    }

    public void setListener(AnimationCallback listener) {
        this.listener = listener;
    }

    /**
     * Each call advances one frame and returns true once the time fraction reaches one; the first
     * call also fixes the start state from the host.
     */
    @Override
    protected boolean step() {
        float interpolation;
        if (!this.started) {
            this.started = true;
            if (this.scrolling) {
                this.lastStepX = 0;
                this.lastStepY = 0;
            }
            if (this.hasZoomTo || this.hasZoomBy || this.hasZoomScale) {
                // The start scale always comes from the host's current zoom, whichever zoom mode
                // is set.
                this.zoomScaleStart = 1.0d / Math.pow(2.0d, MapConstants.ZoomLimits.defaultZoom - this.host.getZoom());
            }
            if (this.hasZoomTo) {
                // The ceiling comes from the host when one is set, otherwise from
                // MapConstants.ZoomLimits.maxZoom.
                int maxZoomInt = MapConstants.ZoomLimits.maxZoom;
                if (this.host != null) {
                    maxZoomInt = this.host.getMaxZoom();
                }
                if (this.targetZoom >= maxZoomInt) {
                    this.targetZoom = maxZoomInt;
                }
                if (this.host != null && Math.abs(this.targetZoom - this.host.getZoom()) < 0.001d) {
                    this.zoomReached = true;
                }
                this.zoomScaleTarget = 1.0d / Math.pow(2.0d, MapConstants.ZoomLimits.defaultZoom - this.targetZoom);
            } else if (this.hasZoomBy) {
                if (Math.abs(this.zoomDelta) < 0.001d) {
                    this.zoomReached = true;
                }
                // zoomBy is relative: from zoom 10 with zoomDelta 2, the target scale is the one
                // for zoom 12.
                this.zoomScaleTarget = 1.0d / Math.pow(2.0d, MapConstants.ZoomLimits.defaultZoom - (this.host.getZoom() + this.zoomDelta));
            }
            if (this.positionSet && this.host != null) {
                // If the host returns no point, startX, startY and the offsets keep their earlier
                // values, which are zero on a fresh animator.
                GeoPoint startPosition = this.useAltCenter ? this.host.getAltCenter() : this.host.getCenter();
                if (startPosition != null) {
                    this.startX = startPosition.getX();
                    this.startY = startPosition.getY();
                    this.offsetX = this.targetX - this.startX;
                    this.offsetY = this.targetY - this.startY;
                }
            }
            if (this.rotationSet) {
                if (this.host != null) {
                    this.startRotation = this.host.getRotation();
                }
                this.rotationDelta = this.targetRotation - this.startRotation;
                // Takes the shorter way round: from 350 to 10 the raw delta is -340, corrected to
                // +20, so the map turns 20 degrees through 0 instead of 340 degrees back.
                if (this.rotationDelta > 180.0f) {
                    this.rotationDelta -= 360.0f;
                } else if (this.rotationDelta < -180.0f) {
                    this.rotationDelta += 360.0f;
                }
            }
            // Without a host, startTilt and tiltDelta stay 0, so the tilt holds at 0 for the whole
            // run.
            if (this.tiltSet && this.host != null) {
                this.startTilt = this.host.getTilt();
                this.tiltDelta = this.targetTilt - this.startTilt;
            }
            // The clock starts only after all start values are read, so the first frame has a
            // fraction near zero.
            this.startTime = now();
        }
        if (!this.done) {
            // Fraction of duration elapsed, clamped to 1; it is forced to 1 when done stayed true
            // on the previous step or after cancel.
            interpolation = ((float) (now() - this.startTime)) / ((float) this.duration);
            if (interpolation > 1.0f) {
                interpolation = 1.0f;
            }
        } else {
            interpolation = 1.0f;
        }
        float amount = this.interpolator.getInterpolation(interpolation);
        this.done = true;
        if (this.scrolling) {
            // The casts truncate toward zero, then the previous total is subtracted: with deltaX
            // 100 and amounts 0.3 then 0.5, the steps are 30 then 20, and they add up to the full
            // delta once amount is 1.
            this.stepX = (int) (this.deltaX * amount);
            this.stepY = (int) (this.deltaY * amount);
            int tempX = this.stepX - this.lastStepX;
            int tempY = this.stepY - this.lastStepY;
            this.lastStepX = this.stepX;
            this.lastStepY = this.stepY;
            this.stepX = tempX;
            this.stepY = tempY;
            if (Math.abs(this.deltaX) > 0 || Math.abs(this.deltaY) > 0) {
                this.done = false;
            }
        }
        if (this.hasZoomTo || this.hasZoomBy || this.hasZoomScale) {
            this.currentScale = this.zoomScaleStart + ((this.zoomScaleTarget - this.zoomScaleStart) * amount);
            if (!this.zoomReached) {
                this.done = false;
            }
        }
        if (this.positionSet) {
            this.currentX = this.startX + ((int) (this.offsetX * amount));
            this.currentY = this.startY + ((int) (this.offsetY * amount));
            // Offsets of one pixel or less, like rotation and tilt changes of one degree or less
            // below, do not by themselves keep the animation running.
            if (Math.abs(this.offsetX) > 1 || Math.abs(this.offsetY) > 1) {
                this.done = false;
            }
        }
        if (this.rotationSet) {
            this.currentRotation = this.startRotation + (this.rotationDelta * amount);
            if (Math.abs(this.rotationDelta) > 1.0f) {
                this.done = false;
            }
        }
        if (this.tiltSet) {
            this.currentTilt = this.startTilt + (this.tiltDelta * amount);
            if (Math.abs(this.tiltDelta) > 1.0f) {
                this.done = false;
            }
        }
        // The return value depends only on elapsed time; done affects only the fraction used by
        // the next step.
        if (interpolation >= 1.0d) {
            if (this.listener != null && this.host != null) {
                this.host.post(this.onArriveRunnable);
            }
            return true;
        }
        return false;
    }

    @Override
    public void cancel() {
        // After super.cancel, done forces any further step to fraction one, and the listener's
        // onCancel is posted through the host.
        super.cancel();
        this.done = true;
        if (this.listener != null && this.host != null) {
            this.host.post(this.onCancelRunnable);
        }
    }

    /**
     * Zero is ignored; the relative target is resolved against the host's zoom on the first step.
     */
    public void setZoomBy(float zoom) {
        if (zoom != 0.0f) {
            this.zoomDelta = zoom;
            this.hasZoomBy = true;
        }
    }

    /**
     * The pivot is only stored for callers to read; step does not use it.
     */
    public void setPivot(int x, int y) {
        this.pivotX = x;
        this.pivotY = y;
        this.pivotSet = true;
    }

    /**
     * The angle is normalized here; step picks the shorter direction from the host's current
     * rotation.
     */
    public void setRotation(float rotation) {
        this.targetRotation = normalizeAngle(rotation);
        this.rotationSet = true;
    }

    public void setPosition(int x, int y) {
        this.targetX = x;
        this.targetY = y;
        this.positionSet = true;
    }

    /**
     * Overriding this changes the clock behind both startTime and the elapsed fraction.
     */
    protected long now() {
        return SystemClock.uptimeMillis();
    }

    public void setTilt(float tilt) {
        this.targetTilt = clampTilt(tilt);
        this.tiltSet = true;
    }

    public boolean isScrolling() {
        return this.scrolling;
    }

    /**
     * Pixel increment since the previous step, not the total scrolled so far.
     */
    public int getStepX() {
        return this.stepX;
    }

    public int getStepY() {
        return this.stepY;
    }

    public boolean isZooming() {
        return this.hasZoomBy || this.hasZoomTo || this.hasZoomScale;
    }

    /**
     * Absolute scale for the current frame in the 1 / 2^(defaultZoom - zoom) form, not a zoom
     * level.
     */
    public float getScale() {
        return (float) this.currentScale;
    }

    public boolean isPivotSet() {
        return this.pivotSet;
    }

    public int getPivotX() {
        return this.pivotX;
    }

    public int getPivotY() {
        return this.pivotY;
    }

    public boolean isPositionSet() {
        return this.positionSet;
    }

    public int getX() {
        return this.currentX;
    }

    public int getY() {
        return this.currentY;
    }

    public float getRotation() {
        return this.currentRotation;
    }

    public boolean isRotationSet() {
        return this.rotationSet;
    }

    public boolean isTiltSet() {
        return this.tiltSet;
    }

    public float getTilt() {
        return this.currentTilt;
    }

    public boolean isAltCenter() {
        return this.useAltCenter;
    }

    public MapAnimator(int type) {
        super(type, null);
    }

    /**
     * Supplies the map's current state to the first step and runs listener callbacks through post.
     */
    public interface AnimationHost {
        float getZoom();

        void post(Runnable runnable);

        int getMaxZoom();

        GeoPoint getCenter();

        float getRotation();

        float getTilt();

        GeoPoint getAltCenter();
    }
}
