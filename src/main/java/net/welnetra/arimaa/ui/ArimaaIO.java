/*
 * Reads and writes the player header of game record text. parseGameRecordPlayers takes players
 * from an optional first "#AI" line of levels and from any "#GOLDPLAYER" or "#SILVERPLAYER" lines,
 * which override it, and falls back to local players named Gold and Silver. writeGameRecord emits
 * those two tag lines through writePlayerForGameRecord and then the field's move text. parsePlayer
 * and writePlayerForGameRecord are the two sides of one per-player format: "AI n" for a bot, "NAME
 * x" (or "HP x" on read) for a local player.
 */
package net.welnetra.arimaa.ui;

import java.util.Scanner;

import net.welnetra.arimaa.core.board.ArimaaField;
import net.welnetra.arimaa.core.board.ExternalPlayer;
import net.welnetra.arimaa.core.players.BotSharp;
import net.welnetra.arimaa.core.players.LocalPlayer;

public class ArimaaIO {
  // Given the file format of a game, parse the game record to get the players.
  // Player could be a bot or a local player
  public static Players parseGameRecordPlayers(final String gameRecord) {
    Players players = null;
    ExternalPlayer goldPla = null;
    ExternalPlayer silvPla = null;

    Scanner sn = new Scanner(gameRecord);
    try {
      // An empty record has no first line, and the method then returns null.
      if (sn.hasNextLine()) {
        //Optional "#AI" header line with the bot levels
        String str = sn.nextLine();
        str = str.trim();
        
        int goldAIDifficulty = -1;
        int silvAIDifficulty = -1;
        // Example: "#AI GoldLevel3 SilverLevel5" gives a level 3 gold bot and a level 5 silver
        // bot; -1 means that side has no level.
        if(str.startsWith("#AI")) {
          String[] bits = str.split(" ");
          for(int i = 0; i<bits.length; i++) {
            // Each level is read on its own, so a bad one leaves the other side's level.
            try {
              if(bits[i].startsWith("GoldLevel"))
                goldAIDifficulty = Integer.parseInt(bits[i].substring("GoldLevel".length()));
              if(bits[i].startsWith("SilverLevel"))
                silvAIDifficulty = Integer.parseInt(bits[i].substring("SilverLevel".length()));
            } catch(Exception e) {}
          }
        }
        else {
          // Restarting the scanner lets the first line also be checked for player tags.
          sn.close();
          sn = new Scanner(gameRecord);
        }
        
        if(goldAIDifficulty >= 0)
          goldPla = new BotSharp(goldAIDifficulty);
        if(silvAIDifficulty >= 0)
          silvPla = new BotSharp(silvAIDifficulty);
        
        while(sn.hasNextLine()) {
          String line = sn.nextLine();
          // Later tags win; if parsePlayer returns null for an unknown format, it clears any #AI
          // player and the side falls back to a local player below.
          if(line.startsWith("#GOLDPLAYER ")) {
            goldPla = parsePlayer(line.substring("#GOLDPLAYER ".length()));
          }
          else if(line.startsWith("#SILVERPLAYER ")) {
            silvPla = parsePlayer(line.substring("#SILVERPLAYER ".length()));
          }
        }
        if(goldPla == null)
          goldPla = new LocalPlayer("Gold");
        if(silvPla == null)
          silvPla = new LocalPlayer("Silver");
        
        players = new Players();
        players.goldPla = goldPla;
        players.silvPla = silvPla;
      }
    } finally {
      sn.close();
    }
    
    return players;
  }
  
  //True if the game record contains a "#GAMEFINISHED" line
  public static boolean hasFinishedTag(String gameRecord) {
    boolean hasFinishedTag = false;
    Scanner sn = new Scanner(gameRecord);
    try {
      while(sn.hasNextLine()) {
        String line = sn.nextLine();
        line = line.trim();
        if(line.startsWith("#GAMEFINISHED"))
          hasFinishedTag = true;
      }
    } finally {
      sn.close();
    }
    return hasFinishedTag;
  }
  
  public static ExternalPlayer parsePlayer(String str) {
    ExternalPlayer pla = null;
    if(str.startsWith("HP ")) {
      pla = new LocalPlayer(str.substring("HP ".length()));
    }
    else if(str.startsWith("NAME ")) {
      pla = new LocalPlayer(str.substring("NAME ".length()));
    }
    else if(str.startsWith("AI ")) {
      int difficulty = -1;
      // An unparsable number leaves -1, so the method returns null.
      try { difficulty = Integer.parseInt(str.substring("AI ".length())); } catch(Exception e) {}
      if(difficulty >= 0 && difficulty <= BotSharp.MAX_DIFFICULTY)
        pla = new BotSharp(difficulty);
    }
    return pla;
  }
  
  
  //Should NOT contain any newlines. Designed to go in a single line of a game record
  public static String writePlayerForGameRecord(ExternalPlayer pla) {
    String playerStr;

    // Any other player, including AEIBot, is written as NAME, so it reads back as a LocalPlayer;
    // line breaks are removed to keep the tag on one line.
    if(pla instanceof BotSharp)
      playerStr = "AI " + ((BotSharp)pla).getDifficulty();
    else
      playerStr = "NAME " + pla.getName().replace("\n", "").replace("\r", "");

    return playerStr;
  }


  public static String writeGameRecord(ArimaaField field) {
    // Header
    String str = "";
    {
      str += "#GOLDPLAYER " + writePlayerForGameRecord(field.getGoldPla()) + "\n";
      str += "#SILVERPLAYER " + writePlayerForGameRecord(field.getSilvPla()) + "\n";
    }

    str += field.getFullWholeMovesString();
    return str;
  }


  public static class Players {
    ExternalPlayer goldPla;
    ExternalPlayer silvPla;
  }


}
