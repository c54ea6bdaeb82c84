/*
 * Draws an info bubble over a map: a rounded-rectangle body holding a separate content view, with
 * an optional tail pointing at a geographic anchor converted to screen pixels. updateLayout is the
 * central path: it reads the content size, converts the anchor, lets chooseLayout pick one of four
 * layout modes and set frame, then updateOutline and buildPath build bubblePath and bubbleRect,
 * from which contentBounds and both view layouts follow. Some layouts pan the map once to make
 * room and hide the bubble meanwhile; the map listener callbacks show it again, advance
 * transitionState and lay it out again. Most setters start a fresh layout, so containingMap and
 * pixelOffset must be set before them.
 */
package com.here.android.mpa.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.Shape;
import android.view.MotionEvent;
import android.view.View;

import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.Map;
import com.here.android.mpa.mapping.MapObject;

/**
 * A View that draws the bubble outline itself and positions the content view; as a
 * BubbleMapListener it reacts to map pans, animations and frame changes by laying itself out
 * again.
 */
public class MapInfoBubble
    extends View
    implements BubbleMapListener
{

    /**
     * Counts map transforms seen: onMapTransformEnd increments it, onMapAnimationChanged lifts it
     * from 2 to 3, and fitInsideBounds sets it to 3. chooseLayout allows mode 2 only below 3, and
     * buildAutoPath pans only at 0.
     */
    private int transitionState;
    /**
     * Geographic point the tail points at; converted into anchorPoint on every layout and every
     * path build.
     */
    private GeoCoordinate tailAnchor;
    /**
     * Only stored and returned by its accessors within this class.
     */
    private GeoCoordinate markerPoint;
    /**
     * Screen-pixel shift added to the anchor wherever the tail tip or placement is computed; it
     * has no default, so a layout before setPixelOffset dereferences null.
     */
    private Point pixelOffset;
    /**
     * Screen position of tailAnchor, recomputed in updateLayout and again in buildPath.
     */
    private Point anchorPoint;
    /**
     * Layout rectangle in the map view's coordinates: modes 0 to 2 give the bubble's own size and
     * position including the tail, mode 3 the whole map frame. buildPath builds nothing while it
     * is null.
     */
    private RectF frame;
    /**
     * Created once in the constructor; updateOutline installs its shape and onDraw draws it.
     */
    private ShapeDrawable outlineDrawable;
    /**
     * Body rectangle without the tail, set by the path builders; updateLayout derives
     * contentBounds and this view's layout from it, and isTouchInside tests against it.
     */
    private RectF bubbleRect;
    /**
     * Twenty-pixel squares in each corner of bubbleRect, recomputed by computeCorners and used as
     * ovals for the rounded-corner arcs.
     */
    private RectF topLeftCorner;
    private RectF bottomLeftCorner;
    private RectF topRightCorner;
    private RectF bottomRightCorner;
    /**
     * Gap in pixels between stroke and content on every side, so it counts twice in each body
     * dimension.
     */
    private int contentPadding;
    /**
     * Copied from the content view's measured size at each updateLayout; zero before the first
     * one.
     */
    private int contentWidth;
    private int contentHeight;
    /**
     * Read by the outline shape at draw time, so a colour change shows on the next draw without a
     * new layout.
     */
    private int fillColorARGB;
    private int strokeColorARGB;
    /**
     * Outline width in pixels; body sizes add it twice, and half of it insets the body and moves
     * the tail tip so the stroke lands on the anchor.
     */
    private int strokeWidth;
    private View contentView;
    /**
     * Rebuilt as a new Path on every buildPath; holds the tail and body in map view coordinates.
     */
    private Path bubblePath;
    /**
     * Supplies the geo-to-screen converter, the frame, the default bounds and the panning proxy;
     * updateLayout dereferences it first thing.
     */
    private MapViewImpl containingMap;
    private boolean drawBubbleOutline;
    /**
     * Pans started so far; every pan branch requires it to be zero and it is never reset, so the
     * bubble pans the map at most once.
     */
    private int animationCount;
    /**
     * Rectangle the content view is laid out in, inset from bubbleRect by stroke and padding;
     * onDraw treats null or zero width as not laid out yet.
     */
    private RectF contentBounds;
    /**
     * Area the bubble should stay within; fetched from the map on the first chooseLayout while
     * null. Null or empty selects mode 0 or 1.
     */
    private Rect bubbleBoundsPrimary;
    /**
     * Alternative area used by buildSecondaryPath when placement in the primary bounds gives no
     * tail.
     */
    private Rect bubbleBoundsSecondary;
    /**
     * 0 to 3, set by chooseLayout and forced to 3 by fitInsideBounds; buildPath picks its path
     * builder from it.
     */
    private int layoutMode;
    /**
     * Set by computeBubbleOffset when the body is too large for the primary bounds in that
     * dimension; buildAutoPath skips its first four tail checks while either is set.
     */
    private boolean flipHorizontal;
    private boolean flipVertical;
    /**
     * Gates modes 1 and 2 and the anchor-covering pan; while false chooseLayout can pick only mode
     * 0 or mode 3.
     */
    private boolean flipAllowed;

    /**
     * Creates only the outline drawable; containingMap, pixelOffset, tailAnchor and the content
     * view have to be supplied before a layout can complete.
     */
    public MapInfoBubble(Context context) {
        super(context);
        outlineDrawable = new ShapeDrawable();
    }

    /**
     * Mode 0: centres the bubble on the offset anchor's x and puts its bottom, the tail tip, on
     * the anchor's y, with no bounds check or pan. Example: anchor (200,300), offset (0,0), size
     * 120x95 gives frame (140,205) to (260,300).
     */
    private void positionAbove(float bubblePixelWidth, float bubblePixelHeight){
        float bubbleDimensionX = bubblePixelWidth;
        float bubbleDimensionY = bubblePixelHeight;
        float destX = anchorPoint.x + (float)pixelOffset.x - bubbleDimensionX / 2.0f;
        this.frame = new RectF(destX, anchorPoint.y + (float)pixelOffset.y - bubbleDimensionY, destX + bubbleDimensionX, bubbleDimensionY + (anchorPoint.y + (float)pixelOffset.y - bubbleDimensionY));
    }
    
    /**
     * Mode 1: places the bubble as positionAbove does, with left truncated to an int, and if it
     * would cross the map's top, left or right edge, pans the map once by the overshoot. The frame
     * is computed for the current map position; the layout after the pan ends recomputes it.
     */
    private void shiftMapToFit(float bubblePixelWidth, float bubblePixelHeight){
        float bubbleDimensionX = bubblePixelWidth;
        float bubbleDimensionY = bubblePixelHeight;
        int xDelta = 0;
        int yDelta = 0;
        // A top exactly at 0 also gives yDelta 0; a negative top gives the overshoot. Example:
        // anchor y 50, offset 0, height 95 gives top -45, so yDelta is -45.
        if(anchorPoint.y + (float)pixelOffset.y - bubbleDimensionY > 0.0F)
        {
            yDelta = 0;
        } else
        {
            yDelta = (int)(anchorPoint.y + (float)pixelOffset.y - bubbleDimensionY);
        }
        float destY = anchorPoint.y + (float)pixelOffset.y - bubbleDimensionY;
        // The left edge is tested first, so a bubble wider than the map frame pans only for its
        // left overshoot. Example: anchor x 30, width 120 gives left -30 and xDelta -30.
        if(anchorPoint.x + (float)pixelOffset.x - bubbleDimensionX / 2.0F < 0.0F)
        {
            xDelta = (int)(anchorPoint.x + (float)pixelOffset.x - bubbleDimensionX / 2D);
        } else
        if(anchorPoint.x + (float)pixelOffset.x + bubbleDimensionX / 2D > containingMap.getFrame().width())
        {
            xDelta = (int)((anchorPoint.x + (float)pixelOffset.x + bubbleDimensionX / 2D) - containingMap.getFrame().width());
        }
        float destX = (int)((anchorPoint.x + (float)pixelOffset.x) - bubbleDimensionX / 2D);
        // Pan the map once so that the bubble fits on screen
        if((xDelta != 0 || yDelta != 0) && animationCount == 0)
        {
            // Hidden while the map pans; onMapTransformEnd makes it visible and lays it out again.
            setVisibility(View.INVISIBLE);
            containingMap.getMapImplProxy().panByPixels(xDelta, yDelta, Map.Animation.LINEAR);
            animationCount++;
        }
        frame = new RectF(destX, destY, destX + bubbleDimensionX, destY + bubbleDimensionY);
    }
    
    /**
     * Mode 2: works out vertical and horizontal pan amounts that would fit the bubble in the
     * primary bounds, and pans once if either is nonzero. If no pan starts, even when both amounts
     * are zero, it switches to mode 3 with a full-map frame.
     */
    private void fitInsideBounds(float bubblePixelWidth, float bubblePixelHeight){
        float bubbleDimensionX = bubblePixelWidth;
        float bubbleDimensionY = bubblePixelHeight;
        int yDelta = 0;
        int xDelta = 0;
        float destY;
        if((float)(contentHeight + contentPadding * 2) + (float)strokeWidth * 2.0F > bubbleBoundsPrimary.height() && !RectUtils.isNullOrEmpty(bubbleBoundsPrimary))
        {
            // Body taller than the bounds: the pan is half the excess, negated, and the frame top
            // is set to that same value. Example: content 100, padding 8, stroke 2 gives 120;
            // bounds height 100 gives yDelta -10 and destY -10.
            yDelta = -((contentHeight + contentPadding * 2 + strokeWidth * 2) - bubbleBoundsPrimary.height()) / 2;
            destY = yDelta;
        } else
        if(bubbleBoundsPrimary.contains(anchorPoint.x, anchorPoint.y) && anchorPoint.y + (float)pixelOffset.y - bubbleDimensionY < 0.0F)
        {
            // Example: height 95, bounds top 0, anchor y 100, offset 0 gives -(95 + 15 - 100) =
            // -10, with the frame top at the bounds top.
            yDelta = -(int)((bubbleDimensionY + 15F) - Math.abs(((float)bubbleBoundsPrimary.top - anchorPoint.y) - (float)pixelOffset.y));
            destY = bubbleBoundsPrimary.top;
        } else
        {
            destY = (anchorPoint.y + (float)pixelOffset.y) - bubbleDimensionY;
        }
        float destX;
        // Same rule as the height case, using width; a body wider than the bounds gets a frame
        // left equal to the negated half excess.
        if((float)(contentWidth + contentPadding * 2) + (float)strokeWidth * 2.0F > bubbleBoundsPrimary.width() && !RectUtils.isNullOrEmpty(bubbleBoundsPrimary))
        {
            xDelta = -((contentWidth + contentPadding * 2 + strokeWidth * 2) - bubbleBoundsPrimary.width()) / 2;
            destX = xDelta;
        } else
        if((double)((float)bubbleBoundsPrimary.left + anchorPoint.x + (float)pixelOffset.x) - (double)bubbleDimensionX / 2D < 0.0D)
        {
            xDelta = (int)((double)((float)bubbleBoundsPrimary.left + anchorPoint.x + (float)pixelOffset.x) - (double)bubbleDimensionX / 2D);
            destX = (float)((double)(anchorPoint.x + (float)pixelOffset.x) - (double)bubbleDimensionX / 2D);
        } else
        if((double)((float)bubbleBoundsPrimary.left + anchorPoint.x + (float)pixelOffset.x) + (double)bubbleDimensionX / 2D > bubbleBoundsPrimary.width())
        {
            xDelta = (int)(((double)((float)bubbleBoundsPrimary.left + anchorPoint.x + (float)pixelOffset.x) + (double)bubbleDimensionX / 2D) - (double)bubbleBoundsPrimary.width());
            destX = (int)((double)(anchorPoint.x + (float)pixelOffset.x) - (double)bubbleDimensionX / 2D);
        } else
        {
            destX = (int)((double)(anchorPoint.x + (float)pixelOffset.x) - (double)bubbleDimensionX / 2D);
        }
        frame = new RectF(destX, destY, destX + bubbleDimensionX, destY + bubbleDimensionY);
        // Panning happens at most once per bubble (animationCount). When it pans, the mode 2 frame
        // stays and the view hides until onMapTransformEnd. Otherwise it falls through, and
        // transitionState 3 keeps chooseLayout out of mode 2 on every later layout.
        if(xDelta != 0 || yDelta != 0)
        {
            if(animationCount == 0)
            {
                setVisibility(View.INVISIBLE);
                containingMap.getMapImplProxy().panByPixels(xDelta, yDelta, Map.Animation.LINEAR);
                animationCount++;
                return;
            }
        }
        // No (further) panning possible: fall back to the full-frame layout
        transitionState = 3;
        layoutMode = 3;
        frame = new RectF(0.0F, 0.0F, containingMap.getFrame().width(), containingMap.getFrame().height());
        invalidate();
    }
    
    /**
     * Mode 3 frame covers the whole map view; the body's real position comes later from
     * computeBubbleOffset in buildAutoPath. With no map frame the old frame stays and nothing is
     * invalidated.
     */
    private void useFullFrame(){
        if(containingMap.getFrame() != null)
        {
            frame = new RectF(0.0F, 0.0F, containingMap.getFrame().width(), containingMap.getFrame().height());
            invalidate();
            return;
        }
    }
    
    /**
     * Recomputes everything from the current map state. It returns early, keeping the previous
     * geometry, when the converter is missing or not ready, the anchor has no screen point, or no
     * body rectangle exists.
     */
    public void updateLayout(){
        GeoScreenConverter geoScreenConverter = containingMap.getMapImpl().getGeoScreenConverter();
        if(geoScreenConverter == null || !geoScreenConverter.isMapReady())
        {
            return;
        }
        contentWidth = contentView.getWidth();
        contentHeight = contentView.getHeight();
        // Sizes include the stroke and padding on both sides; the height also includes the
        // 15-pixel tail. Example: content 100x60, padding 8, stroke 2 gives width 120 and height
        // 95.
        float bubbleDimensionY = strokeWidth * 2 + contentPadding * 2 + contentHeight + 15F;
        float bubbleDimensionX = strokeWidth * 2 + contentPadding * 2 + contentWidth;
        // A null screen point ends the layout here, before any mode or frame changes.
        anchorPoint = geoScreenConverter.toScreenPoint(tailAnchor);
        if(anchorPoint == null)
        {
            return;
        }
        // Order matters: chooseLayout sets layoutMode and frame, and buildPath (via updateOutline)
        // reads both to build bubblePath and bubbleRect.
        chooseLayout(bubbleDimensionX, bubbleDimensionY);
        updateOutline();
        if(bubbleRect == null)
        {
            return;
        } else
        {
            // Content sits inside the body by stroke plus padding. Example: body top-left
            // (141,206), padding 8, stroke 2 gives content from (151,216), sized 100x60.
            contentBounds = new RectF(bubbleRect.left + (float)contentPadding + (float)strokeWidth, bubbleRect.top + (float)contentPadding + (float)strokeWidth, bubbleRect.left + (float)contentPadding + (float)strokeWidth + (float)contentWidth, bubbleRect.top + (float)contentPadding + (float)strokeWidth + (float)contentHeight);
            // This view covers only the body, while the outline path extends to the tail; onDraw
            // offsets the canvas to match.
            layout((int)bubbleRect.left, (int)bubbleRect.top, (int)bubbleRect.right, (int)bubbleRect.bottom);
            contentView.layout((int)contentBounds.left, (int)contentBounds.top, (int)contentBounds.right, (int)contentBounds.bottom);
            contentView.bringToFront();
            return;
        }
    }

    /**
     * Picks the layout mode from the bounds, flipAllowed and transitionState, then runs the
     * matching placement helper, which sets frame.
     */
    private void chooseLayout(float bubblePixelWidth, float bubblePixelHeight)
    {
        float bubbleDimensionX = bubblePixelWidth;
        float bubbleDimensionY = bubblePixelHeight;
        // Fetched only while null, so bounds given to a setter, even an empty rectangle, are never
        // replaced by the map's.
        if(bubbleBoundsPrimary == null)
        {
            bubbleBoundsPrimary = containingMap.getBubbleBoundsPrimary();
        }
        if(bubbleBoundsSecondary == null)
        {
            bubbleBoundsSecondary = containingMap.getBubbleBoundsSecondary();
        }
        // 0: above the anchor, 1: above with map panning, 2: inside primary bounds, 3: full frame
        if(RectUtils.isNullOrEmpty(bubbleBoundsPrimary) && !flipAllowed)
            layoutMode = 0;
        else
        if(RectUtils.isNullOrEmpty(bubbleBoundsPrimary) && flipAllowed)
            layoutMode = 1;
        else
        if(bubbleBoundsPrimary.contains((int)(anchorPoint.x + (float)pixelOffset.x), (int)(anchorPoint.y + (float)pixelOffset.y)) && flipAllowed && transitionState < 3)
            layoutMode = 2;
        else
            layoutMode = 3;
        // fitInsideBounds may itself switch layoutMode to 3 and replace the frame it just set.
        if(layoutMode == 0)
            positionAbove(bubbleDimensionX, bubbleDimensionY);
        else
        if(layoutMode == 1)
            shiftMapToFit(bubbleDimensionX, bubbleDimensionY);
        else
        if(layoutMode == 2)
            fitInsideBounds(bubbleDimensionX, bubbleDimensionY);
        else
        if(layoutMode == 3)
            useFullFrame();
    }
    
    /**
     * Lays out again only once content exists, because updateLayout reads the content view's size.
     */
    public void setStrokeWidth(int strokeWidthPixels){
        strokeWidth = strokeWidthPixels;
        if(contentView != null)
        {
            updateLayout();
            return;
        }
    }
    
    public void setContentPadding(int pixelsInward){
        contentPadding = pixelsInward;
        if(contentView != null)
        {
            updateLayout();
            return;
        }
    }
    
    /**
     * A null view is ignored and the previous content view stays.
     */
    public void setContentView(View view){
        if(view != null)
        {
            contentView = view;
            updateLayout();
            return;
        }
    }
    
    /**
     * Lays out again even without a content view; once the map is ready, updateLayout reads the
     * content view, so it must already be set.
     */
    public void setTailAnchor(GeoCoordinate anchorTo){
        tailAnchor = anchorTo;
        updateLayout();
    }
    
    /**
     * A non-null value set here is what chooseLayout uses from then on instead of the map's
     * bounds.
     */
    public void setBubbleBoundsPrimary(Rect primaryBounds){
        bubbleBoundsPrimary = primaryBounds;
        updateLayout();
    }
    
    public void setBubbleBoundsSecondary(Rect secondaryBounds){
        bubbleBoundsSecondary = secondaryBounds;
        updateLayout();
    }
    
    /**
     * Starts no layout; the outline shape is installed by the next updateOutline.
     */
    public void setDrawBubbleOutline(boolean drawOutline){
        drawBubbleOutline = drawOutline;
    }
    
    /**
     * Always rebuilds the path; the shape is installed only while outlines are on, and it reads
     * bubblePath at draw time, so it uses the latest path.
     */
    private void updateOutline(){
        buildPath();
        if(drawBubbleOutline)
        {
            outlineDrawable.setShape(new Shape() {

                @Override
                public void draw(Canvas canvas, Paint paint)
                {
                    // Stroke is drawn first and the fill over it, so the fill covers the inner
                    // half of the stroke.
                    paint.setColor(strokeColorARGB);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(strokeWidth);
                    canvas.drawPath(bubblePath, paint);
                    paint.setColor(fillColorARGB);
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawPath(bubblePath, paint);
                }

           });
        }
    }
    
    /**
     * Lays the views out again and draws the outline; before content bounds exist it runs a layout
     * instead and draws nothing this pass.
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        if(contentBounds == null || contentBounds.right <= contentBounds.left)
        {
            updateLayout();
            return;
        } else
        {
            layout((int)bubbleRect.left, (int)bubbleRect.top, (int)bubbleRect.right, (int)bubbleRect.bottom);
            contentView.layout((int)contentBounds.left, (int)contentBounds.top, (int)contentBounds.right, (int)contentBounds.bottom);
            contentView.bringToFront();
            if(drawBubbleOutline)
            {
                // The outline is a path in the map view's coordinates; the map view does not clip
                // it to the body.
                canvas.save();
                // The path is in map view coordinates, so shifting by this view's position maps it
                // onto this view's canvas.
                canvas.translate(-getLeft(), -getTop());
                outlineDrawable.draw(canvas);
                canvas.restore();
            }
            return;
        }
    }

    /**
     * Each square is 20 pixels, so arcs drawn in them have a radius of 10; a body under 20 pixels
     * in either dimension makes the squares overlap.
     */
    private void computeCorners()
    {
        bottomLeftCorner = new RectF(bubbleRect.left, bubbleRect.bottom - 20F, bubbleRect.left + 20F, bubbleRect.bottom);
        topLeftCorner = new RectF(bubbleRect.left, bubbleRect.top, bubbleRect.left + 20F, bubbleRect.top + 20F);
        topRightCorner = new RectF(bubbleRect.right - 20F, bubbleRect.top, bubbleRect.right, bubbleRect.top + 20F);
        bottomRightCorner = new RectF(bubbleRect.right - 20F, bubbleRect.bottom - 20F, bubbleRect.right, bubbleRect.bottom);
    }
    
    /**
     * The tail base spans baseX-20 to baseX on the bottom edge, with baseX clamped to
     * [left+padding+20, right-padding]. Example: left 100, right 220, padding 8, anchor x 110 gives
     * baseX = 128. If the body is narrower than twice the padding plus 20, the lower bound wins.
     */
    private void buildBottomTail(){
        float halfOutlineWidth = (float)strokeWidth / 2.0F;
        float baseX = Math.max(Math.min((anchorPoint.x + (float)pixelOffset.x) + 10F, bubbleRect.right - (float)contentPadding), bubbleRect.left + (float)contentPadding + 20F);
        bubblePath.moveTo(baseX, bubbleRect.top);
        // Tail tip at the offset anchor, raised by half the stroke so the stroked point ends on
        // the anchor.
        bubblePath.moveTo(anchorPoint.x + (float)pixelOffset.x, (anchorPoint.y + (float)pixelOffset.y) - halfOutlineWidth);
        // From the tip to the left end of the base, around the body, back to the base's right end,
        // then closed to the tip.
        bubblePath.lineTo(baseX - 20F, bubbleRect.bottom);
        addBodyFromBottom();
        bubblePath.lineTo(baseX, bubbleRect.bottom);
        bubblePath.close();
    }
    
    /**
     * Traces the body starting on the bottom edge near the left corner, then left, top and right
     * edges, ending at the bottom-right arc; the caller adds the segment back to the tail base.
     */
    private void addBodyFromBottom(){
        computeCorners();
        bubblePath.lineTo(bubbleRect.left + 20F, bubbleRect.bottom);
        bubblePath.arcTo(bottomLeftCorner, 90F, 90F);
        bubblePath.lineTo(bubbleRect.left, bubbleRect.top + 20F);
        bubblePath.arcTo(topLeftCorner, 180F, 90F);
        bubblePath.lineTo(bubbleRect.right - 20F, bubbleRect.top);
        bubblePath.arcTo(topRightCorner, 270F, 90F);
        bubblePath.lineTo(bubbleRect.right, bubbleRect.bottom - 20F);
        bubblePath.arcTo(bottomRightCorner, 0.0F, 90F);
    }
    
    /**
     * The base spans baseY-20 to baseY on the left edge, with baseY clamped to [top+padding+20,
     * bottom-padding].
     */
    private void buildLeftTail(){
        // Example: top 100, bottom 200, padding 8, anchor y 150 gives baseY = max(min(160, 192),
        // 128) = 160, so the base spans 140 to 160.
        float halfOutlineWidth = (float)strokeWidth / 2.0F;
        float baseY = Math.max(Math.min((anchorPoint.y + (float)pixelOffset.y) + 10F, bubbleRect.bottom - (float)contentPadding), bubbleRect.top + (float)contentPadding + 20F);
        bubblePath.moveTo(bubbleRect.left, baseY);
        // Tip at the offset anchor, shifted down by half the stroke.
        bubblePath.moveTo(anchorPoint.x + (float)pixelOffset.x, halfOutlineWidth + (anchorPoint.y + (float)pixelOffset.y));
        bubblePath.lineTo(bubbleRect.left, baseY - 20F);
        addBodyFromLeft();
        bubblePath.lineTo(bubbleRect.left, baseY);
        bubblePath.close();
    }
    
    /**
     * Starts on the left edge below the tail and runs top, right, bottom and back to the
     * bottom-left arc, where the caller closes to the base.
     */
    private void addBodyFromLeft(){
        computeCorners();
        bubblePath.lineTo(bubbleRect.left, bubbleRect.top + 20F);
        bubblePath.arcTo(topLeftCorner, 180F, 90F);
        bubblePath.lineTo(bubbleRect.right - 20F, bubbleRect.top);
        bubblePath.arcTo(topRightCorner, 270F, 90F);
        bubblePath.lineTo(bubbleRect.right, bubbleRect.bottom - 20F);
        bubblePath.arcTo(bottomRightCorner, 0.0F, 90F);
        bubblePath.lineTo(bubbleRect.left + 20F, bubbleRect.bottom);
        bubblePath.arcTo(bottomLeftCorner, 90F, 90F);
    }
    
    /**
     * Example: top 100, bottom 200, padding 8, anchor y 105 gives baseY = min(max(95, 108), 172) =
     * 108, so the base spans 108 to 128.
     */
    private void buildRightTail(){
        float halfOutlineWidth = (float)strokeWidth / 2.0F;
        // The base spans baseY to baseY+20 on the right edge, with baseY clamped to [top+padding,
        // bottom-padding-20].
        float baseY = Math.min(Math.max((anchorPoint.y + (float)pixelOffset.y) - 10F, bubbleRect.top + (float)contentPadding), (bubbleRect.bottom - (float)contentPadding) - 20F);
        bubblePath.moveTo(anchorPoint.x + (float)pixelOffset.x, halfOutlineWidth + (anchorPoint.y + (float)pixelOffset.y));
        bubblePath.lineTo(bubbleRect.right, baseY + 20F);
        addBodyFromRight();
        bubblePath.lineTo(bubbleRect.right, baseY);
        bubblePath.close();
    }
    
    /**
     * Starts on the right edge and runs bottom, left and top, ending at the top-right arc just
     * above the tail base.
     */
    private void addBodyFromRight(){
        computeCorners();
        bubblePath.lineTo(bubbleRect.right, bubbleRect.bottom - 20F);
        bubblePath.arcTo(bottomRightCorner, 0.0F, 90F);
        bubblePath.lineTo(bubbleRect.left + 20F, bubbleRect.bottom);
        bubblePath.arcTo(bottomLeftCorner, 90F, 90F);
        bubblePath.lineTo(bubbleRect.left, bubbleRect.top + 20F);
        bubblePath.arcTo(topLeftCorner, 180F, 90F);
        bubblePath.lineTo(bubbleRect.right - 20F, bubbleRect.top);
        bubblePath.arcTo(topRightCorner, 270F, 90F);
    }
    
    /**
     * Example: left 100, right 220, padding 8, anchor x 300 gives baseX = min(max(290, 108), 192)
     * = 192, so the base spans 192 to 212.
     */
    private void buildTopTail(){
        float halfOutlineWidth = (float)strokeWidth / 2.0F;
        // The base spans baseX to baseX+20 on the top edge, with baseX clamped to [left+padding,
        // right-padding-20].
        float baseX = Math.min(Math.max((anchorPoint.x + (float)pixelOffset.x) - 10F, bubbleRect.left + (float)contentPadding), (bubbleRect.right - (float)contentPadding) - 20F);
        bubblePath.moveTo(baseX, bubbleRect.top);
        bubblePath.moveTo(anchorPoint.x + (float)pixelOffset.x, halfOutlineWidth + (anchorPoint.y + (float)pixelOffset.y));
        // The far end of the base is truncated to a whole pixel.
        bubblePath.lineTo((int)(baseX + 20D), bubbleRect.top);
        addBodyFromTop();
        bubblePath.lineTo(baseX, bubbleRect.top);
        bubblePath.close();
    }
    
    /**
     * Starts on the top edge beside the tail and runs right, bottom and left edges, ending at the
     * top-left arc.
     */
    private void addBodyFromTop(){
        computeCorners();
        bubblePath.lineTo(bubbleRect.right - 20F, bubbleRect.top);
        bubblePath.arcTo(topRightCorner, 270F, 90F);
        bubblePath.lineTo(bubbleRect.right, bubbleRect.bottom - 20F);
        bubblePath.arcTo(bottomRightCorner, 0.0F, 90F);
        bubblePath.lineTo(bubbleRect.left + 20F, bubbleRect.bottom);
        bubblePath.arcTo(bottomLeftCorner, 90F, 90F);
        bubblePath.lineTo(bubbleRect.left, bubbleRect.top + 20F);
        bubblePath.arcTo(topLeftCorner, 180F, 90F);
    }
    
    /**
     * Modes 0 and 1: body in the top of the frame with a 20-pixel tail base centred on its bottom
     * and the tip at the frame's bottom centre. Example: frame (140,205) to (260,300), content
     * 100x60, padding 8, stroke 2 gives body (141,206) to (258,283) and tip (200,299).
     */
    private void buildPathAbove(){
        float halfOutlineWidth = (float)strokeWidth / 2.0F;
        PointF contentAnchor = new PointF(frame.left + frame.width() / 2.0f, (frame.top + frame.height()) - halfOutlineWidth);
        bubbleRect = new RectF(frame.left + (float)(int)halfOutlineWidth, (float)(int)halfOutlineWidth + frame.top, (frame.left + (float)contentWidth) + (float)(contentPadding * 2) + (float)strokeWidth, (frame.top + (float)contentHeight) + (float)(contentPadding * 2) + (float)strokeWidth);
        bubblePath.moveTo(contentAnchor.x, contentAnchor.y);
        bubblePath.lineTo((bubbleRect.left + bubbleRect.width() / 2.0F) - 10F, bubbleRect.bottom);
        addBodyFromBottom();
        bubblePath.lineTo((bubbleRect.left + bubbleRect.width() / 2.0F) + 10F, bubbleRect.bottom);
        bubblePath.close();
    }
    
    /**
     * Mode 2, reached only when fitInsideBounds started a pan and kept the mode. A body fitting
     * the primary bounds in both dimensions gets a centred tail; otherwise the tail base follows
     * the anchor x.
     */
    private void buildPathShifted(){
        float halfOutlineWidth = (float)strokeWidth / 2.0F;
        PointF contentAnchor = new PointF(frame.left + frame.width() / 2.0f, (int)(frame.top + frame.height() - halfOutlineWidth));
        bubbleRect = new RectF(frame.left + (float)(int)halfOutlineWidth, frame.top + (float)(int)halfOutlineWidth, (frame.left + (float)contentWidth) + (float)(contentPadding * 2) + (float)strokeWidth, (frame.top + (float)contentHeight) + (float)(contentPadding * 2) + (float)strokeWidth);
        if(((float)(contentWidth + contentPadding * 2) + (float)strokeWidth * 2.0F) - (float)bubbleBoundsPrimary.width() <= 0.0F && ((float)(contentHeight + contentPadding * 2) + (float)strokeWidth * 2.0F) - (float)bubbleBoundsPrimary.height() <= 0.0F)
        {
            bubblePath.moveTo(contentAnchor.x, contentAnchor.y);
            bubblePath.lineTo((bubbleRect.left + bubbleRect.width() / 2.0F) - 10F, bubbleRect.bottom);
            addBodyFromBottom();
            bubblePath.lineTo((bubbleRect.left + bubbleRect.width() / 2.0F) + 10F, bubbleRect.bottom);
            bubblePath.close();
        } else
        {
            float baseX = Math.max(Math.min((anchorPoint.x + (float)pixelOffset.x) + 10F, bubbleRect.right - (float)contentPadding), bubbleRect.left + (float)contentPadding + 20F);
            bubblePath.moveTo(baseX, (anchorPoint.y + (float)pixelOffset.y) - halfOutlineWidth);
            // The tip sits 15 pixels below the body at the anchor's x, rather than at the anchor
            // itself.
            bubblePath.moveTo(anchorPoint.x + (float)pixelOffset.x, (bubbleRect.top + bubbleRect.height()) + 15F);
            bubblePath.lineTo(baseX - 20F, bubbleRect.bottom);
            addBodyFromBottom();
            bubblePath.lineTo(baseX, bubbleRect.bottom);
            bubblePath.close();
        }
    }
    
    /**
     * Returns the body's top-left for mode 3 and sets the flip flags. A flag is set when the body
     * does not fit the primary bounds in that dimension, and it later suppresses the tail.
     * flipHorizontal is only ever set true here; only computeSecondaryOffset clears it. A body
     * that fits is centred on the anchor's x and clamped into the bounds.
     */
    private Point computeBubbleOffset(){
        float y = 0.0F;
        float x = 0.0F;
        // Too tall: centred vertically in the bounds. Example: bounds top 0, height 100, content
        // 100, padding 8, stroke 2 gives y = 0 + 50 - 50 - 8 - 2 = -10.
        if((float)(contentHeight + contentPadding * 2) + (float)strokeWidth * 2.0F > bubbleBoundsPrimary.height())
        {
            y = bubbleBoundsPrimary.top + bubbleBoundsPrimary.height() / 2 - contentHeight / 2 - contentPadding - strokeWidth;
            flipVertical = true;
        } else
        if(!bubbleBoundsPrimary.contains(anchorPoint.x, anchorPoint.y))
        {
            if(anchorPoint.y + (float)pixelOffset.y > bubbleBoundsPrimary.height())
            {
                y = Math.max(Math.min((anchorPoint.y - 15F) + (float)pixelOffset.y, bubbleBoundsPrimary.bottom), (float)bubbleBoundsPrimary.top) + (float)(-contentView.getHeight() - contentPadding * 2 - strokeWidth * 2);
                flipVertical = false;
            } else
            {
                y = Math.min(Math.max((anchorPoint.y + 15F) + (float)pixelOffset.y, (float)bubbleBoundsPrimary.top), (float)(bubbleBoundsPrimary.bottom - contentHeight - contentPadding * 2 - strokeWidth * 2));
                flipVertical = false;
            }
        } else
        if(anchorPoint.y + (float)pixelOffset.y > (float)bubbleBoundsPrimary.top + (float)contentHeight + (float)(contentPadding * 2) + (float)strokeWidth * 2.0F + 15F)
        {
            y = Math.max(Math.min((anchorPoint.y - 15F) + (float)pixelOffset.y, bubbleBoundsPrimary.bottom), (float)bubbleBoundsPrimary.top + (float)contentHeight + (float)(contentPadding * 2) + (float)strokeWidth * 2.0F) + (float)(-contentHeight - contentPadding * 2 - strokeWidth * 2);
            flipVertical = false;
        } else
        {
            y = Math.min(Math.max((anchorPoint.y + 15F) + (float)pixelOffset.y, (float)bubbleBoundsPrimary.top), (float)(bubbleBoundsPrimary.bottom - contentHeight - contentPadding * 2 - strokeWidth * 2));
            flipVertical = false;
        }
        if((float)(contentWidth + contentPadding * 2) + (float)strokeWidth * 2.0F > bubbleBoundsPrimary.width())
        {
            x = bubbleBoundsPrimary.left + bubbleBoundsPrimary.width() / 2 - contentWidth / 2 - contentPadding - strokeWidth;
            flipHorizontal = true;
        } else
        if(anchorPoint.x + (float)pixelOffset.x < (float)(contentWidth / 2 + contentPadding * 2 + strokeWidth * 2) + 15F)
        {
            x = Math.max(bubbleBoundsPrimary.left, anchorPoint.x - (float)(contentWidth / 2) - (float)contentPadding - (float)strokeWidth);
        } else
        {
            // Elsewhere it is clamped so the body ends by the bounds' right. Example: right 400,
            // width 120 gives at most 280; anchor x 370 gives 310, so x is 280.
            x = Math.min((float)(bubbleBoundsPrimary.right - contentWidth - contentPadding * 2 - strokeWidth * 2), anchorPoint.x - (float)(contentWidth / 2) - (float)contentPadding - (float)strokeWidth);
        }
        return new Point((int)x, (int)y);
    }
    
    /**
     * Same vertical rules as computeBubbleOffset but on the secondary bounds and without the
     * too-large case. On a map frame wider than 1.5 times its height the body goes beside the
     * anchor instead of centred on it; both flip flags end false.
     */
    private Point computeSecondaryOffset(){
        float x = 0.0F;
        float y = 0.0F;
        if(!bubbleBoundsSecondary.contains(anchorPoint.x, anchorPoint.y))
        {
            if(anchorPoint.y + (float)pixelOffset.y > bubbleBoundsSecondary.height())
            {
                y = Math.max(Math.min((anchorPoint.y - 15F) + (float)pixelOffset.y, (float)bubbleBoundsSecondary.bottom), (float)bubbleBoundsSecondary.top) + (float)(-contentHeight - contentPadding * 2 - strokeWidth * 2);
                flipVertical = false;
            } else
            {
                y = Math.min(Math.max((anchorPoint.y + 15F) + (float)pixelOffset.y, (float)bubbleBoundsSecondary.top), (float)(bubbleBoundsSecondary.bottom - contentHeight - contentPadding * 2 - strokeWidth * 2));
                flipVertical = false;
            }
        } else
        if(anchorPoint.y + (float)pixelOffset.y > (float)bubbleBoundsSecondary.top + (float)contentHeight + (float)(contentPadding * 2) + (float)strokeWidth * 2.0F + 15F)
        {
            y = Math.max(Math.min((anchorPoint.y - 15F) + (float)pixelOffset.y, (float)bubbleBoundsSecondary.bottom), (float)bubbleBoundsSecondary.top + (float)contentHeight + (float)(contentPadding * 2) + (float)strokeWidth * 2.0F) + (float)(-contentHeight - contentPadding * 2 - strokeWidth * 2);
            flipVertical = false;
        } else
        {
            y = Math.min(Math.max((anchorPoint.y + 15F) + (float)pixelOffset.y, (float)bubbleBoundsSecondary.top), (float)(bubbleBoundsSecondary.bottom - contentHeight - contentPadding * 2 - strokeWidth * 2));
            flipVertical = false;
        }
        if(anchorPoint.x + (float)pixelOffset.x < (float)(contentWidth / 2 + contentPadding * 2 + strokeWidth * 2) + 15F)
        {
            // Example: a 1200x600 frame passes, since 1200 exceeds 900, so the body is placed 15
            // pixels right of the anchor.
            if((double)containingMap.getFrame().width() > (double)containingMap.getFrame().height() * 1.5D)
            {
                x = Math.min(Math.max((anchorPoint.x + 15F) + (float)pixelOffset.x, (float)bubbleBoundsSecondary.left), (float)(bubbleBoundsSecondary.right - contentWidth - contentPadding * 2 - strokeWidth * 2));
                flipHorizontal = false;
            } else
            {
                x = Math.max(bubbleBoundsSecondary.left, anchorPoint.x - (float)(contentWidth / 2) - (float)contentPadding - (float)strokeWidth);
                flipHorizontal = false;
            }
        } else
        if((double)containingMap.getFrame().width() > (double)containingMap.getFrame().height() * 1.5D)
        {
            // Body ends 15 pixels left of the anchor. Example: anchor x 500, width 120, bounds 0
            // to 1200 gives max(min(485, 1200), 120) - 120 = 365, so the body spans 365 to 485.
            x = Math.max(Math.min((anchorPoint.x - 15F) + (float)pixelOffset.x, (float)bubbleBoundsSecondary.right), (float)bubbleBoundsSecondary.left + (float)contentWidth + (float)(contentPadding * 2) + (float)strokeWidth * 2.0F) + (float)(-contentWidth - contentPadding * 2 - strokeWidth * 2);
            flipHorizontal = false;
        } else
        {
            x = Math.min((float)(bubbleBoundsSecondary.right - contentWidth - contentPadding * 2 - strokeWidth * 2), anchorPoint.x - (float)(contentWidth / 2) - (float)contentPadding - (float)strokeWidth);
            flipHorizontal = false;
        }
        return new Point((int)x, (int)y);
    }
    
    /**
     * Mode 3: places the body at computeBubbleOffset's point and picks a tail by which side of the
     * body the offset anchor lies on, in the order bottom, left, right, top.
     */
    private void buildAutoPath(){
        float halfOutlineWidth = (float)strokeWidth / 2.0F;
        Point calculatedOffset = computeBubbleOffset();
        bubbleRect = new RectF(frame.left + (float)(int)halfOutlineWidth, frame.top + (float)(int)halfOutlineWidth, (frame.left + (float)contentWidth) + (float)(contentPadding * 2) + (float)strokeWidth, (frame.top + (float)contentHeight) + (float)(contentPadding * 2) + (float)strokeWidth);
        // The body starts at the computed offset plus the truncated half stroke, keeping the
        // stroke inside the placed area.
        float estimatedOffset_X = (float)(int)(calculatedOffset.x + halfOutlineWidth);
        float estimatedOffset_Y = (float)(int)(calculatedOffset.y + halfOutlineWidth);
        bubbleRect = new RectF(estimatedOffset_X, estimatedOffset_Y, (estimatedOffset_X + (float)contentWidth) + (float)(contentPadding * 2) + (float)strokeWidth, (estimatedOffset_Y + (float)contentHeight) + (float)(contentPadding * 2) + (float)strokeWidth);
        if(anchorPoint.y + (float)pixelOffset.y > (bubbleRect.top + bubbleRect.height()) + halfOutlineWidth && !flipVertical && !flipHorizontal)
        {
            buildBottomTail();
        } else
        if(anchorPoint.x + (float)pixelOffset.x < bubbleRect.left && !flipVertical && !flipHorizontal)
        {
            buildLeftTail();
        } else
        if(anchorPoint.x + (float)pixelOffset.x > halfOutlineWidth + bubbleRect.left + bubbleRect.width() && !flipVertical && !flipHorizontal)
        {
            buildRightTail();
        } else
        if(anchorPoint.y + (float)pixelOffset.y < bubbleRect.top && !flipVertical && !flipHorizontal)
        {
            buildTopTail();
        } else
        if(bubbleRect.contains(anchorPoint.x, anchorPoint.y) || (!flipVertical && !flipHorizontal))
        {
            if(bubbleRect.contains(anchorPoint.x, anchorPoint.y) && flipAllowed && animationCount == 0 && transitionState == 0)
            {
                // The bubble covers the anchor: pan the map down once so the anchor becomes visible
                float coveredHeight = (bubbleRect.height() + 15F) - Math.abs(bubbleRect.top - anchorPoint.y - (float)pixelOffset.y);
                // coveredHeight is the body height plus the 15 px tail minus the anchor's distance
                // below the body top. Example: height 75, top 250, anchor y 280 gives 75+15-30 = 60,
                // so the map pans by -60.
                if(animationCount == 0)
                {
                    setVisibility(View.INVISIBLE);
                    containingMap.getMapImplProxy().panByPixels(0, (int)(-coveredHeight), Map.Animation.LINEAR);
                    animationCount++;
                }
                float baseX = Math.max(Math.min((anchorPoint.x + (float)pixelOffset.x) + 10F, bubbleRect.right - (float)contentPadding), bubbleRect.left + (float)contentPadding + 20F);
                bubblePath.moveTo(baseX, (anchorPoint.y + (float)pixelOffset.y) - halfOutlineWidth);
                bubblePath.moveTo(anchorPoint.x + (float)pixelOffset.x, (bubbleRect.top + bubbleRect.height()) + 15F);
                bubblePath.lineTo(baseX - 20F, bubbleRect.bottom);
                addBodyFromBottom();
                bubblePath.lineTo(baseX, bubbleRect.bottom);
                bubblePath.close();
            } else
            if(bubbleBoundsPrimary.contains(anchorPoint.x, anchorPoint.y) && (flipVertical || flipHorizontal))
            {
                bubblePath.moveTo(bubbleRect.left + 20F, bubbleRect.top);
                bubblePath.moveTo(bubbleRect.left, bubbleRect.bottom);
                addBodyFromLeft();
                bubblePath.close();
            } else
            if(RectUtils.isNullOrEmpty(bubbleBoundsSecondary))
            {
                bubblePath.moveTo(bubbleRect.left + 20F, bubbleRect.top);
                bubblePath.moveTo(bubbleRect.left, bubbleRect.bottom);
                addBodyFromLeft();
                bubblePath.close();
            } else
            {
                buildSecondaryPath();
            }
        } else
        {
            // Reached only when a flip flag is set and the body does not cover the anchor; the
            // fallback picks a tail side without looking at the flags.
            buildFallbackPath();
        }
    }
    
    /**
     * Same side order as buildAutoPath without the flip checks; a plain body when the offset
     * anchor is within the body.
     */
    private void buildFallbackPath(){
        float halfOutlineWidth = (float)strokeWidth / 2.0F;
        if(anchorPoint.y + (float)pixelOffset.y > (bubbleRect.top + bubbleRect.height()) + halfOutlineWidth)
            buildBottomTail();
        else
        if(anchorPoint.x + (float)pixelOffset.x < bubbleRect.left)
            buildLeftTail();
        else
        if(anchorPoint.x + (float)pixelOffset.x > bubbleRect.left + halfOutlineWidth + bubbleRect.width())
            buildRightTail();
        else
        if(anchorPoint.y + (float)pixelOffset.y < bubbleRect.top)
        {
            buildTopTail();
        } else
        {
            bubblePath.moveTo(bubbleRect.left + 20F, bubbleRect.top);
            bubblePath.moveTo(bubbleRect.left, bubbleRect.bottom);
            addBodyFromLeft();
            bubblePath.close();
        }
    }
    
    /**
     * Re-places the body inside the secondary bounds and draws no tail when the anchor is within
     * 15 pixels of it; otherwise tests bottom, left and right, with top as the default.
     */
    private void buildSecondaryPath(){
        float halfOutlineWidth = (float)strokeWidth / 2.0F;
        Point secondaryOffset = computeSecondaryOffset();
        bubbleRect = new RectF(secondaryOffset.x + halfOutlineWidth, secondaryOffset.y + halfOutlineWidth, secondaryOffset.x + halfOutlineWidth + (float)contentWidth + (float)(contentPadding * 2) + (float)strokeWidth, secondaryOffset.y + halfOutlineWidth + (float)contentHeight + (float)(contentPadding * 2) + (float)strokeWidth);
        // Example: body (100,100) to (220,180) gives the no-tail area (85,85) to (235,195).
        RectF secondaryFrame = new RectF(bubbleRect.left - 15F, bubbleRect.top - 15F, bubbleRect.right + 15F, bubbleRect.bottom + 15F);
        if(secondaryFrame.contains(anchorPoint.x, anchorPoint.y))
        {
            bubblePath.moveTo(bubbleRect.left + 20F, bubbleRect.top);
            bubblePath.moveTo(bubbleRect.left, bubbleRect.bottom);
            addBodyFromLeft();
            bubblePath.close();
        } else
        if(anchorPoint.y + (float)pixelOffset.y > (bubbleRect.top + bubbleRect.height()) + halfOutlineWidth)
            buildBottomTail();
        else
        if(anchorPoint.x + (float)pixelOffset.x < bubbleRect.left)
            buildLeftTail();
        else
        if(anchorPoint.x + (float)pixelOffset.x > bubbleRect.left + halfOutlineWidth + bubbleRect.width())
            buildRightTail();
        else
            buildTopTail();
    }
    
    /**
     * Starts a new empty path each time; when the map is not ready or frame is null it stays empty
     * while bubbleRect keeps its previous value.
     */
    private void buildPath(){
        bubblePath = new Path();
        GeoScreenConverter geoScreenConverter = containingMap.getMapImpl().getGeoScreenConverter();
        if(geoScreenConverter == null || !geoScreenConverter.isMapReady() || this.frame == null)
        {
            return;
        }
        anchorPoint = geoScreenConverter.toScreenPoint(tailAnchor);
        if(layoutMode == 1 || layoutMode == 0)
            buildPathAbove();
        else
        if(layoutMode == 2)
            buildPathShifted();
        else
        if(layoutMode == 3)
            buildAutoPath();
    }
    
    /**
     * True only for a single-pointer event inside the body rectangle, tail excluded, with
     * coordinates truncated to whole pixels; false before any layout.
     */
    @SuppressLint("NewApi")
    public boolean isTouchInside(MotionEvent motionEvent){
        boolean isInside = true;
        if(bubbleRect != null)
        {
            if(motionEvent.getPointerCount() != 1 || !bubbleRect.contains((int)motionEvent.getX(), (int)motionEvent.getY()))
                isInside = false;
        } else
        {
            isInside = false;
        }
        return isInside;
    }
    
    /**
     * Runs after any map transform, not only a pan started here; the bubble reappears and lays out
     * again, and since animationCount is already nonzero no second pan starts.
     */
    @Override
    public void onMapTransformEnd(MapViewImpl mapView){
        // A closed bubble (GONE) stays closed.
        if(getVisibility() == View.GONE)
            return;
        setVisibility(View.VISIBLE);
        contentView.setVisibility(View.VISIBLE);
        // Moving past 0 disables buildAutoPath's anchor-covering pan; reaching 3 disables mode 2.
        transitionState++;
        updateLayout();
    }
    
    /**
     * Hides the bubble and its content while the map changes; onMapTransformEnd shows them again.
     */
    @Override
    public void onMapStateChanged(MapViewImpl mapView, boolean isAnimated){
        // The content view is hidden too, so it must have been set. A closed bubble stays GONE.
        if(getVisibility() == View.GONE)
            return;
        setVisibility(View.INVISIBLE);
        contentView.setVisibility(View.INVISIBLE);
    }
    
    /**
     * A map resize changes the mode 3 frame and the screen anchor, so the bubble lays out again.
     */
    @Override
    public void onFrameChanged(MapViewImpl mapView){
        updateLayout();
    }

    @Override
    public void onMapTransformStart(MapViewImpl mapView)
    {
    }

    /**
     * Skipped only while hidden as INVISIBLE, which covers a pending pan or map change; a GONE
     * bubble still lays out here.
     */
    @Override
    public void onMapAnimationChanged(MapViewImpl mapView, com.here.android.mpa.mapping.Map.Animation animation, boolean sendSignals)
    {
        if(getVisibility() != View.INVISIBLE)
        {
            // Lifting 2 to 3 keeps chooseLayout out of mode 2 from here on.
            if(transitionState == 2)
                transitionState++;
            updateLayout();
        }
    }
    
    @Override
    public void onOverlayAdded(MapViewImpl mapView, MapEvent mapEvent){
    }
    
    @Override
    public void onMapObjectAdded(MapViewImpl mapView, MapObject mapObject){
    }
    
    @Override
    public void onMapObjectRemoved(MapViewImpl mapView, MapObject mapObject){
    }
    
    /**
     * Returns the stored rectangle itself, so changes to it alter the layout state.
     */
    public RectF getFrame(){
        return frame;
    }
    
    /**
     * The next layout replaces it, except in mode 3 when the map has no frame.
     */
    public void setFrame(RectF frame){
        this.frame = frame;
    }
    
    public int getStrokeColorARGB(){
        return strokeColorARGB;
    }
    
    /**
     * No redraw is requested; the colour appears on the next draw.
     */
    public void setStrokeColorARGB(int color){
        strokeColorARGB = color;
    }
    
    public int getContentPadding(){
        return contentPadding;
    }
    
    public int getFillColorARGB(){
        return fillColorARGB;
    }
    
    public void setFillColorARGB(int color){
        fillColorARGB = color;
    }
    
    public int getStrokeWidth(){
        return strokeWidth;
    }
    
    public View getContentView(){
        return contentView;
    }
    
    public GeoCoordinate getTailAnchor(){
        return tailAnchor;
    }
    
    /**
     * Returns the stored Point itself; changing it moves the anchor at the next layout.
     */
    public Point getPixelOffset(){
        return pixelOffset;
    }
    
    /**
     * Starts no layout; the new offset applies from the next one.
     */
    public void setPixelOffset(Point offset){
        pixelOffset = offset;
    }
    
    public MapViewImpl getContainingMap(){
        return containingMap;
    }
    
    /**
     * Only stores the map; no layout runs here.
     */
    public void setContainingMap(MapViewImpl map){
        containingMap = map;
    }
    
    /**
     * Null until set or until the first chooseLayout fetches it from the map.
     */
    public Rect getBubbleBoundsPrimary(){
        return bubbleBoundsPrimary;
    }
    
    public Rect getBubbleBoundsSecondary(){
        return bubbleBoundsSecondary;
    }
    
    public GeoCoordinate getMarkerPoint(){
        return markerPoint;
    }
    
    /**
     * Only stored; no layout uses it within this class.
     */
    public void setMarkerPoint(GeoCoordinate markerPoint){
        this.markerPoint = markerPoint;
    }
    
}
