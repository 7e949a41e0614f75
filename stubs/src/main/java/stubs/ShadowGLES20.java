// Stand-in for the GPU's texture names (see the class comment); not part of the libraries.
package stubs;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.IntBuffer;

/**
 * Stand-in for the GPU's texture names: Robolectric's GLES20 gives 0 for glGenTextures(int,
 * IntBuffer), so this hands out 1, 2, 3, ... Named with shadows= in robolectric.properties.
 */
@Implements(GLES20.class)
public class ShadowGLES20 {
    private static int sNextTextureName = 1;

    @Implementation
    protected static void glGenTextures(int n, IntBuffer textures) {
        for (int i = 0; i < n; i++) {
            textures.put(i, sNextTextureName++);
        }
    }
}
