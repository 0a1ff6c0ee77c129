package game.hexagon;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
   public static int volume = 100;
   private static SoundPlayer instance;
   private static Player[] players;
   private static int count;
   private static int playing;

   private SoundPlayer() {
      // Twelve slots; count starts at -1 so the first load gets slot 0.
      players = new Player[12];
      playing = -1;
      count = -1;
   }

   public static SoundPlayer getInstance() {
      if (instance == null) {
         instance = new SoundPlayer();
      }

      return instance;
   }

   public final void play(int soundId) {
      this.playIndex(soundId);
   }

   private void playIndex(int index) {
      // A closed player can't start again (MicroEmulator closes a player at its end).
      if (index >= 0 && index < 12 && players[index].getState() != Player.CLOSED) {
         // Only one sound plays at a time, so the current one is stopped first.
         if (checkPlaying() != -1) {
            stopPlayer(playing);
         }
         boolean done = false;

         // start() is tried up to five times; a MediaException only leads to another try.
         for(int retries = 0; !done && retries < 5; ++retries) {
            try {
               players[index].start();
               playing = index;
               done = true;
            } catch (MediaException e) {
               e.printStackTrace();
            }
         }
      }

   }

   private static int checkPlaying() {
      // Any state but STARTED means the sound has ended or stopped, so the slot is cleared.
      if (playing != -1 && players[playing].getState() != Player.STARTED) {
         playing = -1;
      }

      return playing;
   }

   public final void stopAll() {
      for(int i = 0; i <= count; ++i) {
         stopPlayer(i);
      }

   }

   private static void stopPlayer(int slot) {
      // Only a started player is stopped: a failed load leaves its slot empty, and MicroEmulator
      // closes a player at its end, after which stop() fails every time.
      if (slot >= 0 && slot < 12 && players[slot] != null && players[slot].getState() == Player.STARTED) {
         boolean done = false;

         // stop() is tried up to five times, as start() is in playIndex.
         for(int retries = 0; !done && retries < 5; ++retries) {
            try {
               players[slot].stop();
               done = true;
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         playing = -1;
      }

   }

   /**
    * The slot number is taken before any check, so a null path, an unknown extension or a failed
    * read still uses up a slot, and ids follow call order.
    */
   public static int load(String path) {
      ++count;
      if (path == null) {
         return -1;
      } else if (count >= 12) {
         return -1;
      } else {
         String type = path.substring(path.lastIndexOf('.')).toLowerCase();
         if (type.equals(".wav") || type.equals(".amr") || type.equals(".mid")) {
            byte[] data = ResourceLoader.getInstance().loadData(path);
            if (data == null) {
               return -1;
            }

            try {
               ByteArrayInputStream stream = new ByteArrayInputStream(data);
               String mimeType;
               if (type.equals(".mid")) {
                  mimeType = "audio/midi";
               } else {
                  // The MIME type comes from the extension, e.g. ".amr" gives "audio/amr".
                  mimeType = "audio/" + type.substring(1);
               }

               Player player = Manager.createPlayer(stream, mimeType);
               player.realize();
               player.prefetch();
               players[count] = player;
               return count;
            } catch (Exception e) {
               e.printStackTrace();
               return -1;
            }
         } else {
            return -1;
         }
      }
   }
}
