package video.pano.rtc.impl.whiteboard;

/**
 * Style of a whiteboard text as the native side fills it; the text editor is styled from it.
 */
public class WBTextFormat {
    // Text size in pixels; 0 keeps the editor's own size.
    public float fontSize;
    // ARGB colour; 0 keeps the editor's own colour.
    public int color;
    /**
     * Combined into one typeface style; both set gives bold italic.
     */
    public boolean bold;
    public boolean italic;
}
