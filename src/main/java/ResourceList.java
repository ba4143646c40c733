/**
 * The ninth name list of project.dat ("extra" resources), read by Sprite.loadProject. SoundTrack
 * takes its second set of music tracks from it.
 */
public final class ResourceList {

    /**
     * An empty array until loadProject fills it, so readers get length 0 rather than null.
     */
    public static String[] names = new String[0];

    private ResourceList() {
    }
}
