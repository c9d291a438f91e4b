/*
 * Wraps one MMAPI Player built from a bundled resource and a MIME type. The player is built in the
 * constructor or by a later create call. play and stop drive it and keep the playing flag in step.
 * release closes it and drops the reference, so create must run again before play does anything.
 * As the player's own listener, it restarts playback on end of media when looping is on.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MidiPlayer implements PlayerListener {
    private Player player;
    private String resourceName;
    private String mimeType;
    private boolean loop;
    public boolean playing;

    /**
     * Passing create as false defers building the player. Until create runs, play, stop and
     * release do nothing.
     */
    public MidiPlayer(String name, String type, boolean create, boolean loop) {
        mimeType = type;
        resourceName = name;
        this.loop = loop;
        if (create)
            create();
    }

    public void create() {
        try {
            // Any load or media failure is only printed and leaves player null, which turns every
            // later call into a no-op.
            player = Manager.createPlayer(getClass().getResourceAsStream(resourceName), mimeType);
            player.addPlayerListener(this);
        } catch (IOException e) {
            System.out.println(resourceName + " load error");
        } catch (MediaException e) {
            System.out.println("can't create Audio");
        } catch (RuntimeException e) {
            System.out.println("can't create Audio");
        }
    }

    public void playerUpdate(Player player, String event, Object eventData) {
        // Only the end-of-media event is handled, and only when looping. stop and then start play
        // the track again.
        if (loop && event == "endOfMedia") {
            try {
                player.stop();
                player.start();
            } catch (Exception e) {
                System.out.println("Music Update error");
            }
        }
    }

    public void stop() {
        if (player != null) {
            try {
                player.stop();
                playing = false;
            } catch (MediaException e) {
                System.out.println("can't stop Audio");
            }
        }
    }

    /**
     * Realize and prefetch run on every call before start. playing becomes true only if none of
     * the four calls throws.
     */
    public void play() {
        if (player != null) {
            try {
                player.realize();
                player.prefetch();
                player.stop();
                player.start();
                playing = true;
            } catch (MediaException e) {
                System.out.println("Can't play Audio");
            }
        }
    }

    /**
     * stop runs first so that playing is cleared even when close follows.
     */
    public void release() {
        if (player != null) {
            stop();
            player.close();
            player = null;
            playing = false;
        }
    }
}
