/*
 * Checks ArmSim's instruction and error rules on one window shared by all tests, opened once with
 * a file holding only END so the run buttons are enabled. Each check hands a program to
 * ArmSimWindow.run, which resets, fills the editor and steps until Step is disabled. Registers,
 * flags, highlight and memory cells are read afterwards. Because the window is shared, each run
 * depends on Reset clearing what the previous test left.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// The rules that runs rest on, each group run with Step in one shared window.
class ArmSimRulesTest {
    @TempDir
    static Path dir;
    static ArmSimWindow win;

    @BeforeAll
    static void start() throws Exception {
        win = new ArmSimWindow();
        win.menu("Load", Files.writeString(dir.resolve("rules.arm"), "END\n").toFile());
    }

    @AfterAll
    static void close() {
        win.close();
    }

    @Test
    void movAddSubAsrTakeRegistersImmediatesAndNegatives() {
        win.run("MOV R0, #7\nMOV R1, R0\nMOV R2, #-3\nADD R3, R0, R1\nADD R4, R0, #-10\n"
                + "SUB R5, R2, R0\nSUB R6, R0, #+2\nASR R7, R2, #1\nMOV R8, #2\nASR R9, R0, R8\nEND\n");
        // Worked values: R4 = 7 - 10 = -3, R5 = -3 - 7 = -10, R7 = -3 ASR 1 = -2 (the shift rounds
        // toward minus infinity), R9 = 7 ASR 2 = 1.
        assertEquals(List.of(7, 7, -3, 14, -3, -10, 5, -2, 2, 1),
                List.of(win.reg("R0"), win.reg("R1"), win.reg("R2"), win.reg("R3"), win.reg("R4"),
                        win.reg("R5"), win.reg("R6"), win.reg("R7"), win.reg("R8"), win.reg("R9")));
    }

    @Test
    void cmpSetsFlagsThatEachBranchConditionReads() {
        win.run("MOV R0, #1\nCMP R0, #2\n"); // END would clear the flags
        assertEquals(List.of(true, false), List.of(win.flag("N"), win.flag("Z")));
        // taken or not after CMP a, b for a < b, a = b, a > b
        String[][] cases = {{"BEQ", "FTF"}, {"BNE", "TFT"}, {"BGT", "FFT"}, {"BGE", "FTT"},
                {"BLT", "TFF"}, {"BLE", "TTF"}, {"BAL", "TTT"}};
        List<String> seen = new ArrayList<>(), expected = new ArrayList<>();
        for (String[] c : cases) {
            expected.add(c[0] + " " + c[1]);
            StringBuilder taken = new StringBuilder();
            for (int a = 1; a <= 3; a++) {
                // A taken branch jumps to YES and leaves R1 = 2, otherwise R1 = 1, so each letter
                // records taken or not for a = 1, 2, 3 compared with 2.
                win.run("MOV R0, #" + a + "\nCMP R0, #2\n" + c[0] + " YES\nMOV R1, #1\nEND\nYES\nMOV R1, #2\nEND\n");
                taken.append(win.reg("R1") == 2 ? "T" : "F");
            }
            seen.add(c[0] + " " + taken);
        }
        assertEquals(expected, seen);
    }

    @Test
    void blLinksAndMovPcLrReturns() {
        win.run("MOV R0, #1\nBL DOUBLE\nADD R0, R0, #100\nEND\nDOUBLE\nADD R0, R0, R0\nMOV PC, LR\n");
        assertEquals(102, win.reg("R0"));
        // LR holds 8, the address of the ADD after BL, since each instruction takes 4 bytes of PC.
        assertEquals(8, win.reg("LR"));
        assertEquals("3 gray", win.highlight());
    }

    @Test
    void labelLinesCommentsAndBlankLinesTakeNoPc() {
        win.run("; counts to 3\nMOV R0, #1 ; start\n\nAGAIN\nTOP\nADD R0, R0, #1\nCMP R0, #3 ; done?\nBNE AGAIN\nEND\n");
        assertEquals(3, win.reg("R0"));
        assertEquals(16, win.reg("PC"));
        assertEquals("8 gray", win.highlight());
    }

    @Test
    void dcdLdrAndStrInAllForms() {
        win.run("nums DCD 3, -4, 5, 6\nLDR R0, =nums\nLDR R1, [R0, #4]\nMOV R2, #8\nLDR R3, [R0, R2]\n"
                + "MOV R4, #3\nLDR R5, [R0, R4, LSL #2]\nSTR R5, [R0, #16]\nMOV R6, #20\nSTR R3, [R0, R6]\n"
                + "MOV R7, #6\nSTR R2, [R0, R7, LSL #2]\nEND\n");
        List<String> data = win.cells("Data Segment");
        int start = Integer.parseInt(data.get(0).replaceAll(":.*", ""));
        assertEquals(start, win.reg("R0"));
        assertEquals(List.of(-4, 5, 6), List.of(win.reg("R1"), win.reg("R3"), win.reg("R5")));
        List<String> expected = new ArrayList<>();
        // Offsets 16, 20 and 24 receive R5 = 6, R3 = 5 and R2 = 8 from the three STR forms (R6 =
        // 20 and R7 << 2 = 24), while offset 28 stays 0.
        int[] values = {3, -4, 5, 6, 6, 5, 8, 0};
        for (int i = 0; i < values.length; i++) expected.add(String.format("%d: %05d", start + 4*i, values[i]));
        assertEquals(expected, data.subList(0, values.length));
    }

    @Test
    void stmAndLdmInEachModeWithWriteBack() {
        win.run("MOV R1, #11\nMOV R2, #22\nSTMDB SP!, {R2, R1}\n"
                + "LDMIA SP!, {R3, R4}\n"
                + "SUB R0, SP, #40\nSTMIB R0!, {R1, R2}\nLDMDA R0!, {R5, R6}\n"
                + "STMDA R0!, {R1, R2}\nLDMIB R0!, {R7, R8}\n"
                + "STMIA R0!, {R1, R2}\nLDMDB R0!, {R9, R10}\n"
                + "STMIA R0, {R1, R2}\nLDMIA R0, {R11, FP}\nSTMDB R0, {R1, R2}\nLDMDB R0, {R1, R2}\nEND\n");
        // From SP = 16380, STMDB SP! writes 11 at 16372 and 22 at 16376 even though R2 is listed
        // first, so the lowest register goes to the lowest address; LDMIA SP! puts SP back. R0
        // starts at 16340, and each write-back pair moves it out and back (STMIB to 16348, then
        // LDMDA to 16340), so it ends at 16340.
        assertEquals(List.of(11, 22, 16380, 11, 22, 11, 22, 11, 22, 16340, 11, 22, 11, 22),
                List.of(win.reg("R3"), win.reg("R4"), win.reg("SP"), win.reg("R5"), win.reg("R6"),
                        win.reg("R7"), win.reg("R8"), win.reg("R9"), win.reg("R10"), win.reg("R0"),
                        win.reg("R11"), win.reg("FP"), win.reg("R1"), win.reg("R2")));
        List<String> stack = win.cells("Stack");
        assertEquals(List.of("16372: 00011", "16376: 00022", "16380: 00000"), stack.subList(stack.size() - 3, stack.size()));
    }

    @Test
    void strAndLdrBelowTheDataSegmentShowAtTheTopOfTheStackView() {
        String program = "MOV R0, #8\nMOV R1, #5\nSTR R1, [R0, #0]\nLDR R2, [R0, #0]\n";
        win.run(program + "END\n");
        assertEquals(5, win.reg("R2"));
        assertEquals("4 gray", win.highlight());
        List<String> stack = baseStack();
        // A word stored at address 8 appears as an extra cell above the 16304 to 16380 block of
        // the Stack view.
        stack.add(0, "8: 00005");
        assertEquals(stack, win.cells("Stack"));

        win.click("Reset");
        assertEquals(baseStack(), win.cells("Stack"));
        win.run(program + "MOV R3, #1000\nMOV R4, #7\nSTR R4, [R3, #0]\nEND\n");
        stack = baseStack();
        stack.add(0, "8: 00005");
        stack.add(1, "1000: 00007");
        assertEquals(stack, win.cells("Stack"));
        // Those extra cells go only to the Stack view; the data segment keeps its 50 cells.
        assertEquals(50, win.cells("Data Segment").size());
        win.click("Reset");
        assertEquals(baseStack(), win.cells("Stack"));
    }

    /**
     * Twenty zeroed cells, 16304 to 16380 in steps of 4, which is what the Stack view shows after
     * Reset.
     */
    static List<String> baseStack() {
        List<String> stack = new ArrayList<>();
        for (int addr = 16304; addr <= 16380; addr += 4) stack.add(addr + ": 00000");
        return stack;
    }

    @Test
    void errorsStopTheRunWithTheirMessageAndARedLine() {
        // Each case holds the program, the expected error text and the line marked red; the syntax
        // error text leaves out the trailing comment.
        String[][] cases = {
            {"MOV R0, #1\nFOO R1 ; bad\nEND\n", "syntax error: FOO R1", "1 red"},
            {"MOV R0, #6\nLDR R1, [R0, #0]\nEND\n", "invalid address: 6", "1 red"},
            {"MOV R0, #1\nBAL NOWHERE\nEND\n", "invalid label: NOWHERE", "1 red"},
            {"LDR R0, =missing\nEND\n", "invalid identifier: missing", "0 red"}};
        for (String[] c : cases) {
            win.run(c[0]);
            assertEquals(c[1], win.error());
            assertEquals(c[2], win.highlight());
            // After an error both run buttons stay disabled, which also ends the stepping loop in
            // run.
            assertFalse(win.enabled("Play") || win.enabled("Step"));
        }
    }
}
