/*
 * Wraps one MMAPI Player per sound resource, with volume levels and name lists shared by all
 * tracks. loadTracks fills the name lists. Each instance loads "/name" plus a suffix chosen by its
 * type, realizes and prefetches the player, sets the loop count and a volume from sfxVolume or
 * musicVolume by volumeMode, and may start it. The playing flag records whether play ran;
 * setVolume uses it to choose between reloading a stopped track and changing a live one.
 * adjustVolume moves the selected level by 20 through GameCanvas's tracks.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundTrack {

    // 音效表
    public static String[] sndNames = { "snd45" };
    public static String[] eventNames = { "LevelComplete", "GameOver",
            "Skirmish" };
    public static String[] extraNames;
    // 音轨表: musicTracks and sfxTracks of GameCanvas are built from these
    public static String[] trackNames;
    public static String[] sfxNames;
    public static String trackType = "x-wav";

    // 媒体对象
    private Player player;
    private VolumeControl volumeControl;

    // 音量大小
    public static int sfxVolume = 0;
    public static int musicVolume = 100;
    private static boolean enabled = true;
    public static String wavType = "x-wav";

    private boolean isLoop = false;
    private String type; // 媒体类型
    private String name;
    private boolean playing;
    private byte loopCount = -1;
    private byte volumeMode;
    public static boolean sfxMode = true;

    /**
     * The players are created with null streams and not kept; the first exception stops the
     * remaining calls and is ignored.
     */
    public static void preload() {
        try {
            Manager.createPlayer(null, "audio/midi");
            Manager.createPlayer(null, "audio/x-wav");
            Manager.createPlayer(null, "audio/mpeg");
        } catch (Exception ex) {
        }
    }

    /**
     * Fills the track name lists before GameCanvas builds its players: the music tracks are
     * sndNames, the second set is the extra list of project.dat (ResourceList.names), which
     * adjustVolume walks as extraNames.
     */
    public static void loadTracks() {
        preload();
        trackNames = sndNames;
        sfxNames = extraNames = ResourceList.names;
    }

    // 加载音效
    public final void load(String name, String type, byte loopCount,
            boolean autoPlay, byte volumeMode) {
        // With sound disabled, only the name and loop count are stored, so no player exists and
        // play() returns early.
        if (!enabled) {
            this.name = name;
            this.loopCount = loopCount;
            return;
        }
        this.type = type;
        this.volumeMode = volumeMode;
        this.name = name;
        this.loopCount = loopCount;
        
        // Only midi, x-wav and mpeg get a suffix; any other type loads "/name" as it stands.
        String suffix = "";
        if (type.equals("midi"))
            suffix = ".mid";
        else if (type.equals("x-wav"))
            suffix = ".wav";
        else if (type.equals("mpeg"))
            suffix = ".mp3";
        
        try {
            // Frees the previous player first and resets playing, so a reload never leaves two
            // players open.
            release();
            InputStream inStream = getClass().getResourceAsStream(
                    "/" + name + suffix);
            // A missing resource leaves player null after the release above, so later play() calls
            // return without sound.
            if (inStream == null) {
                return;
            }
            player = Manager.createPlayer(inStream, "audio/" + type);
            player.realize();
            player.prefetch();

            player.setLoopCount(this.loopCount);
            volumeControl = (VolumeControl) player
                    .getControl("VolumeControl");
            // Mode 1 takes musicVolume; mode 0 and every other value take sfxVolume.
            switch (this.volumeMode) {
            case 0:
                volumeControl.setLevel(sfxVolume);
                break;
            case 1:
                volumeControl.setLevel(musicVolume);
                break;
            default:
                volumeControl.setLevel(sfxVolume);
                break;
            }
            if (autoPlay) {
                play();
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    public SoundTrack(String name, String type, byte loopCount, boolean autoPlay,
            byte volumeMode) {
        System.out.println(name);

        load(name, type, loopCount, autoPlay, volumeMode);
    }

    // 重载音效
    public final void reload() {
        // A track marked as playing is left alone. Otherwise the player is rebuilt, its volume is
        // set from musicVolume in mode 1 or from sfxVolume otherwise, and it is always started.
        if (this.playing)
            return;
        if (!enabled) {
            return;
        }

        String suffix = "";
        if (type.equals("midi"))
            suffix = ".mid";
        else if (type.equals("x-wav"))
            suffix = ".wav";
        else if (type.equals("mpeg"))
            suffix = ".mp3";

        try {
            release();
            player = Manager.createPlayer(getClass().getResourceAsStream(
                    name + suffix), "audio/" + type);
            player.realize();
            player.prefetch();
            player.setLoopCount(this.loopCount);
            volumeControl = (VolumeControl) player
                    .getControl("VolumeControl");
            volumeControl.setLevel(this.volumeMode == 1 ? musicVolume : sfxVolume);
            play();
        } catch (Throwable ex) {
        }
    }

    public final void release() {
        // playing is set true only by play(), after a start, and reset here and in stop().
        this.playing = false;
        if (!enabled) {
            return;
        }
        try {
            if (player != null) {
                // The reference is cleared after closing, so play() and stop() skip a released
                // track.
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public final void stop() {
        this.playing = false;

        if (!enabled) {
            return;
        }
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception exp) {
        }
    }

    // 调整音量
    private void setVolume(int level, boolean start) {
        // Out-of-range levels are ignored. For example, sfxVolume 100 stepped up to 120 is
        // rejected and stays 100, while 20 stepped down to 0 is accepted.
        if (level < 0 || level > 100) {
            return;
        }
        // Which shared level changes depends on sfxMode, not on this track's volumeMode.
        if (SoundTrack.sfxMode) {
            SoundTrack.sfxVolume = level;
        } else {
            SoundTrack.musicVolume = level;
        }
        // A stopped track is rebuilt only for a level above 0, and a mode-0 track is forced to
        // start. A level of 0 is only stored.
        if (!this.playing) {
            if (level > 0) {
                if (this.volumeMode == 0) {
                    start = true;
                }
                this.load(this.name, this.type, this.loopCount, start,
                        this.volumeMode);
            }
            return;
        }
        // Muting a playing track releases it and clears playing, so raising the level later
        // rebuilds it through load.
        if (0 == level) {
            release();
            return;
        }
        volumeControl.setLevel(level);
        if (start) {
            play();
        }
    }

    public final void play() {
        if (this.player == null)
            return;

        // 如果音量调为0则不播放音乐
        switch (this.volumeMode) {
        case 0:
            if (sfxVolume <= 0) {
                return;
            }
            break;
        case 1:
            if (musicVolume <= 0) {
                return;
            }
            break;
        }
        try {
            this.player.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (MediaException e) {
            e.printStackTrace();
        }
        // Set even when start throws, so setVolume afterwards treats the track as live.
        this.playing = true;
    }

    /**
     * Moves the selected level by 20 through one track's setVolume, which stores the new level. In
     * music mode, that value is then reapplied to every extra and music track without starting
     * them. Example: musicVolume 60, raise: track 0 is set to 80, then every track is set to 80.
     */
    public static void adjustVolume(boolean decrease) {
        int step = 20;
        if (sfxMode) {
            if (decrease) {
                GameCanvas.instance.bgm
                        .setVolume(SoundTrack.sfxVolume - step, false);
            } else {
                GameCanvas.instance.bgm
                        .setVolume(SoundTrack.sfxVolume + step, false);
            }
        } else {
            if (decrease) {
                GameCanvas.instance.musicTracks[0].setVolume(
                        SoundTrack.musicVolume - step, true);
            } else {
                GameCanvas.instance.musicTracks[0].setVolume(
                        SoundTrack.musicVolume + step, true);
            }
            // Relies on sfxTracks having at least extraNames.length entries and musicTracks at
            // least sndNames.length entries.
            for (int i = 0; i < extraNames.length; i++) {
                GameCanvas.instance.sfxTracks[i].setVolume(
                        SoundTrack.musicVolume, false);
            }
            for (int i = 0; i < sndNames.length; i++) {
                GameCanvas.instance.musicTracks[i].setVolume(
                        SoundTrack.musicVolume, false);
            }
        }
    }

}
