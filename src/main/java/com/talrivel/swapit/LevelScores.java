/*
 * Keeps one score per level of a pack and stores the scores in a private app file named levels
 * plus the pack number, one byte per level. The constructor sets every score to -1; loadScores
 * overwrites them from the file when it can be opened, and saveScores writes them back.
 */
package com.talrivel.swapit;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;

public class LevelScores {
    private GameController controller;

    public int pack;
    public int[] scores;
    /**
     * Level counts per pack 0–3. A score of -1 means none yet.
     */
    public static final int[] LEVEL_SIZES = { 3, 32, 50, 32 };

    public LevelScores(GameController controller, int pack) {
        this.controller = controller;
        this.pack = pack;

        scores = new int[LEVEL_SIZES[pack]];
        for (int i = 0; i < LEVEL_SIZES[pack]; i++) {
            scores[i] = -1;
        }
    }

    public void saveScores() {
        try (FileOutputStream fos = controller.context.openFileOutput(String.format("levels%d", pack), Context.MODE_PRIVATE)) {
            for (int i = 0; i < LevelScores.LEVEL_SIZES[pack]; i++) {
                // Scores are shifted up by one so that -1 becomes byte 0; write keeps only the low
                // 8 bits, so scores from -1 to 254 survive a round trip.
                fos.write(scores[i] + 1);
            }
        } catch (Exception ex) {
            Log.i("Error saving level scores", ex.toString());
        }
    }

    public void loadScores() {
        try {
            // If the file does not exist yet, opening it fails before any score is touched, so
            // every score stays -1.
            FileInputStream fis = controller.context.openFileInput(String.format("levels%d", pack));
            for (int i = 0; i < LEVEL_SIZES[pack]; i++) {
                scores[i] = (fis.read() - 1);
            }
            fis.close();
        } catch (Exception ex) {
            Log.i("Error loading level scores", ex.toString());
        }
    }
}
