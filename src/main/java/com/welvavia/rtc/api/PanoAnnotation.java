/*
 * Controls one annotation. A caller binds it to a view with startAnnotation, sets role, tool, line
 * width, colour and font, and edits with clear, undo and redo. Every method except getToolType
 * reports its outcome as a QResult. Role changes and snapshot results come back through Callback.
 */
package com.welvavia.rtc.api;

public interface PanoAnnotation {

    /**
     * Both methods default to no-ops, so an implementer overrides only the events it needs.
     */
    public static interface Callback {
        default void onAnnoRoleChanged(Constants.WBRoleType role) {}
        default void onSnapshotComplete(Constants.QResult result, String filePath) {}
    }
    /**
     * Values 0 and 2 match SCALE_ASPECT_FIT and SCALE_ASPECT_FILL in IVideoRender.ScalingType; 1
     * is unused.
     */
    public enum AnnoScalingMode {
        Fit(0),
        CropFill(2);

        AnnoScalingMode(int value) {
            this.value = value;
        }

        public int getValue() { return value; }

        private int value;
    };

    Constants.QResult setCallback(Callback callback);
    Constants.QResult startAnnotation(RtcWbView view);
    Constants.QResult stopAnnotation();
    Constants.QResult setVisible(boolean visible);
    Constants.QResult setRoleType(Constants.WBRoleType roleType);
    Constants.QResult setToolType(Constants.WBToolType toolType);
    Constants.QResult setLineWidth(int width);
    Constants.QResult setColor(int color);
    /**
     * Takes separate colour components, as an alternative to the packed int form of setColor.
     */
    Constants.QResult setColor(float r, float g, float b, float a);
    Constants.QResult setFontStyle(Constants.WBFontStyle fontStyle);
    Constants.QResult setFontSize(int fontSize);
    Constants.QResult clearContents();
    /**
     * Removes only the marks made by the given user id, while clearContents clears all of them.
     */
    Constants.QResult clearUserContents(long uid);
    Constants.QResult undo();
    Constants.QResult redo();
    Constants.QResult snapshot(String filePath);
    Constants.WBToolType getToolType();
    Constants.QResult setAspectSize(int width, int height);
    Constants.QResult setScalingMode(PanoAnnotation.AnnoScalingMode scalingMode);
    /**
     * Enable video stroke local rendering
     * @param enable true to enable, false to disable
     * @return result
     */
    Constants.QResult enableLocalRender(boolean enable);
}
