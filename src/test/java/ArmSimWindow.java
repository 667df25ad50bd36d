/*
 * Starts ArmSim through its main method, picks up the frame it shows, and finds widgets by walking
 * the Swing component tree for their type, text, color or border title. Every read or action goes
 * through onEdt so that it runs on the event dispatch thread. waitFor polls such reads for changes
 * that come later, such as a frame appearing or a run finishing. Results come back as plain
 * numbers and strings for assertions.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

// Starts ArmSim as main does and works its window through public Swing calls only.
class ArmSimWindow {
    /**
     * These must equal the painter colors ArmSim uses, alpha included, because highlight() names a
     * color only on an exact Color.equals match.
     */
    static final Color TEAL = new Color(118,215,196,125);
    static final Color RED = new Color(245,183,177,125);

    final JFrame frame;

    ArmSimWindow() {
        // Frames that existed before main are excluded, so the wait picks only the window this
        // call opened, even after earlier tests.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        ArmSim.main(new String[0]);
        frame = waitFor(() -> (JFrame)Arrays.stream(Frame.getFrames())
                .filter(f -> f.isShowing() && !before.contains(f)).findFirst().orElse(null));
    }

    void close() {
        onEdt(() -> { frame.dispose(); return null; });
    }

    // run on the event thread and return the result
    static <T> T onEdt(Callable<T> call) {
        AtomicReference<T> result = new AtomicReference<>();
        try {
            // invokeAndWait refuses to run from the event thread itself, so a call already on it
            // runs directly.
            if (SwingUtilities.isEventDispatchThread()) return call.call();
            SwingUtilities.invokeAndWait(() -> {
                try {
                    result.set(call.call());
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return result.get();
    }

    // poll on the event thread until the probe gives something other than null or false
    static <T> T waitFor(Callable<T> probe) {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            T value = onEdt(probe);
            // Counting only null and false as not ready lets one method wait both for objects and
            // for boolean conditions.
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        return fail("timed out waiting on the window");
    }

    /**
     * Depth-first with parents before children, so get(0) in the callers means the first match in
     * layout order.
     */
    static <T extends Component> List<T> find(Container root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) found.add(type.cast(c));
            if (c instanceof Container) found.addAll(find((Container)c, type));
        }
        return found;
    }

    AbstractButton button(String text) {
        return find(frame.getRootPane(), AbstractButton.class).stream()
                .filter(b -> b.getText().equals(text)).findFirst().orElseThrow();
    }

    void click(String text) {
        onEdt(() -> { button(text).doClick(0); return null; });
    }

    boolean enabled(String text) {
        return onEdt(() -> button(text).isEnabled());
    }

    // choose a File menu item and answer its file chooser with the given file
    void menu(String item, File file) {
        JMenuItem menuItem = onEdt(() -> Arrays.stream(frame.getJMenuBar().getMenu(0).getMenuComponents())
                .map(c -> (JMenuItem)c).filter(i -> i.getText().equals(item)).findFirst().orElseThrow());
        // Uses invokeLater rather than onEdt because the click opens a modal chooser, and a
        // waiting invokeAndWait would keep this thread from answering it.
        SwingUtilities.invokeLater(() -> menuItem.doClick(0));
        JFileChooser chooser = waitFor(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
                .flatMap(w -> find(w, JFileChooser.class).stream()).findFirst().orElse(null));
        onEdt(() -> { chooser.setSelectedFile(file); chooser.approveSelection(); return null; });
        waitFor(() -> !chooser.isShowing());
        // The action that opened the chooser resumes on the event thread after the chooser closes;
        // this empty call is queued behind it, so the app has finished handling the file before
        // menu returns.
        onEdt(() -> null);
    }

    JTextArea editor() {
        return find(frame.getRootPane(), JTextArea.class).get(0);
    }

    String text() {
        return onEdt(() -> editor().getText());
    }

    void setText(String text) {
        onEdt(() -> { editor().setText(text); return null; });
    }

    String title() {
        return onEdt(frame::getTitle);
    }

    void slide(int ms) {
        onEdt(() -> { find(frame.getRootPane(), JSlider.class).get(0).setValue(ms); return null; });
    }

    String error() {
        return onEdt(() -> find(frame.getRootPane(), JLabel.class).stream()
                .filter(l -> Color.RED.equals(l.getForeground())).findFirst().orElseThrow().getText());
    }

    // a register label reads " NAME VALUE "
    int reg(String name) {
        return onEdt(() -> find(frame.getRootPane(), JLabel.class).stream()
                .map(l -> l.getText().trim().split("\\s+")).filter(t -> t.length == 2 && t[0].equals(name))
                .map(t -> Integer.parseInt(t[1])).findFirst().orElseThrow());
    }

    boolean flag(String name) {
        return onEdt(() -> find(frame.getRootPane(), JLabel.class).stream()
                .filter(l -> l.getText().equals(name)).findFirst().orElseThrow().getBackground().equals(Color.RED));
    }

    // the cells of the "Data Segment" or "Stack" view, top to bottom, as "ADDR: VALUE"
    List<String> cells(String view) {
        return onEdt(() -> {
            JScrollPane scroll = find(frame.getRootPane(), JScrollPane.class).stream()
                    .filter(s -> s.getBorder() instanceof CompoundBorder
                            && ((TitledBorder)((CompoundBorder)s.getBorder()).getOutsideBorder()).getTitle().equals(view))
                    .findFirst().orElseThrow();
            List<String> cells = new ArrayList<>();
            for (Component cell : ((JPanel)scroll.getViewport().getView()).getComponents()) {
                Container box = (Container)cell;
                // Each cell is a container whose first two labels hold the address and the value
                // text, joined after trimming the address.
                cells.add(((JLabel)box.getComponent(0)).getText().trim() + ((JLabel)box.getComponent(1)).getText());
            }
            return cells;
        });
    }

    // the highlighted editor line and its color, as "LINE COLOR"; "none" when nothing is highlighted
    String highlight() {
        return onEdt(() -> {
            Highlighter.Highlight[] all = editor().getHighlighter().getHighlights();
            // Only the first highlight is read, and getLineOfOffset gives its line counted from 0.
            if (all.length == 0) return "none";
            Color color = ((DefaultHighlighter.DefaultHighlightPainter)all[0].getPainter()).getColor();
            String name = color.equals(TEAL) ? "teal" : color.equals(RED) ? "red" : color.equals(Color.GRAY) ? "gray" : color.toString();
            return editor().getLineOfOffset(all[0].getStartOffset()) + " " + name;
        });
    }

    // run a program with Step, from a fresh Reset, until Step is disabled
    void run(String program) {
        // Reset comes first so that registers, flags and memory left by an earlier run are cleared
        // before the new text goes in.
        click("Reset");
        setText(program);
        // The 1000-click cap stops a program that never ends from hanging the test.
        for (int i = 0; i < 1000 && enabled("Step"); i++) {
            click("Step");
        }
    }
}
