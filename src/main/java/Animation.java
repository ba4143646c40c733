public final class Animation {
    short[] frameIds;
    short[][] frameParts;
    short[][] partFrames;
    short[] frameTimes;
    short[][] boxesA;
    short[][] boxesB;
    short[][] boxesC;
    short[][] boxesD;
    int[] keyTimes;
    byte[] imageIds;

    /**
     * Clears the image slots this animation uses, including ones other animations may share.
     */
    public final void releaseImages() {
        if (imageIds != null){
            for (int idx = 0; idx < imageIds.length; idx++) {
                Sprite.s_image[(imageIds[idx])]=null;
            }
        }

    }
}
