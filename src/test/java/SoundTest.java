/*
 * Checks AudioPlayer through its private fields: Game's menu and game-over songs are sources 0 and
 * 1, a muted play makes no player, an unmuted play makes one, and a source with a text file's
 * extension makes none.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Test;

public class SoundTest {

    /** The player once the player thread that the last play started, if any, has ended. */
    private static Object player(AudioPlayer audio) throws Exception {
        // The join makes the player field be read after the play thread has set it, not while it
        // is still running.
        Thread thread = (Thread) field("playerThread").get(audio);
        if (thread != null) {
            thread.join();
        }
        return field("player").get(audio);
    }

    private static Field field(String name) throws Exception {
        Field field = AudioPlayer.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @Test
    public void theGameSourcesPlayUnlessMutedAndAnUnknownExtensionMakesNoPlayer() throws Exception {
        Phone.start();
        assertEquals(0, Phone.game("menuSong"));
        assertEquals(1, Phone.game("gameOverSong"));

        AudioPlayer sound = Engine.sound;
        sound.setMuted(true);
        sound.play(0, 1);
        assertNull(player(sound));
        sound.setMuted(false);
        // Unmuting first matters: the same call while muted would leave player null, as above.
        sound.play(1, 1);
        assertNotNull(player(sound));

        // A separate player whose only source, index 0, is a text file, so playing it must not
        // produce a player.
        AudioPlayer other = new AudioPlayer(1);
        other.addSource("/texts.txt");
        other.play(0, 1);
        assertNull(player(other));
    }
}
