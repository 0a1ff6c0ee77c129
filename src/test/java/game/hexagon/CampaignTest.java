/*
 * Drives the campaign through the emulated phone with Phone's key presses and waits. It also
 * checks level codes, the best-score listing and the per-group score arithmetic. SyvoZo's best
 * scores are static and the one MIDlet keeps running between tests, so tests that read them set
 * them first.
 */
package game.hexagon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import z.playw.template.Mid;

/** Campaign, level codes, best scores, level intro. */
public class CampaignTest
{
    @Before
    public void atMenu() throws Exception
    {
        // Launches the MIDlet only on the first call; later calls just wait for an idle main menu.
        Phone.start();
    }

    @Test
    public void campaignPlaysLevelsInTurnAndALossEndsTheRun() throws Exception
    {
        SyvoZo.bestScores[0] = 0;
        // choose(3) presses DOWN (3 - stage + 10) % 10 times and then FIRE; with the highlight on
        // 8 that is five presses.
        Phone.choose(3);
        Phone.waitForDialog(11);
        assertEquals(0, SyvoZo.getLevel());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPlay();
        assertEquals(0, GameCanvas.selectedMode);
        // Every cell but the two start cells takes the selected colour, so a single FIRE is
        // expected to win level 0.
        Phone.fill(GameCanvas.selectedColor);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the results", () -> GameCanvas.screenState == 5);
        assertTrue(SyvoZo.playerWon);

        Phone.press(Phone.FIRE);
        Phone.waitForDialog(11);
        assertEquals(1, SyvoZo.getLevel());
        assertEquals(2, SyvoZo.getMode());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPlay();
        assertEquals(2, GameCanvas.selectedMode);
        // selectedColor % lastColorIndex + 1 is another colour: with a last index of 5, colour 5
        // gives 1 and 2 gives 3. The fired colour then matches no filled cell, and the test
        // expects level 1 to be lost.
        Phone.fill(GameCanvas.selectedColor % SyvoZo.getLastColorIndex() + 1);
        Phone.press(Phone.FIRE);
        Phone.waitForDialog(0);
        assertFalse(SyvoZo.playerWon);
        // The loss still records 1560 as the best score of group 0.
        assertEquals(1560, SyvoZo.bestScores[0]);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the total", () -> GameCanvas.screenState == 6 && Mid.canvas.pageScreen == null);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu();
    }

    @Test
    public void theNextGroupCountsOnlyItsOwnLevels() throws Exception
    {
        SyvoZo.bestScores[0] = 0;
        SyvoZo.bestScores[1] = 0;
        Phone.choose(3);
        Phone.waitForDialog(11);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPlay();
        Phone.fill(GameCanvas.selectedColor);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the results", () -> GameCanvas.screenState == 5);
        // Level is set to 3 by hand, so this FIRE leads to the dialog, then the total screen, and
        // then level 4.
        SyvoZo.level = 3;
        Phone.press(Phone.FIRE);
        Phone.waitForDialog(0);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the total", () -> GameCanvas.screenState == 6 && Mid.canvas.pageScreen == null);
        Phone.press(Phone.FIRE);
        Phone.waitForDialog(11);
        assertEquals(4, SyvoZo.getLevel());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPlay();
        Phone.fill(GameCanvas.selectedColor % SyvoZo.getLastColorIndex() + 1);
        Phone.press(Phone.FIRE);
        Phone.waitUntil("the total", () -> GameCanvas.screenState == 6);
        // The half-second pause checks that no dialog comes up late, and a loss in the new group
        // leaves its best score at 0.
        Thread.sleep(500);
        assertEquals(null, Mid.canvas.pageScreen);
        assertEquals(0, SyvoZo.bestScores[1]);
        Phone.press(Phone.FIRE);
        Phone.waitForMenu();
    }

    @Test
    public void aGroupsCodeStartsIt() throws Exception
    {
        Phone.choose(4);
        Phone.waitForDialog(8);
        // type sends each character as its key code; this code opens level 4 in mode 2 at
        // difficulty 0.
        Phone.type("4821");
        Phone.confirm();
        Phone.waitForDialog(11);
        assertEquals(4, SyvoZo.getLevel());
        assertEquals(2, SyvoZo.getMode());
        assertEquals(0, SyvoZo.getDifficulty());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForPlay();
        Phone.quit();
    }

    @Test
    public void aWrongCodeSaysSoAndAnEmptyOneCancels() throws Exception
    {
        Phone.choose(4);
        Phone.waitForDialog(8);
        Phone.type("999");
        Phone.confirm();
        Phone.waitForDialog(0);
        // A wrong code shows texts[18]. Further down, the right soft key on the empty prompt
        // returns to the menu.
        assertEquals(GameCanvas.texts[18], new String(Mid.canvas.pageScreen.text));
        Phone.press(Phone.FIRE);
        Phone.waitForMenu();

        Phone.choose(4);
        Phone.waitForDialog(8);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
    }

    @Test
    public void bestScoresListEachGroup() throws Exception
    {
        SyvoZo.bestScores[1] = 1234;
        Phone.choose(7);
        Phone.waitForDialog(0);
        // bestScores[1] is listed as Group 2, one more than its index.
        assertTrue(new String(Mid.canvas.pageScreen.text).contains("Group 2: 1234"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForMenu();
    }

    @Test
    public void levelScoresAddUpAndEachGroupKeepsItsBest() throws Exception
    {
        GameCanvas.playMode = 3;
        SyvoZo.bestScores[0] = 0;
        SyvoZo.bestScores[1] = 0;
        SyvoZo.startLevel((byte) 0);
        SyvoZo.playerCells = 80;
        SyvoZo.playerWon = true;
        // Drawn to a 176 by 220 off-screen image, so no display is needed.
        SyvoZo.drawResults(Image.createImage(176, 220).getGraphics());
        SyvoZo.addLevelScore();
        SyvoZo.level = 3;
        assertTrue(SyvoZo.updateBestScore());
        assertEquals(810, SyvoZo.bestScores[0]);
        SyvoZo.level = 7;
        // With level set to 7, the same total of 810 also becomes the second group's best.
        assertTrue(SyvoZo.updateBestScore());
        assertEquals(810, SyvoZo.bestScores[1]);

        SyvoZo.startLevel((byte) 0);
        SyvoZo.playerCells = 10;
        SyvoZo.drawResults(Image.createImage(176, 220).getGraphics());
        SyvoZo.addLevelScore();
        SyvoZo.level = 3;
        // A round of only 10 cells does not beat 810, so updateBestScore returns false and the
        // best stays.
        assertFalse(SyvoZo.updateBestScore());
        assertEquals(810, SyvoZo.bestScores[0]);
    }
}
