package com.talrivel.swapit;

import android.view.MotionEvent;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: mvn test -Dtest=Launch -Dtouches=FILE. Starts GameActivity as Android does and plays
 * the user's input from FILE, a line each: "down X Y", "move X Y", "up X Y" (surface pixels of a
 * 1920x1080 screen), "back", "wait MS". After each line it prints the current screen, and on a
 * level what its HUD shows: tiles left, tile goal, score, level, moves left.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        Host host = new Host(true);
        String file = System.getProperty("touches");
        for (String line : file == null || file.isEmpty() ? java.util.List.of("wait 5000") : Files.readAllLines(Paths.get(file))) {
            String[] word = line.trim().split("\\s+");
            switch (word[0]) {
                case "down": host.touch(MotionEvent.ACTION_DOWN, Float.parseFloat(word[1]), Float.parseFloat(word[2])); break;
                case "move": host.touch(MotionEvent.ACTION_MOVE, Float.parseFloat(word[1]), Float.parseFloat(word[2])); break;
                case "up": host.touch(MotionEvent.ACTION_UP, Float.parseFloat(word[1]), Float.parseFloat(word[2])); break;
                case "back": host.activity.onBackPressed(); break;
                case "wait": host.run(Integer.parseInt(word[1])); break;
                default: continue;
            }
            host.run(Host.FRAME);
            Screen screen = host.screen();
            StringBuilder shown = new StringBuilder(screen == null ? "none" : screen.getClass().getSimpleName());
            if (screen instanceof GameScreen) {
                // What the HUD shows: tiles left, tile goal, score, level, moves left.
                for (TextLine hud : ((TextRenderer) Host.get(screen, "hudText")).lines) shown.append(" | ").append(hud.text);
            }
            System.out.println(line.trim() + " -> " + shown);
        }
    }
}
