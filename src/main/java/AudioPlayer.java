import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class AudioPlayer implements PlayerListener, Runnable
{
 private static final String[] MIME_TYPES =
 {
   "audio/midi", // mid 0x0
   "audio/amr", // amr 0x1
   "audio/mpeg", // mp3 0x2
   "audio/x-wav", // wav 0x3
   "audio/x-mmf" // mmf 0x4
 };

 private static final String[] FILE_EXTENSIONS =
 {
  ".mid", //case .mid 0x0
  ".amr", //case .amr 0x1
  ".mp3", //case .mp3 0x2
  ".wav", //case .wav 0x3
  ".mmf", //case .mmf 0x4
 };

 // number of source slots
 private int capacity;

 private String[] sources;
 private int[] types;
 private Player player;

 public boolean muted;

 private Thread playerThread;
 private int pendingIndex = -1;
 private int loopCount = 1;

 private final void allocate(int size)
 {
  sources = new String[size];
  types = new int[size];
 }

 public final synchronized void run()
 {
  if (player == null)
  {
   try
   {
    // Runs on the player thread. An unknown extension stores type -1, which makes the MIME lookup
    // throw, and that exception is swallowed, so no player is created.
    player = Manager.createPlayer(Gfx.openResource(sources[pendingIndex]), MIME_TYPES[types[pendingIndex]]);
    try
    {
     player.realize();
     player.prefetch();
    }
    catch (Exception e){}

    // Some implementations reject a loop count before prefetch, so a failure here is ignored and
    // playback starts anyway.
    try { player.setLoopCount(loopCount); } catch (Exception e){}

    // in case we have been muted
    applyVolume();
    player.start();
    // in case of restarting the player
    applyVolume();
   }
   catch (Exception e) { }
  }

  // Clearing playerThread allows the next startPlayback call to start a new thread.
  playerThread = null;
 }

 public final void playerUpdate(Player player, String event, Object eventData)
 {
 }

 private final int registerSource(String path)
 {
  int i;

  // find a free slot
  for(i = 0; i < capacity && sources[i] != null; i ++) { }

  if (i == capacity)
      return -1;

  int j;
  for(j = 0; j < FILE_EXTENSIONS.length; j ++)
  {
   if (path.endsWith(FILE_EXTENSIONS[j]))
   {
    types[i] = j;
    break;
   }
  }

  // no valid extension
  if (j == FILE_EXTENSIONS.length)
      types[i] = -1;

  sources[i] = path;
  return i;
 }


 private final synchronized void startPlayback(int index, int loops)
 {
  if (sources[index] == null)
      return;

  // A loop count of 0 means repeat forever.
  if (loops == 0)
      loops = -1;
  try
  {
   // release the current player before starting a new one
   if (player != null)
   {
    try { player.stop(); } catch (Exception e){}
    try { player.deallocate(); } catch (Exception e){}
    try { player.close(); } catch (Exception e){}
    player = null;
   }

   // A player thread that has not begun yet takes the newest request; one that is starting a
   // player holds the lock until it has, and that player is released above.
   pendingIndex = index;
   loopCount = loops;
   if (playerThread == null)
   {
    playerThread = new Thread(this);
    playerThread.start();
   }
  }
  catch (Exception e) { }
 }

 private final synchronized void stopPlayback()
 {
  if (player == null)
      return;

  int vol = volume;

  // Mutes the running player at once. The stored volume is then restored so the next start uses
  // it.
  setVolume(0);

  // silence the player but keep the stored volume for the next start
  volume = vol;
  try { player.stop(); } catch (Exception e){}
   loopCount = 1;
 }

 private int volume = -1;

 private final void applyVolume()
 {
  VolumeControl vl;

  try
  {
   // A volume below 0 means no level was ever set, so the player's own level is left alone.
   if (player == null || volume < 0)
       return;

   if ((vl = (VolumeControl)player.getControl("VolumeControl")) != null)
       vl.setLevel(volume);
  }
  catch (Exception e) { }
 }


 public AudioPlayer(int length) throws IllegalArgumentException
 {
  if (length <= 0)
  {
   throw new IllegalArgumentException("0");
  }

  allocate(length);

  capacity = length;
 }

 public final int addSource(String filename)
 {
  return registerSource(filename);
 }

 public final void play(int sampleId, int iterations)
 {
  if (muted)
      return;

  startPlayback(sampleId, iterations);
 }

 public final void stop()
 {
  stopPlayback();
 }

 public final void setVolume(int vl)
 {
  this.volume = vl;
  applyVolume();
 }

 public final void setMuted(boolean mute)
 {
  if (mute)
      stopPlayback();

  muted = mute;
 }

}
