/**
 * Holds one animation's decoded data: a part table, per-frame part lists and hit boxes with
 * mirrored copies, per-action frame lists and a palette, plus the Sprite.s_image slots it uses,
 * which releaseImages clears.
 */
public final class Animation {
    short[] partTable;
    short[][] frameParts;
    short[][] actionFrames;
    short[] actionLengths;
    short[][] mirroredAttackBoxes;
    short[][] mirroredBodyBoxes;
    short[][] attackBoxes;
    short[][] bodyBoxes;
    int[] palette;
    byte[] imageIds;

    public final void releaseImages() {
        if (imageIds != null){
            for (int idx = 0; idx < imageIds.length; idx++) {
                Sprite.s_image[(imageIds[idx])]=null;
            }
        }

    }
}
