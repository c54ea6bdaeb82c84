package com.here.android.mpa.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import com.here.android.mpa.common.GeoBoundingBox;
import com.here.android.mpa.common.GeoCoordinate;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.util.Date;

/** One tile of map data represented as bitmap image, ready for hardware graphics card processing.
 *
 */
public class BitmapTile extends SurfaceElement {

  /**
   * Field defaults are placeholders; the constructor runs reset() and then setTileCoords(), which
   * overwrite the tile coordinates and fade state.
   */
  private static final String LOG_TAG = BitmapTile.class.getName();
  private int tileX = -1;
  private int tileY = -1;
  private int zoom = -1;
  private long tileId; // hashkey for specific Tile
  private Date creationTime;
  private RequestTask task;
  private Bitmap bitmap;
  private GeoBoundingBox boundingBox;
  /**
   * Fade-in opacity passed to the renderer, from 0 up to 1. It grows by alphaStep on every draw
   * until it reaches 1.
   */
  private float alpha = 0;
  private float alphaStep = .1f;
  private long lastDrawTime = 0;
  private boolean visible = false;
  private boolean pending = false;
  private int textureId = -1;
  private float[] vertexCoords = new float[8];

  // vertex buffer give us the coordinates of the quad
  private static int vertexBufferId = 0;

  // index buffer give an array of triangles, coordinates are shared as defined
  private static int indexBufferId = 0;

  // texture coord buffer pairs up texture points to vertice location. must be same size as vertex.
  private static int texCoordBufferId = 0;

  // static flag for the gl buffers shared by ALL tile objects, so they are created only once
  private static boolean buffersCreated = false;

  // the vertex coordinates buffer
  private FloatBuffer vertexBuffer;

  // the texture coordinates buffer
  private FloatBuffer texCoordBuffer;

  // char buffer for vertex indices
  private CharBuffer indexBuffer;

  // bytes per float
  private int floatSize = 4;

  /**
   * Quad geometry constants.
   */
  final int vertexCount = 4;
  /**
   * Each of the four vertices has one texture point, so both buffers hold eight floats (x, y
   * pairs).
   */
  final int pointCount = 4; // texture points
  /**
   * The quad is split into two triangles along a shared diagonal, which gives six indices.
   */
  final int triangleCount = 2;

  // tile data key
  private String keyPrefix;
  private TileLoader.LoadTask loadTask;

  // tells you if this tile is drawn onto surface
  private boolean drawn = false;

  /**
   * Reused on every draw so that no matrix is allocated per frame.
   */
  private float mvpMatrix[] = new float[16];

  /**
   * Out-array for glGenTextures, kept as a field so uploads do not allocate.
   */
  private int textureIdHolder[] = new int[1];

  // counter of bitmap objects currently held by tiles.
  static int bitmapCount = 0;

  /**
   * Constructor; use this constructor to create empty bitmap holder for image data of given
   * coordinates at certain zoom level.
   *
   * @param context Activity context.
   * @param tileX Tile's X coordinate.
   * @param tileY Tile's Y coordinate.
   * @param zoom Tile's Z coordinate.
   * @param aKeyPrefix Tile id base string defined by tile layer.
   */
  public BitmapTile(Context context, int tileX, int tileY, int zoom, String aKeyPrefix) {
    super();
    // clear this up
    reset();
    // Fills only this instance's client-side buffers. The GL buffer ids are static and are created
    // later by uploadBuffers().
    initBuffers();

    // Must come after reset(), which sets tileX, tileY and zoom back to -1.
    setTileCoords(tileX, tileY, zoom);
    this.keyPrefix = aKeyPrefix;
  }

  /**
   * Initialize the buffers.
   */
  public void initBuffers() {
    // byte size of object to be allocated
    indexBuffer = ByteBuffer.allocateDirect(triangleCount * 3 * 2)
        .order(ByteOrder.nativeOrder())
        .asCharBuffer();

    // 4 points × 4 bytes per float × 2 components = 32 bytes, so the buffer holds 8 floats.
    texCoordBuffer = ByteBuffer.allocateDirect(pointCount * 4 * 2).order(
        ByteOrder.nativeOrder()).asFloatBuffer();

    // Same sizing as the texture buffer: 4 vertices × 4 bytes × 2 components = 32 bytes.
    vertexBuffer = ByteBuffer.allocateDirect(vertexCount * 4 * 2).order(
        ByteOrder.nativeOrder()).asFloatBuffer();

    // Converts float capacity to bytes for glBufferData, e.g. 8 floats × 4 = 32 bytes.
    floatSize = 4; // Float.SIZE / 8;

    // create the index buffer, specifies the which vertexes are used for what triangle
    indexBuffer.put(0, (char) 0);
    // Triangle (v0, v2, v1) = (0,0), (1,0), (0,1). It is counter-clockwise, like the second
    // triangle, so both faces point the same way.
    indexBuffer.put(1, (char) 2);
    indexBuffer.put(2, (char) 1);

    // Triangle (v1, v2, v3) = (0,1), (1,0), (1,1). It shares the v1-v2 diagonal with the first
    // triangle.
    indexBuffer.put(3, (char) 1);
    indexBuffer.put(4, (char) 2);
    indexBuffer.put(5, (char) 3);

    // vertices for the texture coordinates of this quad
    // texCoordBuffer has 0's and 1's as values since it represents percentages.
    texCoordBuffer.put(0, 0.f); // x
    // Texture t is the inverse of vertex y (vertex y 0 pairs with t 1), so bitmap row 0 ends up at
    // the top of the quad on a bottom-up surface.
    texCoordBuffer.put(1, 1.f); // y

    texCoordBuffer.put(2, 0.f); // x
    texCoordBuffer.put(3, 0.f); // y

    texCoordBuffer.put(4, 1.f); // x
    texCoordBuffer.put(5, 1.f); // y

    texCoordBuffer.put(6, 1.f); // x
    texCoordBuffer.put(7, 0.f); // y

    // reset position and limit before writing
    vertexBuffer.clear();

    // this represents the normalized gl surface
    // 0 1 2 3 4 5 6 7
    // 0 0 0 1 1 0 1 1
    vertexCoords[0] = 0.f; // x
    vertexCoords[1] = 0.f; // y

    vertexCoords[2] = 0.f; // x
    vertexCoords[3] = 1.f; // y

    vertexCoords[4] = 1.f; // x
    vertexCoords[5] = 0.f; // y

    vertexCoords[6] = 1.f; // x
    vertexCoords[7] = 1.f; // y

    // put() advances the position to 8.
    vertexBuffer.put(vertexCoords);

    // Rewind so glBufferData reads from the first float rather than from the end.
    vertexBuffer.position(0);

  }

  /**
   * Draws this tile with its texture using the given renderer.
   *
   * @param renderer <code>TileRenderer</code> that manages this.
   * @param projectionMatrix projection matrix of current viewport. Projection matrix is applied on
   * each vertex transformation
   * @param surfaceWidth the width of surface this tile is drawn on.
   * @param surfaceHeight the height of surface this tile is drawn on.
   * @return <code>true</code> when the tile is fully faded in.
   */
  public synchronized boolean drawTile(TileRenderer renderer, float[] projectionMatrix,
                                       int surfaceWidth, int surfaceHeight,
                                       TileRenderer.ViewTransform tileMatrix) {

    // Local copy, so falling back to the blank texture never overwrites textureId.
    int tileTexture = textureId;

    // no texture uploaded yet
    if (tileTexture == -1) {

      // fall back to the shared blank texture
      tileTexture = TileRenderer.getBlankTextureId();

      // With no blank texture available nothing is drawn, and the tile does not count as faded in.
      if (tileTexture == -1) {
        return false;
      }

      // the blank texture is only drawn for tiles of the current zoom level
      if (tileMatrix.getIntegerZoom() != zoom) {
        // A tile of another zoom level that has no texture of its own draws nothing.
        return false;
      }
    }

    float[] offset = new float[2];

    // surface has left, bottom corner as [0,0] point.
    // offsetX and offsetY has coordinate for left upper corner of this cell
    offset[0] = offsetX;
    // Turns the top-down offsetY into a bottom-up GL y. For example, surface 800, offsetY 100,
    // height 256 gives 800 - 356 = 444.
    offset[1] = surfaceHeight - (offsetY + height);

    // move and scale the quad to the position and size of this tile.
    Matrix.translateM(mvpMatrix, 0, projectionMatrix, 0, offset[0], offset[1], 0);

    Matrix.scaleM(mvpMatrix, 0, mvpMatrix, 0, width, height, 0);

    // upload buffers to GPU memory which are shared by all tiles
    uploadBuffers();

    // draw currently set buffers in gl using renderers program - call renderer function
    renderer.drawTexturedQuad(renderer.getTextureProgram(), tileTexture, mvpMatrix, vertexBuffer,
        texCoordBuffer, indexBuffer,
        vertexBufferId, // vertex buff
        texCoordBufferId, // texture point buff
        indexBufferId, // index buffer
        alpha);

    // Also set when only the blank texture was drawn.
    setDrawn(true);

    // Returns true only on the draw after alpha has reached 1. For example, 0.95 + 0.1 is clamped
    // to 1 and returns false; the next draw returns true.
    if (alpha < 1) // update alpha blending if the texture is not fully faded in yet
    {
       updateFadeStep();

       lastDrawTime = System.currentTimeMillis();
       alpha += alphaStep;

       // Clamped because a time-scaled step can overshoot, e.g. 0.8 + 0.3.
       if (alpha > 1) {
          alpha = 1;
       }

       return false;

    } else {
       lastDrawTime = System.currentTimeMillis();

       return true;
    }
  }

  /**
   * Updates the fade step for the next render cycle (if needed).
   */
  private void updateFadeStep() {

     // Reset on every call so that the factor never compounds across frames.
     alphaStep = .1f;

     long diff = System.currentTimeMillis() - lastDrawTime;

     int alphaStepFactor = 1;

     // lastDrawTime 0 means the fade has just started (reset() sets it), so the first step stays
     // 0.1.
     if (lastDrawTime != 0 && diff > 10) {
        // Integer division by 10 ms. For example, 35 ms since the last draw gives factor 3 and a
        // step of 0.3, so the fade lasts about 100 ms whatever the frame rate.
        alphaStepFactor = (int) (diff / 10);
     }

     alphaStep *= alphaStepFactor;
  }

  /**
   * Releases the static buffers and deletes them from GPU.
   */
  public static void releaseBuffers() {

    // Without this check, a second call would delete ids that are already 0.
    if (!buffersCreated) {
      return;
    }

    int buffers[] = new int[1];

    buffers[0] = vertexBufferId;
    GLES20.glDeleteBuffers(1, buffers, 0);
    vertexBufferId = 0;

    buffers[0] = texCoordBufferId;
    GLES20.glDeleteBuffers(1, buffers, 0);
    texCoordBufferId = 0;

    buffers[0] = indexBufferId;
    GLES20.glDeleteBuffers(1, buffers, 0);
    indexBufferId = 0;

    // Cleared so that the next uploadBuffers() call generates and uploads the three buffers again.
    buffersCreated = false;
  }

  /**
   * Upload the buffers to GPU: vertex buffer, texture point buffer and index buffer.
   *
   * note: only creates once for all instances.
   */
  public void uploadBuffers() {

    // The GL buffers are shared by all tiles. Uploading any one instance's data is enough because
    // initBuffers() fills every instance identically.
    if (!buffersCreated) {

      ////////////// create vertex buffer
      int[] buffers = new int[1];
      // Needs a current GL context, so it must run on the GL thread.
      GLES20.glGenBuffers(1, buffers, 0);

      // set vertex buffers gl id
      vertexBufferId = buffers[0];

      // bind buffer to context
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);

      // upload the buffer data to GPU memory
      GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * floatSize, vertexBuffer,
          GLES20.GL_STATIC_DRAW);

      // reset buffer
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

      ////////////// create texture points buffer
      GLES20.glGenBuffers(1, buffers, 0);
      // set texture points gl id
      texCoordBufferId = buffers[0];
      // bind buffer to context
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, texCoordBufferId);
      // upload the buffer data to GPU memory
      GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, texCoordBuffer.capacity() * floatSize,
          texCoordBuffer, GLES20.GL_STATIC_DRAW);

      // reset buffer
      GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

      ////////////// create index buffer
      GLES20.glGenBuffers(1, buffers, 0);
      // save index buffer gl id
      indexBufferId = buffers[0];
      // bind index buffer to context
      GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBufferId);
      // upload the buffer data to GPU memory
      // char == 2 bytes
      GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * 2, indexBuffer,
          GLES20.GL_STATIC_DRAW);
      // reset index buffer
      GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

      // Set only after all three buffers exist.
      buffersCreated = true;
    }

  }

  /** Define tile coordinates from its numbers e.g. [1][0] on given zoom level (e.g 10)
   *
   * @param tileXNo x-coordinate of tile number.
   * @param tileYNo y-coordinate of tile number.
   * @param zoomNo zoom level of tile coordinates.
   */
  private void setTileCoords(int tileXNo, int tileYNo, int zoomNo) {
    tileX = tileXNo;
    tileY = tileYNo;
    zoom = zoomNo;

    // tileId is derived only here, so it stays in step with tileX, tileY and zoom.
    tileId = computeTileId(tileXNo, tileYNo, zoomNo);
  }

  /** Sets tile top-left corner offset in pixels on surface when in render queue.
   *
   * @param offsetX
   * @param offsetY
   */
  public void setOffset(int offsetX, int offsetY) {
    this.offsetX = offsetX;
    this.offsetY = offsetY;
  }

  /** Sets tile size in pixels.
   *
   */
  public void setSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  /** Get tile coordinates in 2D flat map projection
   *
   * @return tile's x number on current zoom level
   */
  public final int getTileX() {
    return tileX;
  }

  /** Get tile coordinates in 2D flat map projection
   *
   * @return tile's y number on current zoom level
   */
  public final int getTileY() {
    return tileY;
  }

  /** Get tile coordinates in 2D flat map projection
   *
   * @return tile's zoom coordinate.
   */
  public final int getZoom() {
    return zoom;
  }

  /**
   * Returns the key for this tile.
   *
   * @return
   */
  public String getKey() {
    return buildKey(keyPrefix, tileX, tileY, zoom);
  }

  public static String buildKey(String keyPrefix, int x, int y, int z) {
    // Same packing as computeTileId, with x at bit 50, y at bit 25 and z at bit 0. For example,
    // (1, 2, 3) gives 2^50 + 2·2^25 + 3 = 1125899973951491. Keys are distinct only while y and z
    // stay below 2^25.
    return keyPrefix + (((long) x << 50) + ((long) y << 25) + z);
  }

  /** Get <code>Date</code> object corresponding to creation time of current Tile.
   *
   * @return a <code>Date</code> object or <code>null</code> if no time was set.
   */
  public Date getCreationTime() {
    // Returns a copy, so callers cannot alter the stored time.
    return (creationTime != null) ? new Date(creationTime.getTime()) : null;
  }

  /** Set Creation date and time.
   *
   * @param aCreationTime a <code>Date</code> object containing creation date/time.
   */
  public void setCreationTime(Date aCreationTime) {
    if (aCreationTime != null) {
      this.creationTime = new Date(aCreationTime.getTime()); // defensive copy
    } else {
      this.creationTime = null;
    }
  }

  /** Get Task; this task fetches the tile.
   *
   * @return a <code>RequestTask</code> object
   */
  public RequestTask getTask() {
    return task;
  }

  /** Set corresponding Task object.
   *
   * @param task a <code>RequestTask</code> object
   */
  public void setTask(RequestTask task) {
    this.task = task;
  }

  public synchronized TileLoader.LoadTask getLoadTask() {
    return loadTask;
  }

  public synchronized void setLoadTask(TileLoader.LoadTask aLoadTask) {
    loadTask = aLoadTask;
  }

  /**
   * Cancels the task.
   */
  public void cancelTask() {
    if (task != null) {
      task.setCancelled(true);
      task.setListener(null);
    }
  }

  /** Get boundingbox information corresponding to current Tile.
   *
   * @return a <code>GeoBoundingBox</code> object corresponding to current Tile or
   * <code>null</code> if no boundingbox was set or instantiated.
   */
  public synchronized GeoBoundingBox getBoundingBox() {
    return this.boundingBox;
  }

  /** Set boundingbox object corresponding to current Tile.
   *
   * @param boundingBox value to set to class var.
   */
  public synchronized void setBoundingBox(GeoBoundingBox boundingBox) {
    this.boundingBox = boundingBox;
  }

  /** Get Tiles current binary data or <code>null</code> if no data was fetched yet.
   *
   * @return value of binary data stored in or <code>null</code> if no data was already fetched.
   */
  public synchronized Bitmap getBitmap() {
    return bitmap;
  }

  public String getCacheKey() {
    return (tileX + "|" + tileY + "|" + zoom + "|IMAGE");
  }

  /** Set tiles binary data.
   *
   * @param bitmap sets binary Data into Tiles class variable
   */
  public synchronized void setBitmap(Bitmap bitmap) {
    // A null argument is ignored, so this method never clears the bitmap.
    if (bitmap != null) {
      synchronized (bitmap) {
        // Setting the same bitmap again leaves bitmapCount unchanged.
        if (this.bitmap != bitmap) {
          // only decrement count if bitmap was actually set before and is now replaced
          if (this.bitmap != null) {
            this.bitmap = null;
            bitmapCount--;
          }
          // increment count for the newly set bitmap
          if (bitmap != null) {
            this.bitmap = bitmap;
            bitmapCount++;
          }
        }
      }
    }
  }

  /**
   * This method nulls out variables for objects that were created by this Tile object IF they are
   * not needed to survive through the removal process.
   */
  public synchronized void reset() {
    // Returns the tile to an unassigned state. The constructor relies on this before it sets the
    // coordinates.
    pending = false;
    textureId = -1;

    // The task is cancelled, detached from its listener and released while its own lock is held.
    if (task != null) {
      synchronized (task) {
        cancelTask();
        task.release();
        task = null;
      }
    }

    if (loadTask != null) {
      loadTask.cancel(false);
    }

    if (bitmap != null) {
      synchronized (bitmap) {
        bitmap = null;
      }
    }

    // An existing box is kept. Only a missing one gets the default from (90, 180) to (-90, -180).
    if (boundingBox == null) {
      boundingBox = new GeoBoundingBox(
          new GeoCoordinate(90.0, 180.0),
          new GeoCoordinate(-90.0, -180.0));
    }

    creationTime = null;

    visible = false;

    // Offsets and sizes of the surface element go back to 0 until setOffset() and setSize() are
    // called.
    offsetY = unusedOffset = offsetX = width = height = 0;
    // -1 marks unassigned coordinates; computeTileId logs this triple.
    zoom = tileY = tileX = -1;
    // Restarts the fade, so the first step after reset is the plain 0.1.
    alpha = 0;
    lastDrawTime = 0;
  }

  /** Gets key prefix prepended to tile id to distinguish between tile layers.
   * Primarily used for look up etc.
   *
   * @return key prefix.
   */
  public String getKeyPrefix() {
    return keyPrefix;
  }

  /** Gets current tiles visibility at least partially for rendering.
   *
   * @return <code>true</code> when visible at least partially otherwise <code>false</code>
   */
  public final boolean isVisible() {
    return visible;
  }

  /** Sets current tiles visibility.
   *
   * @param visible defines visibility.
   */
  public void setVisible(boolean visible) {
    this.visible = visible;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof BitmapTile)) {
      return false;
    }
    BitmapTile other = (BitmapTile) obj;
    // Equality uses only x, y and zoom, so tiles of different layers with the same coordinates are
    // equal.
    return matches(other.tileX, other.tileY, other.zoom);
  }

  @Override
  public int hashCode() {
    Log.d("BitMapTile", "Hit my hashCode");
    // Consistent with equals: equal coordinates give equal hashes. For example, (5, 7, 3) gives
    // 5007003.
    return (tileX * 1000000 + tileY * 1000 + zoom);
  }

  /** Tests if this tile matches given values.
   *
   * @param xNo X number to test for.
   * @param yNo Y number to test for.
   * @param zoomNo zoom level to test for.
   * @return true if this Tile object matches.
   */
  public final boolean matches(int xNo, int yNo, int zoomNo) {
    return (tileX == xNo && tileY == yNo && zoom == zoomNo);
  }

  @Override
  public String toString() {
    return tileX + "-" + tileY + "-" + zoom;
  }

  /**
   * Is this tile being currently pending rendering.
   *
   * @return
   */
  public final boolean isPending() {
    return pending;
  }

  /**
   * Sets pending state.
   *
   * @param pending
   */
  public void setPending(boolean pending) {
    this.pending = pending;
  }

  public synchronized void setTextureId(int textureId) {
    this.textureId = textureId;
    // A new texture restarts the fade from 0; -1 leaves the current alpha alone.
    if (textureId != -1) {
      alpha = 0;
    }
  }

  public synchronized int getTextureId() {
    return textureId;
  }

  public static Long computeTileId(int x, int y, int z) {
    // (-1, -1, -1) is the coordinate triple of a reset tile. It is logged, but an id is still
    // returned.
    if (x == -1 && y == -1 && z == -1) {
      Log.wtf("BAD", "bad id");
    }

    // x, y and z packed into one long, 25 bits apart
    return ((long) x << 50) + ((long) y << 25) + z;
  }

  public Long getTileId() {
    return tileId;
  }

  public boolean isDrawn() {
    return drawn;
  }

  public void setDrawn(boolean drawn) {
    this.drawn = drawn;
  }

  public synchronized int uploadTexture() {
    int outTexture = -1;

    // Nothing to upload, or already uploaded. Repeated calls therefore create at most one texture.
    if (this.bitmap == null || this.textureId != -1) {
      return outTexture;
    }

    GLES20.glGenTextures(1, textureIdHolder, 0);
    int tempTextureId = textureIdHolder[0];

    if (tempTextureId != -1) {
      // load our texture data
      if (loadTextureFromBitmap(tempTextureId, bitmap)) {
        // set valid textureId.
        setTextureId(tempTextureId);
        outTexture = tempTextureId;
        // The CPU-side bitmap is dropped once the texture holds the pixels.
        bitmap = null;
      } else {
        // On failure the texture name is deleted and the bitmap is kept, so a later call can try
        // again.
        GLES20.glDeleteTextures(1, new int[] { tempTextureId }, 0);
        tempTextureId = -1;
      }
    }

    return outTexture;
  }

  private synchronized boolean loadTextureFromBitmap(int textureId, Bitmap bitmap) {
    boolean result = false;

    if (bitmap == null) {
      Log.e(LOG_TAG, "Bitmap is null.");
      return result;
    }

    // Blending is global GL state, so this setting stays in force for later draws as well.
    GLES20.glEnable(GLES20.GL_BLEND);
    GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

    GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

    // bind the texture object
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
    int error;
    // glGetError reports the first pending error flag, which need not come from the bind.
    if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
      Log.e(LOG_TAG, "Texture Bind GLError: " + error);
    } else {
      // set filtering
      GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER,
          GLES20.GL_NEAREST);
      // Only level 0 is uploaded, so the minifying filter must be one that needs no mipmaps, or
      // the texture would be incomplete.
      GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER,
          GLES20.GL_LINEAR);

      // set wrapping mode for x and y
      GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S,
          GLES20.GL_CLAMP_TO_EDGE);
      // GLES 2.0 requires CLAMP_TO_EDGE for non-power-of-two textures; it also keeps edge texels
      // from wrapping.
      GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T,
          GLES20.GL_CLAMP_TO_EDGE);

      // load the bitmap into the bound texture
      GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
      // The upload counts as successful only if texImage2D left no GL error.
      if ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
        Log.e(LOG_TAG, "texImage2D GLError: " + error);
      } else {
        result = true;
      }
    }
    return result;
  }

  /**
   * Get Total number of bitmap objects held in memory
   *
   * @return int
   */
  public static int getBitmapCount() {
    // Counts only the changes made through setBitmap().
    return bitmapCount;
  }
}
