// Stands in for the video library's surface texture helper, which can't be had here. A plain
// object: no thread and no texture are made.
package video.pano;

public class SurfaceTextureHelper {
    private SurfaceTextureHelper() {
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
