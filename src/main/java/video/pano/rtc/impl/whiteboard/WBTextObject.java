package video.pano.rtc.impl.whiteboard;

/**
 * A whiteboard text and its position. The native side reads and fills these fields; x and y are
 * view pixels there, and screen pixels while the text sits in a text dialog or popup.
 */
public class WBTextObject {
    public float x;
    public float y;
    /**
     * When null, the editor starts empty.
     */
    public String text;
    // Allocated here because the native side can only fill an existing format.
    public WBTextFormat format = new WBTextFormat();
}
