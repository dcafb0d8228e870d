// Stands in for the video library's GL drawer, which can't be had here. It draws nothing.
package video.pano;

public class GlRectDrawer {
}
