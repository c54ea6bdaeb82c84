/*
 * Renders map tiles and map objects with OpenGL ES 2.0 from the GL surface callbacks, turning
 * geographic view state into screen pixels through the nested ViewTransform. Callers hand in tiles
 * (setTiles, queueTile), view state (updateViewport) and GL names to free (queueGlDeletes,
 * releaseTileTexture), which reach the GL thread through locked lists, a pooled id buffer and
 * flags. Each renderFrame frees queued names, ensures the shared blank texture, clears, rebuilds
 * and sorts the visible tile list when it changed, draws tiles while uploading at most one new
 * texture, then lays out and draws each map object. Shader programs are built lazily and their
 * attribute and uniform locations cached for drawTexturedQuad.
 */
package com.here.android.mpa.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;
import com.here.android.mpa.mapping.MapObject;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Abstracts a renderer that can draw a bitmap into GL space.  Implements the Renderer interface for
 * use with a GLSurfaceView.
 */

public class TileRenderer extends GlRenderer{

    /**
     * Static and volatile, so every renderer shares one blank texture; -1 means it is not loaded
     * and loadBlankTexture will try again.
     */
    private volatile static int blankTextureId = -1;

    /**
     * Scratch array for glGenTextures in loadBlankTexture.
     */
    private static int[] tmpTextureIds = new int[1];

    /**
     * A control interface used to receive event callback from the renderer.
     */
    interface RendererListener{
        void onRenderRequested();
        void onSizeChanged(int width, int height);
        void onRenderingChanged(boolean isRendering);
        void onPostDraw(boolean tilesChanged, long renderTime);
        void onPreDraw();
        void onGraphicsDetached();
        void onRenderBufferCreated();
        void onClear();
    }

    private boolean dirty = false;
    /**
     * False between the start and end of a map transform; renderFrame then draws only objects
     * marked always drawn.
     */
    private boolean mapReady = true;

    /**
     * Orthographic projection rebuilt by setViewportSize and passed to every tile and object draw.
     */
    private final float[] projectionMatrix = new float[16];
    private RendererListener listener = null;
    private MapObjectCollection mapObjects = null;

    /**
     * How many ids sit in textureIdBuffer waiting for glDeleteTextures; renderFrame deletes them
     * and resets it to 0.
     */
    private int pooledTextureCount = 0;
    /**
     * Caps both the pooled delete count and the capacity of textureIdBuffer.
     */
    private int maxTextureCount = 200;
    /**
     * Channel values in 0..255 from setClearColor, scaled to 0..1 when the frame is cleared.
     */
    private int clearRed = 0;
    private int clearBlue = 0;
    private int clearGreen = 0;
    private int clearAlpha = 0;

    // flagged when the tile list is updated, to trigger a re-sort of visble tiles.
    private boolean tilesDirty = false;

    private static BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    /**
     * A list of GL resource IDs to be deleted on the Gl thread at a safe time.
     */
    private LinkedList<GlResource> pendingGlDeletes = new LinkedList<GlResource>();

    /**
     * Replaced wholesale by setTiles; queueTile and renderFrame lock on the list object itself.
     */
    private ArrayList<BitmapTile> pendingTiles;
    private int viewportWidth;
    private int viewportHeight;
    private boolean debugMode = false;


    /**
     * Tracks map transforms so renderFrame can skip objects while the map moves.
     */
    BubbleMapListener.MapEventListener visibilityListener = new BubbleMapListener.MapEventListener() {
		
		@Override
		public void onMapTransformStart(MapViewImpl map) {
			mapReady = false;
		}
		
		@Override
		public void onMapTransformEnd(MapViewImpl map) {
	        mapReady = true;
		}
	};

	private Context context;
	/**
	 * Also serves as the lock around pooledTextureCount and the buffer's position.
	 */
	private IntBuffer textureIdBuffer;

	private int textureProgram = 0;
	private int colorProgram = 0;
	/**
	 * Guards building and deleting both shader programs.
	 */
	private Object programLock = new Object();
	/**
	 * Locations cached by initTextureLocations and read by drawTexturedQuad; they are stale until
	 * getTextureProgram builds the program.
	 */
	private int texPositionAttrib = 0;
	private int texCoordAttrib = 0;
	private int alphaUniform = 0;
	private int texMvpUniform = 0;
	private int textureSamplerUniform = 0;
	int colorPositionAttrib = 0;
	int colorUniform = 0;
	int colorMvpUniform = 0;

    /** Holds a sorted list of tiles that can be drawn. */
    private ArrayList<BitmapTile> visibleTiles = new ArrayList<BitmapTile>();
    /**
     * Ids are removed here when pooled for deletion; any left are deleted in releaseResources.
     */
    private ArrayList<Integer> freeTextureIds = new ArrayList<Integer>(40);

    /** Holds coordinate projection logic and current view state information. */
    private ViewTransform viewTransform = new ViewTransform();
	/**
	 * Constructs a new renderer.
	 *
	 * @param context The Context used to load map object resources.
	 */
	public TileRenderer(Context context, RendererListener listener){
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
        this.context = context;

	    // Allocate a buffer to store our texture ids.
	    final ByteBuffer bb = ByteBuffer.allocateDirect(maxTextureCount * 4);
	    // Native order is needed for GL to read the direct buffer; 200 * 4 = 800 bytes holds 200
	    // texture ids.
	    bb.order(ByteOrder.nativeOrder());
	    textureIdBuffer = bb.asIntBuffer();
        this.listener = listener;
	}

	/**
	 * Splits an ARGB int into 0..255 channels; e.g. 0xFF808080 gives 128 for red, green and blue
	 * and 255 for alpha, cleared as about 0.502 and 1.0.
	 */
	public void setClearColor(int rgba){
		clearRed = Color.red(rgba);
		clearGreen = Color.green(rgba);
		clearBlue = Color.blue(rgba);
		clearAlpha = Color.alpha(rgba);
	}

	/**
	 * Returns 0 in every path; runs on the GL thread once per frame from onDrawFrame.
	 */
	public int renderFrame(){
        int renderError = 0;

        // report all errors.
        int gl_err = GLES20.glGetError();

        // Draining the error queue here means later glGetError checks, such as those in
        // uploadTexture, see only errors from their own calls.
        while( gl_err != GLES20.GL_NO_ERROR ){
            Log.wtf("GL ERROR", "Encountered: " + gl_err);
            gl_err = GLES20.glGetError();
        }

        // notify the listener of the rendering state.
		listener.onRenderingChanged( false );

		// glDeleteTextures reads from the buffer's current position, which releaseTileTexture
		// advanced with relative puts; it is rewound before the call and again after so the next
		// put starts at index 0.
		synchronized ( textureIdBuffer ) {
			if (pooledTextureCount > 0) {
				textureIdBuffer.position( 0 );
				GLES20.glDeleteTextures( pooledTextureCount, textureIdBuffer );
				textureIdBuffer.position( 0 );
				pooledTextureCount = 0;
			}
		}

        deletePendingGlObjects();

        // Make sure the 'blank' texture is loaded. This only occurs one time, even if called
        // multiple times. It comes after the deletions, so names queued before the surface was
        // made again cannot take the new blank texture with them.
        loadBlankTexture();

        // color components are 0..255, GL expects 0..1
        GLES20.glClearColor( clearRed / 255f, clearGreen / 255f, clearBlue / 255f, clearAlpha / 255f );
        // clear the screen.
		GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
        GLES20.glFlush();

        // The projection stays null until the first updateViewport, so until then a frame only
        // clears the screen.
        if(viewTransform.getProjection() != null) {

	        if ( tilesDirty ) {
		        // The copy happens under the list's lock but the sort outside it, so queueTile is
		        // not blocked while sorting.
		        synchronized ( pendingTiles ) {
			        visibleTiles.clear();
			        visibleTiles.ensureCapacity( pendingTiles.size() );
			        visibleTiles.addAll( pendingTiles );
		        }

		        tilesDirty = false;

		        // sort the tiles so that those closest to the view zoom are drawn last.
				Collections.sort( visibleTiles, new ZoomDistanceComparator( viewTransform.getIntegerZoom() ) );
			}

            // Limits texture uploads to one per frame: once a pending tile's upload returns an id
            // other than -1, later pending tiles this frame are drawn without an upload attempt.
            boolean dirtyTextures = false;
            int tileCount = visibleTiles.size();
            for ( int i = 0; i < tileCount; ++i ) {
                BitmapTile tile = visibleTiles.get( i );
				// Layout is redone every frame because the view may have moved since the tile was
				// last drawn.
				viewTransform.layoutTile(tile);
                if ( tile.isPending() ) {
                    if ( !dirtyTextures ) {
						if (tile.uploadTexture() != -1) {
							dirtyTextures = true;
						}
					}
                }

                tile.drawTile(this, projectionMatrix, viewportWidth, viewportHeight, viewTransform);
            } // for i to tileCount

            // store the view size for the following position calculations.
            viewTransform.setViewHeight(viewportHeight);
            viewTransform.setViewWidth(viewportWidth);

            // mapObjects must have been set through setMapObjects before a frame with a
            // projection, since the lock is taken on it.
            synchronized( mapObjects ) {
                mapObjects.setZoomLevel( viewTransform.getIntegerZoom() );
                List<MapObject> objects = mapObjects.getObjects();

                for ( int i = 0; i < objects.size(); ++i ) {
                    MapObjectHelper helper = MapObjectHelper.getImpl(objects.get( i ));

                    // While a transform runs, only always-drawn objects are laid out and drawn.
                    if ( mapReady || helper.isAlwaysDrawn() ) {
                        if ( helper.isVisible() ) {
                            if ( helper.getBoundingBox() != null ) {
                                // An object with no bounding box keeps whatever screen position it
                                // had.
                                helper.setScreenPosition( viewTransform.geoToScreen( helper.getBoundingBox().getCenter(), viewportWidth, viewportHeight ) );
                            }

                            // Drawables are loaded before layout so that layout, draw and
                            // updateLayout all work on loaded resources.
                            helper.loadDrawables(context);

                            helper.layout( viewportWidth, viewportHeight, viewTransform );
                            helper.draw( this, projectionMatrix, viewportWidth, viewportHeight );
                            helper.updateLayout( viewportWidth, viewportHeight );
                        }
                    }

                } // for i < objects.size()

            }  // synchronized(mapObjectGroup)

        }
		return renderError;
	}

	/**
	 * Uses the caller's list object directly, so later queueTile calls add into it; the next frame
	 * copies and sorts it.
	 */
	public void setTiles(ArrayList<BitmapTile> tiles){
		pendingTiles = tiles;
		tilesDirty = true;
	}

	/**
	 * Hands one ready tile to the renderer from any thread. It joins the drawn list unless that
	 * already holds it, and the next frame uploads and draws it.
	 */
	public void queueTile(BitmapTile tile) {
		// The duplicate check compares by identity, so an equal but distinct tile object is still
		// added.
		if (pendingTiles == null) {
			pendingTiles = new ArrayList<BitmapTile>();
		}
		ArrayList<BitmapTile> tiles = pendingTiles;
		synchronized (tiles) {
			boolean known = false;
			for (BitmapTile t : tiles) {
				known |= t == tile;
			}
			if (!known) {
				tiles.add(tile);
			}
		}
		tilesDirty = true;
		requestRender();
	}

	/**
	 * Sets the projection and scale used by every following layout and coordinate conversion.
	 */
	public void updateViewport(MapDisplay.ViewState state, int worldScale, GeoCoordinate topLeft, GeoCoordinate bottomRight, GeoBoundingBox geoBoundingBox) {
		this.viewTransform.update(state, worldScale, topLeft, bottomRight, geoBoundingBox);

	}

	/**
	 * Pools the tile's texture name for deletion on the next renderFrame, up to 200 pending names;
	 * past that it only logs. The tile's id is set to -1 either way, so a tile without a texture
	 * is left alone.
	 */
	protected void releaseTileTexture( BitmapTile tile ) {

		synchronized ( textureIdBuffer ) {
			if ( tile.getTextureId() != -1 ) {
				if (pooledTextureCount < maxTextureCount) {
					pooledTextureCount++;
					freeTextureIds.remove( (Integer)tile.getTextureId() );
					textureIdBuffer.put( tile.getTextureId() );
				} else {
					Log.e( "GLBitMapTileRenderer", "too many textures to delete" );
				}
				tile.setTextureId( -1 );
			}
		}

	}

	/**
	 * Must run on the GL thread, since it calls glViewport directly.
	 */
	public void setViewportSize(int width, int height){
		//resize the GL bounds used in the rendering
		GLES20.glViewport(0, 0, width, height);

		viewportHeight = height;
		viewportWidth = width;

		// Maps x 0..width and y 0..height with the origin at the bottom left; e.g. for 1080x1920,
		// pixel (540, 960) becomes the centre of clip space.
		Matrix.orthoM( projectionMatrix, 0, 0.0f, width, 0.0f, height, 0.0f, 1.0f );
	}

    /**
     * Disables depth testing and dithering, which stay off for later frames, before clearing to
     * gray and notifying the listener.
     */
    public void clearScreen(){
        // set the background color to gray.
        GLES20.glClearColor( 0.5f, 0.5f, 0.5f, 1.0f);

        GLES20.glDisable( GLES20.GL_DEPTH_TEST );
        GLES20.glDisable( GLES20.GL_DITHER );

        // clear draw buffers.
        GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );

        listener.onClear();
    }

	/**
	 * Deletes the blank texture, remaining free texture ids and both shader programs; programs are
	 * reset to 0 so the getters rebuild them on next use.
	 */
	public void releaseResources() {

		deleteBlankTexture();

		// delete all texture resources
		if ( freeTextureIds != null && !freeTextureIds.isEmpty() ) {
			int texCount = freeTextureIds.size();
			int[] tempIds = new int[texCount];
			for ( int i = 0; i < texCount; ++i ) {
				tempIds[ i ] = freeTextureIds.get( i );
			}
			freeTextureIds.clear();

			GLES20.glDeleteTextures( texCount, tempIds, 0 );
		}

		// delete all program resources if we built any.
		synchronized ( programLock ) {
			if ( textureProgram != 0 ) {
				GLES20.glDeleteProgram( textureProgram );
				textureProgram = 0;
			}

			if ( colorProgram != 0 ) {
				GLES20.glDeleteProgram( colorProgram );
				colorProgram = 0;
			}
		}

	}

	/**
	 * Only forwards the request to the listener, which schedules the actual frame.
	 */
	public void requestRender() {
		listener.onRenderRequested();
	}

    public void setMapObjects(MapObjectCollection mapObjectGroup){
        mapObjects = mapObjectGroup;
        listener.onRenderRequested();
    }

    /**
     * Null or empty lists are ignored; names are only deleted on the GL thread by the next
     * deletePendingGlObjects.
     */
    public void queueGlDeletes( List<GlResource> resourceIds ) {

        if ( resourceIds != null && !resourceIds.isEmpty() ) {
            synchronized ( pendingGlDeletes ) {
                pendingGlDeletes.addAll( resourceIds );
            }
        }
    }

    /**
     * Deletes queued names one at a time by type until the queue is empty; the lock is held
     * throughout, so queueGlDeletes waits until this finishes.
     */
    void deletePendingGlObjects() {

        int[] tempIds;
        synchronized ( pendingGlDeletes ) {
            while ( true ) {
                GlResource res = pendingGlDeletes.poll();
                if ( res != null ) {
                    tempIds = new int[] { res.getId() };

                    switch ( res.getType() ) {
                        case VBO:
                            GLES20.glDeleteBuffers( 1, tempIds, 0 );
                            break;

                        case TEXTURE:
                            GLES20.glDeleteTextures( 1, tempIds, 0 );
                            break;
                        default:
                            break;
                    } // switch

                } else {
                    break;
                }
            } // while
        } // synchronized

    }

	public void setDirty(boolean dirty) {
	 this.dirty = dirty;
	}

    /**
     * Sorts tiles by the distance of their zoom level from a target zoom.
     */
    private static class ZoomDistanceComparator implements Serializable, Comparator<BitmapTile> {

        int targetZoom;

        @Override
        public int compare( BitmapTile a, BitmapTile b ) {
            return compareZoomDistance( a, b );
        }

        public ZoomDistanceComparator( int targetZoom ) {
            this.targetZoom = targetZoom;
        }

        /**
         * Returns 1 when a is closer to the target zoom, so closer tiles sort later and are drawn
         * on top. With target 10, zooms 10 and 12 give distances 0 and 2, so the zoom 10 tile
         * sorts after; zooms 9 and 11 tie and keep their relative order.
         */
        public int compareZoomDistance( BitmapTile a, BitmapTile b ) {
            int delta = 0;

            if ( a != null && b != null ) {
                int aStamp = a.getZoom();
                int bStamp = b.getZoom();

                if ( aStamp != bStamp ) {
                    aStamp = Math.abs( aStamp - targetZoom );
                    bStamp = Math.abs( bStamp - targetZoom );

                    if ( aStamp != bStamp ) {
                        delta = ( aStamp < bStamp ? 1 : -1 );
                    }
                }
            } else {
                Log.e("GLBitMapTileRenderer", "o1|o2="+a+"|"+b);
                // A null tile sorts before a non-null one; two nulls compare equal.
                delta = ( a == null && b != null ? -1 : ( a != null && b == null ? 1 : 0 ) );
            }

            return delta;
        }
    }

    /**
     * Converts between geographic coordinates and screen pixels using normalized Mercator values
     * scaled by worldScale, and places tiles on screen relative to the view's top-left corner.
     */
    public static class ViewTransform {

        public ViewTransform() {
            scaleOffset = 0.0f;

            centerPoint = new Point( 0, 0 );
        }

        /////
        // scalar table for rapid zoom level calculations

        private final int[] zoomScales = {
                1,//0
                2,//1
                4,//2
                8,//3
                16,//4
                32,//5
                64,//6
                128,//7
                256,//8
                512,//9
                1024,//10
                2048,//11
                4096,//12
                8192,//13
                16384,//14
                32768,//15
                65536,//16
                131072,//17
                262144,//18
                524288,//19
                1048576,//20
                2097152,//21
                4194304,//22
                8388608,//23
                16777216,//24
                33554432,//25
                67108864,//26
                134217728,//27
                268435456,//28
                536870912,//29
                1073741824//30
        };


        /////
        // view state

        private double centerY;
        /**
         * centerX and centerY hold the normalized Mercator position of the view's top-left
         * coordinate, set by update; layoutTile measures tile offsets from them.
         */
        private double centerX;
        private float scaleOffset;

        private int viewWidth;
        private int viewHeight;
        private Point centerPoint;

        private GeoBoundingBox viewBounds;
        private GeoBoundingBox visibleBounds;

        private MapDisplay.ViewState projection;
		/**
		 * Pixels spanned by the whole normalized world; the default is 128 * 1024 = 131072 until
		 * update supplies a value.
		 */
		private int worldScale = 128 * 1024;
        private int updateCount = 0;
        private int zoomLevel = -1;

        public void setViewWidth( int viewWidth ) {
            this.viewWidth = viewWidth;
        }

        public int getViewHeight() {
            return viewHeight;
        }

        public void setViewHeight( int viewHeight ) {
            this.viewHeight = viewHeight;
        }

        public final GeoBoundingBox getViewBounds(){
            return viewBounds;
        }

        /**
         * Offsets from the projection's centre coordinate, scaled by worldScale, around the middle
         * of the given screen size; e.g. a point 0.001 east of centre in normalized X with
         * worldScale 131072 lands about 131 pixels right of centre.
         */
        public PointF geoToScreen( GeoCoordinate gc, int screenWidth, int screenHeight ) {

            float screenX = (float)( screenWidth / 2.0 + worldScale * (MercatorProjection.toNormalizedX( gc ) - MercatorProjection.toNormalizedX( projection.getCenterCoordinate() )) );
            float screenY = (float)( screenHeight / 2.0 + worldScale * (MercatorProjection.toNormalizedY( gc ) - MercatorProjection.toNormalizedY( projection.getCenterCoordinate() )) );

            return new PointF( screenX, screenY );
        }

        /**
         * Same conversion as geoToScreen but uses the view size stored by renderFrame, so it
         * reflects the last drawn frame.
         */
        public PointF geoToPointF(GeoCoordinate coordinate){

            float screenX = (float)( viewWidth / 2.0 + worldScale * (MercatorProjection.toNormalizedX( coordinate ) - MercatorProjection.toNormalizedX( projection.getCenterCoordinate() )) );
            float screenY = (float)( viewHeight / 2.0 + worldScale * (MercatorProjection.toNormalizedY( coordinate ) - MercatorProjection.toNormalizedY( projection.getCenterCoordinate() )) );

            return new PointF( screenX, screenY );
        }

	    /**
	     * Returns null for a null coordinate; the int casts truncate toward zero rather than
	     * round.
	     */
	    public Point geoToPoint(GeoCoordinate coordinate) {
		    Point result = null;

		    if(coordinate != null) {
			    double offsetY = viewHeight / 2.0 + (worldScale * (MercatorProjection.toNormalizedY(coordinate) - MercatorProjection.toNormalizedY(projection.getCenterCoordinate())));
			    double offsetX = (viewWidth / 2.0) + (worldScale * ((MercatorProjection.toNormalizedX(coordinate) - MercatorProjection.toNormalizedX(projection.getCenterCoordinate()))));

			    result = new Point((int)offsetX, (int)offsetY);
		    }

		    return result;
	    }

        /**
         * Inverse of geoToPointF: the pixel offset from the view centre divided by worldScale is
         * added to the centre's normalized position.
         */
        public GeoCoordinate screenToGeo( PointF point ) {

            double mercatorX = MercatorProjection.toNormalizedX( projection.getCenterCoordinate() ) + ( point.x - (viewWidth / 2.0) ) / worldScale;
            double mercatorY = MercatorProjection.toNormalizedY( projection.getCenterCoordinate() ) + ( point.y - (viewHeight / 2.0) ) / worldScale;

            return new GeoCoordinate( MercatorProjection.yToLatitude( mercatorY ), MercatorProjection.xToLongitude( mercatorX ) );
        }

		/**
		 * Converts tile indices at zoom z into a pixel offset and a square size at the current
		 * scale; zooms outside 0..30 fall back to a scalar of 1.
		 */
		public void layoutTile(BitmapTile tile) {
			int x = tile.getTileX();
			int y = tile.getTileY();
			int z = tile.getZoom();

			// use our table for zoom scaling to keep fast lookups.
			int scalar = 1;

			if ( z >= 0 && z < zoomScales.length ) {
				scalar = zoomScales[ z ];
			}

			// E.g. x = 512 at zoom 10 (scalar 1024) is 0.5 in normalized X; with centerX 0.49 and
			// worldScale 131072 the offset is 0.01 * 131072 = 1310.72, rounded to 1311.
			int destX = (int)Math.round(( ( (float)x / (float)scalar ) - centerX) * worldScale);
			int destY = (int)Math.round(( ( (float)y / (float)scalar ) - centerY) * worldScale);
			int tileDim = worldScale / scalar;

            // When the division leaves a remainder the size is rounded up, so neighbouring tiles
            // overlap by a pixel instead of leaving a gap; e.g. 200000 / 1024 gives 195, drawn as
            // 196.
            if ( ( worldScale % scalar ) != 0 ) {
                tileDim += 1;
            }

			tile.setOffset( destX, destY);
			tile.setSize( tileDim, tileDim );

		}

		/**
		 * topLeft sets the origin for tile layout, while coordinate conversions use the
		 * projection's centre coordinate.
		 */
		public void update( MapDisplay.ViewState projection, int worldScale, GeoCoordinate topLeft, GeoCoordinate bottomRight, GeoBoundingBox aGeoBox ) {

            updateCount += 1;

			// assign our base projection state.
			this.projection = projection;

			centerY = MercatorProjection.toNormalizedY( topLeft );
			centerX = MercatorProjection.toNormalizedX( topLeft );
			this.worldScale = worldScale;

            zoomLevel = (int)Math.pow( 2, projection.getZoom() );

            viewBounds = new GeoBoundingBox(topLeft, bottomRight);

            visibleBounds = aGeoBox;

		}

		/** @return the projection's zoom level truncated to an int. */
		public int getIntegerZoom() {
			// Truncates, so a zoom of 12.7 gives 12; requires update to have set a projection.
			return (int)projection.getZoom();
		}

        public GeoBoundingBox getVisibleBounds(){
            return visibleBounds;
        }

		public MapDisplay.ViewState getProjection() {
			return projection;
		}
	}

    /**
     * Loads the blank texture once; does nothing while it is loaded.
     */
    private static void loadBlankTexture(){

    	// If the image bytes are empty or the upload fails, the id stays or returns to -1 and the
    	// next frame tries again.
    	if ( blankTextureId == -1 ) {
    		byte[] scratch = ImageResources.getBlankTileImage();

    		if ( scratch.length > 0 ) {
    			Bitmap blankBitmap = BitmapFactoryInstrumentation.decodeByteArray( scratch, 0, scratch.length );

    			GLES20.glGenTextures( 1, tmpTextureIds, 0 );
    			blankTextureId = tmpTextureIds[0];

    			if ( blankTextureId != -1 ) {
    				if ( !uploadTexture( blankTextureId, blankBitmap ) ) {
    					GLES20.glDeleteTextures( 1, new int[] { blankTextureId }, 0 );
    					blankTextureId = -1;
    				}
    			}
    		}
    	}
    }

    /**
     * Returns false for a null bitmap, an error on bind, or an error from texImage2D; callers
     * should drain earlier GL errors first, since any pending error fails the bind check.
     */
    private static synchronized boolean uploadTexture( int textureId, Bitmap bitmap ) {
    	boolean result = true;
        if ( bitmap == null ) {
            Log.e("GLBitMapTileRenderer", "Bitmap is null.");
            result = false;
        } else {
            // Turns on alpha blending as a side effect; it stays enabled for all later drawing.
            GLES20.glEnable( GLES20.GL_BLEND );
            GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );

            GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
            GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, textureId );

            int glError = GLES20.glGetError();

            if ( glError != GLES20.GL_NO_ERROR ) {
                Log.e( "GLBitMapTileRenderer", "Texture Bind GLError: " + glError );
                result = false;
            } else {
                GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST );
                GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
                GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
                GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );

                GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, bitmap, 0 );

                glError = GLES20.glGetError();
                if ( glError != GLES20.GL_NO_ERROR ) {
                    Log.e( "GLBitMapTileRenderer", "texImage2D GLError: " + glError );
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Clears the id so a later loadBlankTexture creates a new texture.
     */
    private static void deleteBlankTexture() {
    	if ( blankTextureId != -1 ) {
	    	GLES20.glDeleteTextures( 1, new int[] { blankTextureId }, 0 );
	    	blankTextureId = -1;
    	}
    }

    /**
     * Returns -1 while no blank texture is loaded.
     */
    public static int getBlankTextureId() {
    	return blankTextureId;
    }

	@Override
	public void onStart() {
		// nothing to do		
	}


	/**
	 * Frees GL resources before telling the listener the graphics are detached.
	 */
	@Override
	public void onRelease() {
        releaseResources();
        listener.onGraphicsDetached();
		
	}

	/**
	 * Clears to gray and sets depth and dither state before the listener learns the buffer exists.
	 */
	@Override
	public void onSurfaceReady() {
        clearScreen();
        listener.onRenderBufferCreated();
		
	}

	/**
	 * Reports the frame's wall-clock duration in milliseconds; tilesChanged is always passed as
	 * false.
	 */
	@Override
	public void onDrawFrame(GL10 gl) {
	         listener.onPreDraw();

	         long startTime = System.currentTimeMillis();
	         this.renderFrame();
	         long endTime = System.currentTimeMillis();
	         this.listener.onPostDraw(false, endTime - startTime);
		
	}

	/**
	 * The viewport and projection are updated before the listener hears the new size.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		setViewportSize(width, height);
		listener.onSizeChanged(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		
	}

	/**
	 * Double-checked under programLock so the program is built once; building also makes it
	 * current and caches its locations, so drawTexturedQuad expects this program's id.
	 */
	public int getTextureProgram() {

		if ( textureProgram == 0 ) {
			synchronized ( programLock ) {

				if ( textureProgram == 0 ) {
					final String texVertexShader =
							"uniform mat4 uMVPMatrix;" +
							"attribute vec4 vPosition;" +
							"attribute vec2 a_texCoord;" +
							"varying vec2 v_texCoord;" +
							"void main() {" +
							"  gl_Position = uMVPMatrix * vPosition;" +
							"  v_texCoord = a_texCoord;" +
							"}";

					final String texFragmentShader =
							"precision mediump float;" +
							"varying vec2 v_texCoord;" +
							"uniform sampler2D s_texture;" +
							"uniform float alpha;" +
							"void main() {" +
							"  gl_FragColor = texture2D( s_texture, v_texCoord );" +
							"  gl_FragColor.a *= alpha;" +
							"}";

						int vertexShader = compileShader( GLES20.GL_VERTEX_SHADER, texVertexShader );
						int fragmentShader = compileShader( GLES20.GL_FRAGMENT_SHADER, texFragmentShader );

						textureProgram = GLES20.glCreateProgram();
						GLES20.glAttachShader( textureProgram, vertexShader );
						GLES20.glAttachShader( textureProgram, fragmentShader );
						GLES20.glLinkProgram( textureProgram );

						// report all errors.
						int gl_err = GLES20.glGetError();

						while( gl_err != GLES20.GL_NO_ERROR ){
							Log.wtf("GL ERROR", "Encountered: " + gl_err);
							gl_err = GLES20.glGetError();
						}

						initTextureLocations();
					} // if program==0
				}

		}
		return textureProgram;
	}

	/**
	 * Built the same way as the texture program, caching the colour program's position, colour and
	 * matrix locations.
	 */
	public int getColorProgram() {

		if ( colorProgram == 0 ) {
			synchronized ( programLock ) {
				if ( colorProgram == 0 ) {
					final String colorVertexShader =
							"uniform mat4 uMVPMatrix;" +
									"attribute vec4 vPosition;" +
									"void main() {" +
									"  gl_Position = uMVPMatrix * vPosition;" +
									"}";

					final String colorFragmentShader =
							"precision mediump float;" +
									"uniform vec4 vColor;" +
									"void main() {" +
									"  gl_FragColor = vColor;" +
									"}";

					int vertexShader = compileShader( GLES20.GL_VERTEX_SHADER, colorVertexShader );
					int fragmentShader = compileShader( GLES20.GL_FRAGMENT_SHADER, colorFragmentShader );

					colorProgram = GLES20.glCreateProgram();
					GLES20.glAttachShader( colorProgram, vertexShader );
					GLES20.glAttachShader( colorProgram, fragmentShader );
					GLES20.glLinkProgram( colorProgram );

					// report all errors.
					int gl_err = GLES20.glGetError();

					while( gl_err != GLES20.GL_NO_ERROR ){
						Log.wtf("GL ERROR", "Encountered: " + gl_err);
						gl_err = GLES20.glGetError();
					}

					initColorLocations();
				}
			}
		}
		return colorProgram;
	}

	/**
	 * Requires textureProgram to be linked; the locations stay valid until releaseResources
	 * deletes the program.
	 */
	void initTextureLocations() {
		GLES20.glUseProgram( textureProgram );
		texPositionAttrib = GLES20.glGetAttribLocation( textureProgram, "vPosition" );
		texCoordAttrib = GLES20.glGetAttribLocation( textureProgram, "a_texCoord" );
		alphaUniform = GLES20.glGetUniformLocation( textureProgram, "alpha" );
		texMvpUniform = GLES20.glGetUniformLocation( textureProgram, "uMVPMatrix" );
		textureSamplerUniform = GLES20.glGetUniformLocation( textureProgram, "s_texture" );
	}

	void initColorLocations() {
		GLES20.glUseProgram( colorProgram );
		colorPositionAttrib = GLES20.glGetAttribLocation( colorProgram, "vPosition" );
		colorUniform = GLES20.glGetUniformLocation( colorProgram, "vColor" );
		colorMvpUniform = GLES20.glGetUniformLocation( colorProgram, "uMVPMatrix" );
	}

	/**
	 * Relies on locations cached by getTextureProgram, so programId should be that program. The
	 * buffer arguments must be buffer object names; the attribute pointers take offset 0 into
	 * them, and the client buffers only supply counts.
	 */
	public void drawTexturedQuad( int programId, int texId, float[] mvpMatrix,
			FloatBuffer vertices, FloatBuffer textureCoords, CharBuffer indices,
			int vertexBuf, int textureBuf, int indexBuf, float alpha )
	{
		// set the active texture
		GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );

		// Bind the texture to this unit.
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, texId );

		GLES20.glUseProgram( programId );

		GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, vertexBuf );
		GLES20.glVertexAttribPointer( texPositionAttrib, 2, GLES20.GL_FLOAT, false, vertices.capacity(), 0 );
		GLES20.glEnableVertexAttribArray( texPositionAttrib );
		GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );

		GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, textureBuf );
		// Stride 0 means tightly packed (s, t) pairs.
		GLES20.glVertexAttribPointer( texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, 0 );
		GLES20.glEnableVertexAttribArray( texCoordAttrib );
		GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );

		// set the sampler texture unit to our fill unit
		GLES20.glUniform1i( textureSamplerUniform, 0 );
		GLES20.glUniformMatrix4fv( texMvpUniform, 1, false, mvpMatrix, 0 );

		// set the uniforms
		GLES20.glUniform1f( alphaUniform, alpha );

		GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuf );
		// The count is the index buffer's capacity, six for a quad, read as 16-bit unsigned values
		// to match char data.
		GLES20.glDrawElements( GLES20.GL_TRIANGLES, indices.capacity(), GLES20.GL_UNSIGNED_SHORT, 0 );
		GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, 0 );

		GLES20.glDisableVertexAttribArray( texCoordAttrib );
		GLES20.glDisableVertexAttribArray( texPositionAttrib );
	}

	/**
	 * Returns the shader name for attaching to a program.
	 */
	public static int compileShader( int shaderType, String shaderSource ) {
		int shaderId = GLES20.glCreateShader( shaderType );
		GLES20.glShaderSource( shaderId, shaderSource );
		GLES20.glCompileShader( shaderId );
		return shaderId;
	}
}
