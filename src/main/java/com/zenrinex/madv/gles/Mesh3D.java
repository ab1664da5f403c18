/*
 * Builds indexed triangle-strip meshes on the CPU and draws them through OpenGL ES vertex array
 * objects. The static builders fill an interleaved direct float buffer, ten floats per vertex
 * (position xyzw, color rgba, texcoord st), plus one index array per strip. The sphere and
 * latitude-band builders emit one strip for each pair of neighboring rings. prepareVAO must run
 * once, with a GL context current, to upload that data into a VAO, a vertex buffer and one element
 * buffer per primitive. drawVAO then binds them, points the shader attributes at the interleaved
 * layout and draws each strip; both methods restore the caller's VAO and buffer bindings, and
 * release frees the GL objects.
 */
package com.zenrinex.madv.gles;

import android.opengl.GLES20;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class Mesh3D
{
	int vertexCount;
	/**
	 * Interleaved CPU-side vertex data; relative puts advance its position, so vertices must be
	 * written in index order, ten floats each.
	 */
	FloatBuffer _vertexDataBuffer;
	int primitiveCount;
	DrawablePrimitive[] primitives; 
	/**
	 * One GL element buffer name per primitive; it stays null until prepareVAO, and its nullness
	 * is what both prepareVAO and release use to tell whether the mesh was uploaded.
	 */
	private int[] _indexBuffers = null;		    
	private int[] _vao 	= null;		    
	private int[] _vertexBuffer = null;
	   
	public static Mesh3D createCone(float startLatitudeDegree, float endLatitudeDegree, float radius, int longitudeSegments, int latitudeSegments)
	{
	    // Each ring row holds longitudeSegments + 1 vertices, so ring j starts at index j *
	    // (longitudeSegments + 1); one strip joins each neighboring pair of rings, giving
	    // latitudeSegments strips.
	    Mesh3D mesh = new Mesh3D((longitudeSegments + 1) * (latitudeSegments + 1), latitudeSegments);
	    //x = -rsin(v)sin(u)
        //y = rcos(v)
        //z = rsin(v)cos(u)
        double v, u;
        float y, z, x, t, s;
        double xzR;
        for(int iv = 0; iv <= latitudeSegments; iv++)
	    {
			// Latitude interpolates linearly from the start to the end degree, then converts to
			// radians; v is measured from +y, so v = 0 gives y = radius and a zero-radius ring.
			// Example: start 30, end 90, 3 segments, iv = 1 gives 50 degrees.
			v = ((double)(endLatitudeDegree - startLatitudeDegree) * iv / latitudeSegments + startLatitudeDegree) * Math.PI / 180.0;
			y = (float)(radius * Math.cos(v));
			t = (float)iv/(float)latitudeSegments;
			xzR = radius * Math.sin(v);
			for(int iu = 0; iu < longitudeSegments; iu++)
			{
			    u = 2 * Math.PI * iu / longitudeSegments;
			    x = (float)(-xzR * Math.sin(u));
			    z = (float)(xzR * Math.cos(u));
			    s = (float)iu/(float)longitudeSegments;
			    mesh._vertexDataBuffer.put(x);
			    mesh._vertexDataBuffer.put(y);
			    mesh._vertexDataBuffer.put(z);
			    
			    // w = 1, then a constant opaque color: r 0, g 1, b 0, a 1.
			    mesh._vertexDataBuffer.put(1.0f);
			    mesh._vertexDataBuffer.put(0.0f);
			    mesh._vertexDataBuffer.put(1.0f);
			    mesh._vertexDataBuffer.put(0.0f);
			    mesh._vertexDataBuffer.put(1.0f);
			    
			    mesh._vertexDataBuffer.put(s);
			    mesh._vertexDataBuffer.put(t);
			}
			// seam vertex closing the ring: same position as u = 0, with s = 1
			mesh._vertexDataBuffer.put(0.0f);
		    mesh._vertexDataBuffer.put(y);
		    mesh._vertexDataBuffer.put((float) xzR);
		    
		    mesh._vertexDataBuffer.put(1.0f);
		    mesh._vertexDataBuffer.put(0.0f);
		    mesh._vertexDataBuffer.put(1.0f);
		    mesh._vertexDataBuffer.put(0.0f);
		    mesh._vertexDataBuffer.put(1.0f);
		    
		    mesh._vertexDataBuffer.put(1.0f);
		    mesh._vertexDataBuffer.put(t);
	    }
	    
	    for(int j =0; j<mesh.primitiveCount;j++)
	    {
    	    // Each strip zigzags between ring j and ring j + 1. Example with longitudeSegments = 4
    	    // (rings of 5): strip 0 is 0,5,1,6,2,7,3,8,4,9, which is (4 + 1) * 2 = 10 indices.
    	    mesh.primitives[j] = new DrawablePrimitive(GLES20.GL_TRIANGLE_STRIP, (longitudeSegments + 1) * 2);
    	    short[] pDst = mesh.primitives[j].indices;
    	    short index;
    	    index = (short)(j * (longitudeSegments + 1));

    	    for(int i = 0; i <= longitudeSegments; i++)
    	    {
    	     	pDst[i*2] = index;
    	    	// The short casts keep only the low 16 bits, so vertex indices must fit in 16 bits
    	    	// to be read correctly as GL_UNSIGNED_SHORT.
    	    	pDst[i*2 + 1] = (short)(index + longitudeSegments + 1);
    	    	index++;
    	    }
	    }
	    return mesh;
	}
	
	public static Mesh3D createSphereV0(float radius, int longitudeSegments, int latitudeSegments)
	{
	    Mesh3D mesh = new Mesh3D((longitudeSegments + 1) * (latitudeSegments + 1), latitudeSegments);
	    //x = -rsin(v)sin(u)
        //y = rcos(v)
        //z = rsin(v)cos(u)
        double v, u;
        float y, z, x, t, s;
        for(int iv = 0; iv <= latitudeSegments; iv++)
	    {
			// v spans 0 to pi, so the first and last rings sit at the poles, where xzR is about
			// zero and the ring's vertices share one position while s still varies.
			v = Math.PI * iv / latitudeSegments;
			y = (float)(radius * Math.cos(v));
			t = (float)iv/(float)latitudeSegments;
			double xzR = radius * Math.sin(v);
			for(int iu = 0; iu < longitudeSegments; iu++)
			{
			    u = 2 * Math.PI * iu / longitudeSegments;
			    x = (float)(-xzR * Math.sin(u));
			    z = (float)(xzR * Math.cos(u));
			    s = (float)iu/(float)longitudeSegments;
			    mesh._vertexDataBuffer.put(x);
			    mesh._vertexDataBuffer.put(y);
			    mesh._vertexDataBuffer.put(z);
			    
			    mesh._vertexDataBuffer.put(1.0f);
			    mesh._vertexDataBuffer.put(0.0f);
			    mesh._vertexDataBuffer.put(1.0f);
			    mesh._vertexDataBuffer.put(0.0f);
			    mesh._vertexDataBuffer.put(1.0f);
			    
			    mesh._vertexDataBuffer.put(s);
			    mesh._vertexDataBuffer.put(t);
			}
			// seam vertex closing the ring: same position as u = 0, with s = 1
			mesh._vertexDataBuffer.put(0.0f);
		    mesh._vertexDataBuffer.put(y);
		    mesh._vertexDataBuffer.put((float) xzR);
		    
		    mesh._vertexDataBuffer.put(1.0f);
		    mesh._vertexDataBuffer.put(0.0f);
		    mesh._vertexDataBuffer.put(1.0f);
		    mesh._vertexDataBuffer.put(0.0f);
		    mesh._vertexDataBuffer.put(1.0f);
		    
		    mesh._vertexDataBuffer.put(1.0f);
		    mesh._vertexDataBuffer.put(t);
	    }
	    
	    // Same ring-pair strip indexing as createCone.
	    for(int j =0; j<mesh.primitiveCount;j++)
	    {
    	    mesh.primitives[j] = new DrawablePrimitive(GLES20.GL_TRIANGLE_STRIP, (longitudeSegments + 1) * 2);
    	    short[] pDst = mesh.primitives[j].indices;
    	    short index;
    	    index = (short)(j * (longitudeSegments + 1));

    	    for(int i = 0; i <= longitudeSegments; i++)
    	    {
    	     	pDst[i*2] = index;
    	    	pDst[i*2 + 1] = (short)(index + longitudeSegments + 1);
    	    	index++;
    	    }
	    }
	    return mesh;
	}
	
	
	public static Mesh3D createQuad(P4C4T2f v0, P4C4T2f v1, P4C4T2f v2, P4C4T2f v3)
	{
	    // Four vertices and one primitive; the vertices must be written in argument order because
	    // the indices refer to v0 through v3 by position.
	    Mesh3D quad = new Mesh3D(4, 1);
	    
	    quad.putVertexDataToBuffer(v0);
	    quad.putVertexDataToBuffer(v1);
	    quad.putVertexDataToBuffer(v2);
	    quad.putVertexDataToBuffer(v3);
	    
	    quad.primitives[0] = new DrawablePrimitive(GLES20.GL_TRIANGLE_STRIP, 4);
	    // The strip 1,2,0,3 forms triangles (1,2,0) and (2,0,3), so v0 and v2 share the diagonal
	    // edge and v1 and v3 are the opposite corners.
	    quad.primitives[0].indices[0] = 1;
	    quad.primitives[0].indices[1] = 2;
	    quad.primitives[0].indices[2] = 0;
	    quad.primitives[0].indices[3] = 3;
	    return quad;
	}
	
	/**
	 * Appends one vertex at the buffer's current position in the layout drawVAO expects; writing
	 * more than vertexCount vertices overruns the fixed-size buffer and throws
	 * BufferOverflowException.
	 */
	public void putVertexDataToBuffer(P4C4T2f vertex) 
	{
	    _vertexDataBuffer.put(vertex.x);
	    _vertexDataBuffer.put(vertex.y);
	    _vertexDataBuffer.put(vertex.z);
	    
	    _vertexDataBuffer.put(vertex.w);
	    
	    _vertexDataBuffer.put(vertex.r);
	    _vertexDataBuffer.put(vertex.g);
	    _vertexDataBuffer.put(vertex.b);
	    _vertexDataBuffer.put(vertex.a);
	    
	    _vertexDataBuffer.put(vertex.s);
	    _vertexDataBuffer.put(vertex.t);
	}
	
	/**
	 * vertexCount fixes the buffer size and the byte count uploaded later; primitiveCount fixes
	 * the primitives array, whose entries must be filled before prepareVAO.
	 */
	public Mesh3D(int vertexCount, int primitiveCount) 
	{
		super();
		// The buffer below is direct and in native order because GL reads it as raw memory; it
		// takes 40 bytes per vertex, so a quad uses 4 * 40 = 160 bytes.
		this.vertexCount = vertexCount;
		
		// per vertex: position (4 floats), color (4 floats), texcoord (2 floats)
		this._vertexDataBuffer = ByteBuffer.allocateDirect(vertexCount * (4 + 4 + 2) * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		
		this.primitiveCount = primitiveCount;
		this.primitives = new DrawablePrimitive[this.primitiveCount];
	}
	
	/**
	 * Needs the GL context that created the objects to be current; GL objects are deleted only if
	 * prepareVAO ran, and the CPU buffer is dropped in either case.
	 */
	public void release()
	{
	    if(_indexBuffers != null)
	    {
	        GLES20.glDeleteBuffers(primitiveCount, _indexBuffers, 0);
	        GLES20.glDeleteBuffers(1, _vertexBuffer, 0);
	        GLES30.glDeleteVertexArrays(1, _vao, 0);
	    }
	    
	    this._vertexDataBuffer = null;
	}
	
	public void prepareVAO()
	{
	    // The upload runs once; later calls do nothing.
	    if(_indexBuffers ==  null)
	    {
            int[] prevVAO = new int[1];
            int[] prevElementBuffer = new int[1];
            int[] prevBuffer = new int[1];

            // The current bindings are saved so they can be restored afterwards, leaving the
            // caller's GL state as it was.
            GLES30.glGetIntegerv(GLES30.GL_VERTEX_ARRAY_BINDING, prevVAO, 0);
            GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, prevElementBuffer, 0);
            GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, prevBuffer, 0);

            _indexBuffers = new int[primitiveCount];
            _vao 	= new int[1];
            _vertexBuffer = new int[1];

            GLES30.glGenVertexArrays(1, _vao, 0);
            GLES30.glBindVertexArray(_vao[0]);

            GLES20.glGenBuffers(1, _vertexBuffer, 0);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _vertexBuffer[0]);
            // Rewinds the buffer, because the puts left its position at the end and glBufferData
            // reads from the current position.
            _vertexDataBuffer.position(0);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vertexCount * (4 + 4 + 2) * 4, _vertexDataBuffer, GLES20.GL_STATIC_DRAW);

            GLES20.glGenBuffers(primitiveCount, _indexBuffers, 0);

            for(int i = 0; i < primitiveCount; i++)
            {
                // The element buffer is bound while this VAO is bound, so the binding is recorded
                // in the VAO. Its size is indexCount * 2 bytes because the indices are 16-bit.
                GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, _indexBuffers[i]);
                
        	    ShortBuffer indexDataBuffer = GlUtil.createShortBuffer(primitives[i].indices);
                GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, primitives[i].indexCount * 2, indexDataBuffer , GLES20.GL_STATIC_DRAW);
            }

            // The previous VAO is restored before the element buffer because the element array
            // binding belongs to the bound VAO; restoring the buffer first would write the
            // caller's element buffer into this mesh's VAO.
            GLES30.glBindVertexArray(prevVAO[0]);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, prevBuffer[0]);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, prevElementBuffer[0]);
	    }
	}

	/**
	 * Requires prepareVAO to have run, since it reads _vao, _vertexBuffer and _indexBuffers. A
	 * slot below zero, such as the -1 that glGetAttribLocation returns for a missing attribute,
	 * skips that attribute.
	 */
	public void drawVAO(int positionSlot, int colorSlot, int texcoordSlot)
	{
	    int[] prevVAO = new int[1];
	    int[] prevElementBuffer = new int[1];
	    int[] prevBuffer = new int[1];

	    GLES30.glGetIntegerv(GLES30.GL_VERTEX_ARRAY_BINDING, prevVAO, 0);
	    GLES20.glGetIntegerv(GLES20.GL_ELEMENT_ARRAY_BUFFER_BINDING, prevElementBuffer, 0);
	    GLES20.glGetIntegerv(GLES20.GL_ARRAY_BUFFER_BINDING, prevBuffer, 0);

	    GLES30.glBindVertexArray(_vao[0]);
	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, _vertexBuffer[0]);            
	    GlUtil.checkGlError("glBindBuffer");

	    if (positionSlot >= 0) {
	        GLES20.glEnableVertexAttribArray(positionSlot);
	        GlUtil.checkGlError("glEnableVertexAttribArray");
	        // Attribute pointers are set on every draw with a 40-byte stride: position starts at
	        // byte 0, color at 16 and texcoord at 32, matching the ten-float layout.
	        GLES20.glVertexAttribPointer(positionSlot, 4, GLES20.GL_FLOAT, false, 10 * 4, 0);
	    }
	    if (colorSlot >= 0) {
	        GLES20.glEnableVertexAttribArray(colorSlot);
	        GlUtil.checkGlError("glEnableVertexAttribArray");
	        GLES20.glVertexAttribPointer(colorSlot, 4, GLES20.GL_FLOAT, false, 10 * 4, 4 * 4);
	    }
	    if (texcoordSlot >= 0) {
	        GLES20.glEnableVertexAttribArray(texcoordSlot);
	        GlUtil.checkGlError("glEnableVertexAttribArray");
	        GLES20.glVertexAttribPointer(texcoordSlot, 2, GLES20.GL_FLOAT, false, 10 * 4, 8 * 4);
	    }

	    for(int i = 0; i < primitiveCount; i++)
	    {
	        // Each primitive draws from offset 0 of its own element buffer.
	        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, _indexBuffers[i]);
	        GLES20.glDrawElements(primitives[i].type, primitives[i].indexCount, GLES20.GL_UNSIGNED_SHORT, 0);
	    }
	    GlUtil.checkGlError("glDrawElements");

	    // Disabling while this VAO is still bound changes only this VAO's attribute state.
	    if (positionSlot >= 0) {
	        GLES20.glDisableVertexAttribArray(positionSlot);
	    }
	    if (colorSlot >= 0) {
	        GLES20.glDisableVertexAttribArray(colorSlot);
	    }
	    if (texcoordSlot >= 0) {
	        GLES20.glDisableVertexAttribArray(texcoordSlot);
	    }

	    // Restored in the same order as in prepareVAO, VAO first, for the same reason.
	    GLES30.glBindVertexArray(prevVAO[0]);
	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, prevBuffer[0]);
	    GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, prevElementBuffer[0]);
	}
}
