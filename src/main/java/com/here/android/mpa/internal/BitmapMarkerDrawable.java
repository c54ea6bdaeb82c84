/*
 * Draws a bitmap as a textured quad on the GL map surface, placed so that a chosen anchor pixel of
 * the image lands on the screen point given to draw. prepare uploads the bitmap into a new texture
 * and then fills this instance's vertex data; draw then lazily creates the vertex buffer object
 * and the buffer objects shared by every instance, and hands all of them to
 * TileRenderer.drawTexturedQuad. Index and texture-coordinate data and their buffer objects are
 * static and shared by all instances. The texture and vertex buffer object belong to one instance
 * and are handed back through releaseGlResources, after which prepare and draw rebuild them.
 */
package com.here.android.mpa.internal;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

public class BitmapMarkerDrawable implements MapDrawable{

    /**
     * -1 means no texture exists yet; prepare uploads one only in that state, and
     * releaseGlResources sets it back to -1 so the next prepare uploads again.
     */
    protected int textureId = -1;
    private float alpha = 1.0f;
    /**
     * Static 16-bit index data drawn as GL_UNSIGNED_SHORT; char is Java's unsigned 16-bit type, so
     * the stored values match what GL reads.
     */
    private static CharBuffer indexBuffer =  null;
    private static int texCoordVbo = 0;
    private static int indexVbo = 0;
    private int vertexVbo = 0;
    /**
     * Guards the shared index and texture-coordinate buffer objects: createSharedBuffers makes
     * them only while this is false, and releaseSharedBuffers clears it so the next draw rebuilds
     * them from the static data, which stays allocated.
     */
    private static boolean sharedBuffersReady = false;
    /**
     * Per instance; false until the first draw after prepare, and reset by releaseGlResources so a
     * new vertex buffer object is generated on the next draw.
     */
    private boolean vertexBufferUploaded = false;

    private PointF anchor;
    private Bitmap bitmap = null;
    private float[] modelMatrix = new float[16];

    private FloatBuffer vertexBuffer;
    private static FloatBuffer texCoordBuffer;

    /**
     * The bitmap must be non-null, since its size is read at once; the default anchor is its
     * centre, e.g. a 40x60 bitmap gets (20, 30).
     */
    public BitmapMarkerDrawable( Bitmap aBitmap ) {

        bitmap = aBitmap;
        anchor = new PointF( bitmap.getWidth() / 2f, bitmap.getHeight() / 2f );
    }


	/**
	 * Called from uploadTexture once the texture name exists; it also creates the static index and
	 * texture-coordinate data on first use, which createSharedBuffers relies on later.
	 */
	public void initBuffers(int texId){
        final int h = bitmap.getHeight(), w = bitmap.getWidth();
        textureId = texId;

        // allocate a vertex buffer
        vertexBuffer =  ByteBuffer.allocateDirect( 6 * 2 * 4 ).order( ByteOrder.nativeOrder() ).asFloatBuffer();

        // index data for the quad; only one copy is ever created
        if ( indexBuffer ==  null ) {
            // 2 * 6 bytes gives a view of six chars, the two triangles (0,1,2) and (1,2,3) that
            // share an edge to cover the quad.
            indexBuffer =  ByteBuffer.allocateDirect( 2 * 6).order( ByteOrder.nativeOrder()).asCharBuffer();
            indexBuffer.put( 0, ( char ) 0 );
            indexBuffer.put( 1, ( char ) 1 );
            indexBuffer.put( 2, ( char ) 2 );
            indexBuffer.put( 3, ( char ) 1 );
            indexBuffer.put( 4, ( char ) 2 );
            indexBuffer.put( 5, ( char ) 3 );
        }

        // ditto for the standard texture coordinates
        if ( texCoordBuffer == null ) {
            // 2 * 2 * 4 * 2 = 32 bytes, i.e. eight floats: one (s, t) pair at each of the four
            // texture corners, in the order the vertices are indexed.
            texCoordBuffer =  ByteBuffer.allocateDirect( 2 * 2 * 4 * 2).order( ByteOrder.nativeOrder()).asFloatBuffer();

            texCoordBuffer.put( 0, 0f );
            texCoordBuffer.put( 1, 1f );

            texCoordBuffer.put( 2, 0f );
            texCoordBuffer.put( 3, 0f );

            texCoordBuffer.put( 4, 1f );
            texCoordBuffer.put( 5, 1f );

            texCoordBuffer.put( 6, 1f );
            texCoordBuffer.put( 7, 0f );
        }

        // four vertices stored as x, y, z triplets
        vertexBuffer.put(0, 0);
        vertexBuffer.put( 1, 0 );
        vertexBuffer.put(2, 0);
        vertexBuffer.put( 3, 0 );

        vertexBuffer.put( 4, h );
        vertexBuffer.put( 5, 0 );

        vertexBuffer.put( 6, w );
        vertexBuffer.put( 7, 0 );
        vertexBuffer.put( 8, 0 );
        vertexBuffer.put( 9, w );
        vertexBuffer.put( 10, h );
        vertexBuffer.put( 11, 0 );
	}
    /**
     * Must run on the GL thread before the first draw, because draw reads vertexBuffer and the
     * static buffers that only initBuffers fills.
     */
    @Override
    public void prepare() {
        if(-1 == textureId){
            uploadTexture( bitmap );
        }
    }

    @Override
    public void update() {
    }

    @Override
    public void draw(TileRenderer aRenderer, float[] matrix, float x, float y) {
        // Shifts the quad so the anchor pixel lands on (x, y); anchor.y counts from the top, so
        // the bottom-up offset is height minus anchor.y. With a 40x60 bitmap and anchor (20, 30),
        // the quad starts at (x - 20, y - 30); with anchor (20, 60) its bottom edge sits on y.
        float localX = x - anchor.x;
        float localY = y -  ( bitmap.getHeight() - anchor.y );

        // Writes the translated copy of matrix into modelMatrix, so the caller's matrix is left
        // unchanged for other drawables.
        Matrix.translateM( modelMatrix, 0, matrix, 0, localX, localY, 0 );

        uploadVertexBuffer();

        aRenderer.drawTexturedQuad(aRenderer.getTextureProgram(), textureId, modelMatrix, vertexBuffer,
                texCoordBuffer, indexBuffer, vertexVbo, texCoordVbo, indexVbo, alpha );
    }

    // Delete the buffer resources
    public static void releaseSharedBuffers() {
        // Deletes only the static buffer objects used by every instance; per-instance textures and
        // vertex buffer objects are released through releaseGlResources instead.
        if ( sharedBuffersReady ) {
            int[] vboIds = { indexVbo };
            GLES20.glDeleteBuffers( 1, vboIds, 0 );
            indexVbo = 0;
            vboIds[0] = texCoordVbo;
            GLES20.glDeleteBuffers( 1, vboIds, 0 );
            texCoordVbo = 0;
            sharedBuffersReady = false;
        }
    }

    /**
     * Builds the shared buffer objects first, then this instance's vertex buffer object once;
     * later calls do nothing until releaseGlResources clears the flag.
     */
    public void uploadVertexBuffer() {

        createSharedBuffers();

        if ( !vertexBufferUploaded ) {
            int[] newId = new int[1];

            GLES20.glGenBuffers( 1, newId, 0 );
            vertexVbo = newId[0];

            // load the vertex data
            GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, vertexVbo );
            // 12 floats times 4 bytes gives 48 bytes; GL_STATIC_DRAW fits because the vertex data
            // does not change after initBuffers.
            GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER, vertexBuffer.capacity() * Float.BYTES, vertexBuffer, GLES20.GL_STATIC_DRAW );
            GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );
            vertexBufferUploaded = true;
        }
    }

    /**
     * Requires indexBuffer and texCoordBuffer to be non-null, which holds only after some instance
     * has run initBuffers.
     */
    private static void createSharedBuffers() {

        if ( !sharedBuffersReady ) {
            int[] newId = new int[ 1 ];
            GLES20.glGenBuffers( 1, newId, 0 );
            indexVbo = newId[ 0 ];

            // load the index data
            GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, indexVbo );
            // Six chars at 2 bytes each gives 12 bytes.
            GLES20.glBufferData( GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer.capacity() * Character.BYTES, indexBuffer, GLES20.GL_STATIC_DRAW );
            GLES20.glBindBuffer( GLES20.GL_ELEMENT_ARRAY_BUFFER, 0 );

            GLES20.glGenBuffers( 1, newId, 0 );
            texCoordVbo = newId[ 0 ];

            // load the texture coordinate data
            GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, texCoordVbo );
            GLES20.glBufferData( GLES20.GL_ARRAY_BUFFER, texCoordBuffer.capacity() * Float.BYTES, texCoordBuffer, GLES20.GL_STATIC_DRAW );
            GLES20.glBindBuffer( GLES20.GL_ARRAY_BUFFER, 0 );
            sharedBuffersReady = true;
        }

    }

    /**
     * Leaves the new texture bound on unit 0. Nearest filtering when shrinking, linear when
     * enlarging, and clamping stops edge pixels from wrapping around to the opposite side.
     */
    private void uploadTexture( Bitmap bitmap ){
        int[] texes = new int[1];
        // Generate a texture name.
        GLES20.glGenTextures( 1, texes, 0 );

        GLES20.glActiveTexture( GLES20.GL_TEXTURE0 );
        GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, texes[0] );

        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST );
        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
        GLES20.glTexParameterf( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );

        GLUtils.texImage2D( GLES20.GL_TEXTURE_2D, 0, bitmap, 0 );

        // Runs after the upload so textureId only takes the new name once the bitmap is in it.
        initBuffers( texes[0] );
    }
    /** Sets this drawable's anchor point, in pixels relative to the top left corner of its image.
     * The default anchor position is the center of the source image.
     *
     * @param anchor The new anchor point; may not be null. */
    public void setAnchor(PointF anchor) {
        ArgumentCheck.notNull(anchor, "Marker anchor point may not be null");
        // Stores the given object itself, so later changes to that PointF move the drawn image
        // without another call.
        this.anchor = anchor;
    }

    /**
     * @return the current anchor point of this drawable's image. By default, the anchor point
     * corresponds to the source image center and can be modified by calling {@link
     * #setAnchor(android.graphics.PointF)}.
     */
    public PointF getAnchor() {
        return anchor;
    }

	/**
	 * Not clamped; the texture shader multiplies each fragment's alpha by this value.
	 */
	public void setAlpha(float alpha){
        this.alpha = alpha;
	}

    /**
     * Deletes nothing itself: it returns the vertex buffer object and texture names in the form
     * queueGlDeletes accepts, so they can be freed on the GL thread. Values not yet created are
     * returned as they stand (0 or -1).
     */
    @Override
    public List<GlResource> releaseGlResources() {

        ArrayList< GlResource > resources = new ArrayList<GlResource>();

        resources.add( new GlResource( vertexVbo, GlResource.GlResourceType.VBO ) );
        vertexVbo = 0;
        vertexBufferUploaded = false;

        resources.add( new GlResource( textureId, GlResource.GlResourceType.TEXTURE ) );
        textureId = -1;

        return resources;
    }
}
