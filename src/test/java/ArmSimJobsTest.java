/*
 * Drives a fresh ArmSim window for each test through ArmSimWindow, one user job per test. Files
 * are written into the JUnit temporary directory by file() and then picked through the File menu's
 * chooser. Assertions read back editor text, title, button states, registers, flags, the editor
 * highlight and memory cells. Play finishes some time after its click, so tests that play either
 * shorten the delay with the slider or poll with waitFor.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// One test a job: Load, New, Step, Play, Reset and Play Speed, each in a window of its own.
class ArmSimJobsTest {
    static final String SUM = "MOV R0, #0\nMOV R1, #1\nLOOP\nADD R0, R0, R1\nADD R1, R1, #1\nCMP R1, #6\nBLT LOOP\nEND\n";

    @TempDir
    Path dir;
    ArmSimWindow win;

    @BeforeEach
    void start() {
        win = new ArmSimWindow();
    }

    @AfterEach
    void close() {
        win.close();
    }

    File file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    @Test
    void loadFillsEditorSetsTitleAndEnablesButtons() throws Exception {
        assertFalse(win.enabled("Play") || win.enabled("Step") || win.enabled("Reset"));
        win.menu("Load", file("sum.arm", SUM));
        assertEquals(SUM, win.text());
        assertEquals("sum.arm", win.title());
        assertTrue(win.enabled("Play") && win.enabled("Step") && win.enabled("Reset"));
        assertTrue(ArmSimWindow.onEdt(() -> win.editor().isEnabled()));
    }

    @Test
    void newRefusesOtherNamesStartsEmptyAndLoadsAnExistingFile() throws Exception {
        File keep = file("keep.arm", SUM);
        win.menu("Load", keep);
        File other = dir.resolve("other.txt").toFile();
        win.menu("New", other);
        assertEquals("file name should end in .arm: other.txt", win.error());
        assertEquals("keep.arm", win.title());
        // the refused name is not the file that Play saves to
        win.setText("MOV R0, #7\nEND\n");
        // At 50 ms a step the two-line program reaches END well inside waitFor's 30 s limit; "1
        // gray" is END finished.
        win.slide(50);
        win.click("Play");
        ArmSimWindow.waitFor(() -> win.highlight().equals("1 gray"));
        assertEquals("MOV R0, #7\nEND\n", Files.readString(keep.toPath()));
        assertFalse(other.exists());
        assertEquals("keep.arm", win.title());

        win.menu("New", dir.resolve("fresh.arm").toFile());
        assertEquals("", win.text());
        assertEquals("fresh.arm", win.title());
        // A successful New leaves the error label holding a single space, its cleared state.
        assertEquals(" ", win.error());
        assertTrue(win.enabled("Play") && win.enabled("Step"));

        // New on a name that already exists loads its saved text instead of emptying the editor.
        win.menu("New", keep);
        assertEquals("MOV R0, #7\nEND\n", win.text());
        assertEquals("keep.arm", win.title());
    }

    @Test
    void stepPreparesFirstThenRunsOneLineEachUntilEnd() throws Exception {
        win.menu("Load", file("step.arm", "MOV R0, #1\n; skipped\nMOV R1, #2\nEND\n"));
        win.click("Step");
        assertEquals("0 teal", win.highlight());
        assertEquals(0, win.reg("R0"));
        assertFalse(win.enabled("Play"));
        win.click("Step");
        assertEquals(1, win.reg("R0"));
        assertEquals(0, win.reg("R1"));
        assertEquals("2 teal", win.highlight());
        win.click("Step");
        assertEquals(2, win.reg("R1"));
        assertEquals("3 teal", win.highlight());
        assertTrue(win.enabled("Step"));
        win.click("Step");
        assertEquals("3 gray", win.highlight());
        assertFalse(win.enabled("Step"));
    }

    @Test
    void playRunsLoopToEndAndSavesEditorText() throws Exception {
        File sum = file("sum.arm", "END\n");
        win.menu("Load", sum);
        // The editor text, not the file's END, is what runs and what Play writes back to sum.arm.
        win.setText(SUM);
        win.slide(50);
        win.click("Play");
        assertFalse(win.enabled("Play") || win.enabled("Step"));
        ArmSimWindow.waitFor(() -> win.highlight().equals("7 gray"));
        assertEquals(15, win.reg("R0"));
        assertEquals(SUM, Files.readString(sum.toPath()));
    }

    @Test
    void resetStopsSlowPlayAndClearsEverything() throws Exception {
        // Stores 7 below SP, then loops forever on CMP R1, #7, so Z becomes set while Play runs at
        // its starting speed.
        win.menu("Load", file("loop.arm", "MOV R1, #7\nSTR R1, [SP, #-4]\nLOOP\nCMP R1, #7\nBAL LOOP\n"));
        win.click("Play");
        ArmSimWindow.waitFor(() -> win.flag("Z"));
        win.click("Reset");
        assertEquals("none", win.highlight());
        assertTrue(win.enabled("Play") && win.enabled("Step"));
        assertTrue(ArmSimWindow.onEdt(() -> win.editor().isEnabled()));
        Thread.sleep(1500); // longer than a step at 1000 ms
        assertEquals(0, win.reg("R1"));
        assertEquals(0, win.reg("PC"));
        assertEquals(16380, win.reg("SP"));
        assertFalse(win.flag("Z"));
        // Strips each "ADDR: " prefix so the distinct values show whether any cell, including the
        // one below SP, still holds 7.
        List<String> values = win.cells("Stack").stream().map(c -> c.replaceAll(".*: ", "")).distinct().collect(Collectors.toList());
        assertEquals(List.of("00000"), values);
    }

    @Test
    void playSpeedChangesTheDelayOfARunningPlay() throws Exception {
        // 32 steps: about 32 s at 1000 ms
        win.menu("Load", file("count.arm", "MOV R0, #0\nLOOP\nADD R0, R0, #1\nCMP R0, #10\nBLT LOOP\nEND\n"));
        win.click("Play");
        // PC leaves 0 once the first instruction has run, so the speed change lands in the middle
        // of the run.
        ArmSimWindow.waitFor(() -> win.reg("PC") > 0);
        long start = System.currentTimeMillis();
        win.slide(50);
        ArmSimWindow.waitFor(() -> win.highlight().equals("5 gray"));
        // The program takes 1 + 10*3 + 1 = 32 steps, and the rest at 50 ms need about 1.6 s, so
        // finishing under 10 s shows that the new delay reached the play already running.
        assertTrue(System.currentTimeMillis() - start < 10000);
        assertEquals(10, win.reg("R0"));
    }
}
