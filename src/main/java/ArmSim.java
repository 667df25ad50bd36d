import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;
import javax.swing.text.View;

public class ArmSim {


/*===================================================*/
/*===================================================*/
/*  Exception Handling                               */
/*===================================================*/
/*===================================================*/


//===================================================//
//    Exception Classes                              //
//===================================================//


    class ArmSimException extends Exception {
    
        /**
         * Shared by all exceptions. getSourceLinePC sets it before each instruction, so the
         * one-argument constructor reports the line being executed.
         */
        static int currLine = -1;
    
        
        ArmSimException(String msg) {
            this(currLine, msg);
        }
        
        // when this constructor is called:
        //   1. disable the text editor
        //   2. disable the play and step buttons
        //   3. set the error message label
        //   4. highlight the problem line in the text editor in red
        ArmSimException(int line, String msg) {
            super(msg);
            // Construction itself updates the GUI, so an exception should only be created when the
            // run is to stop. textArea, the buttons and errorMessage must already exist.
            currLine = line;
            textArea.setEnabled(false);
            playButton.setEnabled(false);
            stepButton.setEnabled(false);
            errorMessage.setText(msg.replaceAll("\\t", "    "));
            addLineHighlight(currLine, ERROR_HIGHLIGHT_COLOR);
        }
        
    }
    
    
/*===================================================*/
/*===================================================*/
/*  Handling the Computer Memory and CPU             */
/*===================================================*/
/*===================================================*/


//===================================================//
//    Data Memory, CPU, Registers, etc.              //
//===================================================//


    // single-column memory view; the simulation uses ChipMemory instead
    class MemoryChip {
        static final int MEMORY_VIEW_SIZE = 20;
        static final int MEMORY_SIZE = 16384;
        
        class MemoryCell {
            int value;
            JLabel valueLabel;
            JLabel addrLabel;
            Box GUI = Box.createHorizontalBox();
            
            MemoryCell(int addr, int value) {
                addrLabel = new JLabel();
                addrLabel.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
                addrLabel.setHorizontalAlignment(SwingConstants.LEFT);
                addrLabel.setOpaque(true);
                GUI.add(addrLabel);
                valueLabel = new JLabel();
                valueLabel.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
                valueLabel.setHorizontalAlignment(SwingConstants.LEFT);
                valueLabel.setOpaque(true);
                valueLabel.setBackground(Color.WHITE);
                GUI.add(valueLabel);
                update(addr,value);
            }
            
            void update(int addr, int value) {
                this.value = value;
                addrLabel.setText(String.format("%4d:", addr));
                valueLabel.setText(formatZeroPadded(value));
            }
        }
        
        TreeMap<Integer,ArmSim.MemoryCell> memoryCells = new TreeMap<Integer,ArmSim.MemoryCell>();
        Box GUI = Box.createVerticalBox();
        int dataSegmentOffset = 0;
        
        public MemoryChip() {
            GUI.setBorder(BorderFactory.createTitledBorder("RAM"));
            for (int i=0; i<MEMORY_VIEW_SIZE; i++) {
                ArmSim.MemoryCell cell = new ArmSim.MemoryCell(0, 0);
                int addr = dataSegmentOffset + (4*i);
                memoryCells.put(addr, cell);
                GUI.add(cell.GUI);
            }
            reset();
        }
        
        public void reset() {
            // drop any cells beyond the visible view
            for (int i=MEMORY_VIEW_SIZE; i < memoryCells.size(); i++) {
                int addr = dataSegmentOffset + (4*i);
                ArmSim.MemoryCell cell = memoryCells.get(addr);
                memoryCells.remove(addr);
                GUI.remove(cell.GUI);
            }
            // re-address the visible cells from a new random data segment offset
            TreeMap<Integer,ArmSim.MemoryCell> tmp_map = new TreeMap<Integer,ArmSim.MemoryCell>();
            int prevDSO = dataSegmentOffset;
            dataSegmentOffset = 4 * getRandomInt(50,75);
            for (int i=0; i<MEMORY_VIEW_SIZE; i++) {
                int prevAddr = prevDSO + (4*i);
                int nextAddr = dataSegmentOffset + (4*i);
                ArmSim.MemoryCell cell = memoryCells.get(prevAddr);
                cell.update(nextAddr,0);
                tmp_map.put(nextAddr,cell);
            }
            memoryCells = tmp_map;
        }
        
        public boolean isValid(int addr) {
            return addr < 0 || addr > MEMORY_SIZE || addr % 4 != 0;
        }
        
        private void setCell(int addr, int value) {
            if (!isValid(addr)) throw new IndexOutOfBoundsException();
            memoryCells.get(addr).update(addr,value);
        }
        
        private int getCell(int addr) {
            if (!isValid(addr)) throw new IndexOutOfBoundsException();
            return memoryCells.get(addr).value;
        }
    }


    class MemoryCell {
        static final Color ADDR_BG_COLOR = new Color(220, 220, 220); // very light gray
        static final Color VALUE_BG_COLOR = Color.WHITE;
        
        int value; // NOTE: cell values are stored as integers and displayed as zero-padded decimals (formatZeroPadded)
        
        Box GUI;
        JLabel addrLabel;
        JLabel valueLabel;
        
        MemoryCell(int addr, int value) {
            GUI = Box.createHorizontalBox();
            
            addrLabel = new JLabel();
            addrLabel.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
            addrLabel.setHorizontalAlignment(SwingConstants.LEFT);
            addrLabel.setOpaque(true);
            addrLabel.setBackground(ADDR_BG_COLOR);
            GUI.add(addrLabel);
            valueLabel = new JLabel();
            valueLabel.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
            valueLabel.setHorizontalAlignment(SwingConstants.LEFT);
            valueLabel.setOpaque(true);
            valueLabel.setBackground(VALUE_BG_COLOR);
            GUI.add(valueLabel);
            // trailing horizontal spacing after the value
            addHorizSpacing(GUI,5);
            
            update(addr,value);
        }
        
        void update(int addr, int value) {
            this.value = value;
            // A width of 5 fits the largest address, 16380.
            addrLabel.setText(String.format("%5d:", addr));
            valueLabel.setText(String.format(" %s", formatZeroPadded(value)));
        }
    }
    
    
    class ChipMemory {
        static final int MEMORY_VIEW_SIZE = 20;
        static final int MEMORY_SIZE = 16384;
        static final int DATASEG_SIZE = 50;
        
        TreeMap<Integer,MemoryCell> memoryCells = new TreeMap<Integer,MemoryCell>();
        Box GUI = Box.createHorizontalBox();
        
        MemoryCell selectedCell = null;
        
        JPanel datasegPanel;
        JScrollPane datasegScroll;
        JPanel stackPanel;
        JScrollPane stackScroll;     
            
        /**
         * 4 times a value in [50,75] gives a word-aligned start between 200 and 300.
         */
        int dataSegmentOffset = 4 * getRandomInt(50,75); // random start address of the data segment
        int dataItems = 0; // keep track of number of data items we've added to data segment
                
        public ChipMemory() {
            addBorder(GUI, "RAM", 10);
            // add cells to the memory view
            datasegPanel = new JPanel();
            datasegPanel.setLayout(new BoxLayout(datasegPanel,BoxLayout.Y_AXIS));
            // add in some "data segment" memory cells as a starting point (from dataSegmentOffset)
            for (int i=0; i<DATASEG_SIZE; i++) {
                // Runs before stackPanel is created. Every address here falls in the data segment
                // range, so only datasegPanel is touched.
                addCell(dataSegmentOffset + (4*i), 0);
            }
            datasegScroll = new JScrollPane(datasegPanel);
            datasegScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            datasegScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            addBorder(datasegScroll, "Data Segment", 5);
            
            stackPanel = new JPanel();
            stackPanel.setLayout(new BoxLayout(stackPanel,BoxLayout.Y_AXIS));
            // add in some stack cells as a starting point (from the top [16380] downward in steps of -4)
            int startAddr = MEMORY_SIZE-4;
            // Creates cells 16380 down to 16304 (20 cells).
            for (int i=0; i<MEMORY_VIEW_SIZE; i++) {
                addCell(startAddr,0);
                startAddr -= 4;
            }
            stackScroll = new JScrollPane(stackPanel);
            stackScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
            stackScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            addBorder(stackScroll, "Stack", 5);
            
            GUI.add(datasegScroll);
            GUI.add(stackScroll);
            
            // reset
            reset();
        }
        
        public void reset() {
            // if there is a previously selected cell, clear it
            if (selectedCell != null) {
                selectedCell.addrLabel.setBackground(MemoryCell.ADDR_BG_COLOR);
                selectedCell = null;
            }
        
            // remove memory cells lying below the data segment or between its end and the top of the stack view
            int topStack = MEMORY_SIZE-4 - 4*stackPanel.getComponentCount();
            // Both bounds use the current offset, so this removal must run before
            // dataSegmentOffset is redrawn below.
            int bottomDataseg = dataSegmentOffset + DATASEG_SIZE*4;
            Iterator<Map.Entry<Integer,MemoryCell>> i = memoryCells.entrySet().iterator();
            while (i.hasNext()) {
                int addr = i.next().getKey();
                if ((addr < dataSegmentOffset || addr > bottomDataseg) && addr < topStack) {
                    i.remove();
                    stackPanel.remove(0); // NOTE: assuming these are at top of the stack!
                }
            }
            // [re]zero all cell values
            for (Integer addr: memoryCells.keySet()) {
                memoryCells.get(addr).update(addr, 0);
            }
            
            // construct a new "data segment" from a random location
            TreeMap<Integer,MemoryCell> tmp_map = new TreeMap<Integer,MemoryCell>();
            int prevDSO = dataSegmentOffset;
            dataSegmentOffset = 4 * getRandomInt(50,75);
            dataItems = 0; // reset any previously added data items (via DCD)
            // add the first DATASEG_SIZE cells to the tmp_map (renumber the first DATASEG_SIZE cells)
            for (int ii=0; ii < DATASEG_SIZE; ii++) {
                int prevAddr = prevDSO + (4*ii);
                int nextAddr = dataSegmentOffset + (4*ii);
                // Relies on all DATASEG_SIZE cells existing under the old offset; a missing one
                // would leave cell null here.
                MemoryCell cell = memoryCells.remove(prevAddr); // remove the cell from memoryCells
                // The same cell objects are re-keyed, so their place in datasegPanel is unchanged
                // and only the labels show the new addresses.
                cell.update(nextAddr,0); // re-address the cell
                tmp_map.put(nextAddr,cell); // store re-addressed cell in tmp_map
            }
            // combined in memoryCells the previously constructed DATASEG_SIZE cells with the stack
            memoryCells.putAll(tmp_map);
            // finally, be sure the dataseg is viewing the first cell
            selectFirst(datasegScroll);
        }

        public boolean isValid(int addr) {
            // Valid means word-aligned and within 0 to 16380. Example: 16384 and 6 are invalid,
            // while 16380 is valid.
            return !(addr < 0 || addr >= ChipMemory.MEMORY_SIZE || addr % 4 != 0);
        }

        public void selectCellByIndex(JScrollPane scroll, int index, MemoryCell cell) {
            Rectangle cellBounds = cell.GUI.getBounds();
            // center the desired cell in the viewport
            JViewport viewport = scroll.getViewport();
            // Centers the cell: scrollY is the cell top minus half the viewport plus half the
            // cell. Example: a cell at y 400, 20 high, in a 300-high viewport gives 400 - 150 + 10
            // = 260. Negative results clamp to 0.
            int scrollY = cellBounds.y - viewport.getHeight()/2 + cellBounds.height/2;
            viewport.setViewPosition(new Point(0,Math.max(scrollY,0)));
            
            // unhighlight any previously selected cell
            if (selectedCell != null) {
               selectedCell.addrLabel.setBackground(MemoryCell.ADDR_BG_COLOR);
            }
            // highlight newly selected cell
            selectedCell = cell;
            selectedCell.addrLabel.setBackground(LINE_HIGHLIGHT_COLOR);
        }
        
        // find the position of the cell with the given address
        // within its JPanel (data segment or stack)
        private int getCellIndex(int addr) {
            // 1. figure out whether we're in the datasegment or the stack
            JPanel panel;
            // The bound is inclusive, so the address just past the preallocated cells also counts
            // as data segment. Example: offset 240 preallocates 240 to 436, and the test admits
            // 240 to 440.
            if (addr >= dataSegmentOffset && addr <= dataSegmentOffset + DATASEG_SIZE*4) {
                panel = datasegPanel;
            } else {
                panel = stackPanel;
            }
            // 2. find matching cell
            int pos = 0;
            for (Integer cellAddr: memoryCells.keySet()) {
                if (cellAddr == addr) {
                    break;
                } else {
                    pos++;
                }
            }
            // Both panels share memoryCells. The DATASEG_SIZE data cells, which sort before every
            // stack address above the data segment, are subtracted to get the position within stackPanel.
            if (panel == stackPanel && addr > dataSegmentOffset)
                pos = pos - DATASEG_SIZE;
            return pos;
        }
        
        // add a new memory cell based on addr
        private MemoryCell addCell(int addr, int value) {
            // figure out whether we're in the datasegment or the stack
            JPanel panel;
            if (addr >= dataSegmentOffset && addr <= dataSegmentOffset + DATASEG_SIZE*4) {
                panel = datasegPanel;
            } else {
                panel = stackPanel;
            }
        
            // insert new memory cell at appropriate location in memoryCells and appropriate JPanel for display
            // figure out position based on addr (count number of cells with key not greater than addr)
            int pos = 0;
            // The insert position is the number of keys not greater than addr before insertion,
            // which keeps each panel in ascending address order. Example: once the data cells
            // exist, 16380 goes to stack position 0, and 16376 is then also inserted at 0, so the
            // stack panel lists its lowest address at the top and 16380 at the bottom.
            for (Integer cellAddr: memoryCells.keySet()) {
                if (cellAddr > addr) {
                    break;
                } else {
                    pos++;
                }
            }
            // cells below the data segment sort before it, at the top of the stack panel
            if (panel == stackPanel && addr > dataSegmentOffset)
                pos = pos - DATASEG_SIZE;
            MemoryCell memoryCell = new MemoryCell(addr, value);
            memoryCells.put(addr,memoryCell);
            panel.add(memoryCell.GUI,pos);
            
            return memoryCell;
        }
        
        private void setCell(int addr, int value) throws ArmSimException {
            // Constructing the exception here stops the run and highlights the current line.
            if (!isValid(addr)) throw new ArmSimException("invalid address: " + addr);
            MemoryCell memoryCell = memoryCells.get(addr);
            if (memoryCell != null) {
                memoryCell.update(addr,value);
            } else {
                memoryCell = addCell(addr,value);
            }
            
            // scroll to and select added/updated cell
            JScrollPane scrollPane = (addr >= dataSegmentOffset && addr <= dataSegmentOffset + DATASEG_SIZE*4) ? datasegScroll : stackScroll;
            selectCellByIndex(scrollPane,getCellIndex(addr),memoryCell);
        }
        
        private int getCell(int addr) throws ArmSimException {
            if (!isValid(addr)) throw new ArmSimException("invalid address: " + addr);
            int value = 0;
            MemoryCell memoryCell = memoryCells.get(addr);
            // Reading an address with no cell creates a zero cell and returns 0.
            if (memoryCell == null) {
                memoryCell = addCell(addr,value);
            } else {
                value = memoryCell.value;
            }
            
            // scroll to and select localized cell
            JScrollPane scrollPane = (addr >= dataSegmentOffset && addr <= dataSegmentOffset + DATASEG_SIZE*4) ? datasegScroll : stackScroll;
            selectCellByIndex(scrollPane,getCellIndex(addr),memoryCell);
            
            return value;
        }
        
    }
    

    class Register {
        /**
         * Throws NullPointerException for a name missing from indexFromName. Callers pass only
         * names already matched by re_regs.
         */
        static final Comparator<String> compareIndices = (a,b) -> {return Register.indexFromName.get(a).compareTo(Register.indexFromName.get(b));};
        static final Comparator<String> reverseCompareIndices = (a,b) -> {return -compareIndices.compare(a,b);};
        
        // nameFromIndex Map:
        static final HashMap<Integer, String> nameFromIndex = new HashMap<Integer, String>(){{
            for (int i = 0; i < 12; i++) {
                put(i, "R" + i);
            }
            put(12, "FP");
            put(13, "SP");
            put(14, "LR");
            put(15, "PC");
        }};
        
        // indexFromName Map:
        static final HashMap<String, Integer> indexFromName = new HashMap<String, Integer>(){{
            for (int i = 0; i < 16; i++) {
                put("R" + i, i);
            }
            put("FP", 12);
            put("SP", 13);
            put("LR", 14);
            put("PC", 15);
        }};
        
        int value = 0; // NOTE: register values are stored and displayed as signed integers
        JLabel GUI;
        int index;
        String name;
        String numericName;
        
        Register(int index) {
            this.index = index;
            this.name = nameFromIndex.get(index);
            this.numericName = "R" + index;
            GUI = new JLabel(this.toString());
            GUI.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
            GUI.setHorizontalAlignment(SwingConstants.LEFT);
            GUI.setOpaque(true);
            GUI.setForeground(Color.BLACK);
            GUI.setBackground(Color.LIGHT_GRAY);
            GUI.setBorder(BorderFactory.createEmptyBorder(2,2,2,2));
        }
        void setValue(int value) {
            this.value = value;
            GUI.setText(this.toString());
        }
        @Override
        public String toString() {
            // Example: SP holding 16380 prints as " SP   16380 ".
            return String.format(" %-4s %5d ", name, value);
        }
    }
            
        
    class ChipCPU {
        /**
         * 16380 is the highest word address below MEMORY_SIZE and the first stack cell.
         */
        static final int SP_INIT = ChipMemory.MEMORY_SIZE-4;
        
        class StatusBit {
            static final Color STATUS_OFF = Color.WHITE;
            static final Color STATUS_ON = Color.RED;
            static final Border border = BorderFactory.createEmptyBorder(5,5,5,5);
            
            boolean value = false;
            JLabel GUI = new JLabel();
            
            StatusBit(String name) {
                GUI.setText(name);
                GUI.setFont(new Font(Font.MONOSPACED, Font.BOLD, 16));
                GUI.setOpaque(true);
                GUI.setBorder(border);
                update(false);
            }
            void update(boolean value) {
                this.value = value;
                if (this.value) {
                    GUI.setBackground(STATUS_ON);
                } else {
                    GUI.setBackground(STATUS_OFF);
                }
            }
        }
        HashMap<String,Register> registers = new HashMap<String,Register>();
        HashMap<String,StatusBit> statusBits = new HashMap<String,StatusBit>();
        
        Box GUI = Box.createVerticalBox();
        JPanel regsGUI;
        JPanel statusGUI;
        
        ChipCPU() {
            // 1. construct GUI 
            setupGUI();
            // 2. reset
            reset();
        }
        
        /**
         * Touches textArea and errorMessage, so ChipCPU can only be built after both exist.
         */
        void reset() {
            // 0. move the caret to the top of the text
            textArea.setCaretPosition(0);
            // 1. reset static error message
            ArmSimException.currLine = -1;
            // Clearing currLine keeps a later exception without a line of its own from
            // highlighting a line from the previous run.
            errorMessage.setText(" ");
            // 2. reset each register
            for (Register r: registers.values()) {
                r.setValue(0);
            }
            // 2a. set SP
            setValue("SP",SP_INIT);
            // 3. reset each status bit
            clearStatusBits();
        }
        
        void clearStatusBits() {
            for (StatusBit s: statusBits.values()) {
                s.update(false);
            }
        }
        
        private void setStatusBits(int value) {
            // Z is set for a zero result and N for a negative one. C and V stay as clearStatusBits
            // left them.
            statusBits.get("Z").update(value==0);
            statusBits.get("N").update(value < 0);
            // NOTE: Overflow flag (V) is not currently implemented
        }
        
        // return either a register's value or a specific integer (if identifier is numeric)
        private int getValue(String identifier) {
            // Anything not a register name is parsed as a decimal integer; the caller has already
            // dropped the '#'. A non-numeric token throws NumberFormatException, which executeLine
            // reports as an unexpected run-time error.
            Register r = registers.get(identifier);
            if (r != null) {
                return r.value;
            } else {
                return Integer.valueOf(identifier);
            }
        }
        
        private void setValue(String registerName, int value) {
            registers.get(registerName).setValue(value);
        }
        
        boolean getStatus(String statusName) {
            return statusBits.get(statusName).value;
        }
        
        // increment the PC and return its previous value
        private int incPC() {
            Register PC = registers.get("PC");
            int line = PC.value;
            PC.setValue(PC.value+4);
            return line;
        }
        
        private void setPC(int line) {
            registers.get("PC").setValue(line);
        }
        
        // construct CPU GUI
        void setupGUI() {
            addBorder(GUI, "CPU", 10);
            setupRegsGUI();
            setupStatusGUI();
            GUI.add(statusGUI);
            addVertSpacing(GUI, 10);
            GUI.add(regsGUI);
        }
        
        // construct GUI for registers
        void setupRegsGUI() {
            regsGUI = new JPanel(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.NONE;
            constraints.insets = new Insets(2,2,2,2);
            constraints.weightx = 0;
            constraints.weighty = 0;
            for (int i = 0; i < 16; i++) {
               
                Register register = new Register(i);
                // Each register is stored under both its name and its numeric name, so SP and R13
                // are the same object. For R0 to R11 both keys coincide, so values() yields R12 to
                // R15 twice.
                registers.put(register.name, register);
                registers.put(register.numericName, register);
                
                
                // Two columns: R0 and R1 share row 0, and PC (index 15) sits in column 1 of row 7.
                constraints.gridx = i%2;
                constraints.gridy = i/2;
                
                
                regsGUI.add(register.GUI, constraints);
            }
        }
        
        
        // construct GUI for status flags
        void setupStatusGUI() {
            String[] status = new String[]{"N","Z","C","V"};
            statusGUI = new JPanel(new GridBagLayout());
            GridBagConstraints constraints = new GridBagConstraints();
            constraints.fill = GridBagConstraints.NONE;
            constraints.weightx = 0;
            constraints.weighty = 0;
            for (int i=0; i<status.length; i++) {
                String s = status[i];
                StatusBit sb = new StatusBit(s);
                statusBits.put(s,sb);
                // The 20-pixel left gap is set from the second flag on and kept, so only N sits
                // flush.
                if (i != 0)
                    constraints.insets = new Insets(0,20,0,0);
                constraints.gridx = i;
                constraints.gridy = 0;
                statusGUI.add(sb.GUI, constraints);
            }
        }
        
    }
    
    
    
    public void selectFirst(JScrollPane scroll) {
        // scroll to the top of the view
        JViewport viewport = scroll.getViewport();
        viewport.setViewPosition(new Point(0,0));
    }
    public void selectLast(JScrollPane scroll) {
        // scroll down by one viewport height
        JViewport viewport = scroll.getViewport();
        int scrollY = viewport.getHeight();
        viewport.setViewPosition(new Point(0,scrollY));
    }

      
    
//===================================================//
//    Utility Methods                                //
//===================================================//


    // add titled border to component
    void addBorder(JComponent component, String title, int innerMargin) {
        Border b1 = BorderFactory.createTitledBorder(title);
        Border b2 = BorderFactory.createEmptyBorder(innerMargin,innerMargin,innerMargin,innerMargin);
        component.setBorder(BorderFactory.createCompoundBorder(b1,b2));
    }
    
    // add vertical space to a Box container
    private static void addVertSpacing(Box box, int spacing) {
        Dimension min, pref, max;
        min = new Dimension(0,spacing);
        pref = new Dimension(0,spacing);
        // A maximum width of Short.MAX_VALUE lets the filler stretch sideways while its height
        // stays fixed.
        max = new Dimension(Short.MAX_VALUE,spacing);
        box.add(new Box.Filler(min,pref,max));
    }
    // add horizontal space to a Box container
    private static void addHorizSpacing(Box box, int spacing) {
        Dimension min, pref, max;
        min = new Dimension(spacing,0);
        pref = new Dimension(spacing,0);
        max = new Dimension(spacing,0);
        box.add(new Box.Filler(min,pref,max));
    }

    // prevent component from changing size by setting it to its preferred size
    private static void restrictSize(JComponent component, Dimension d) {
        // Pinning minimum, preferred and maximum alike stops layouts such as BoxLayout and
        // GridBagLayout from stretching or shrinking the component.
        component.setPreferredSize(d);
        component.setMinimumSize(d);
        component.setMaximumSize(d);
    }
    private static void restrictSize(JComponent component) {
        restrictSize(component,component.getPreferredSize());
    }
    private static void restrictSize(JComponent component, int width, int height) {
        restrictSize(component, new Dimension(width,height));
    }
    // prevent components from changing size by setting them to your preferred size
    private static void restrictSize(Dimension d, JComponent ... components) {
        for (JComponent component: components)
            restrictSize(component,d);
    }
    
    // prevent horizontal resize by matching w/ largest preferred width
    private static void restrictHorizSize(JComponent resizable, JComponent ... components) {
        // All components end up with the widest preferred width among them, each keeping its own
        // height.
        int width = resizable.getPreferredSize().width;
        // find the max preferred width from components
        for (JComponent component: components) {
            int w = component.getPreferredSize().width;
            if (w > width)
                width = w;
        }
        Dimension dim = resizable.getPreferredSize();
        dim.width = width;
        restrictSize(resizable,dim);
        for (JComponent component: components) {
            int height = component.getPreferredSize().height;
            Dimension d = new Dimension(width,height);
            restrictSize(component,d);
        }
    }
  
    // format an integer as a zero-padded, 5-digit decimal
    private static String formatZeroPadded(int num) {
        // Example: 42 gives 00042 and -42 gives -0042. Values wider than five characters are not
        // cut.
        return String.format("%05d",num);
    }
  
    // return a pseudo-random number b/w min and max inclusively
    private static int getRandomInt(int min, int max) {
        Random r = new Random();
        // nextInt(n) yields 0 to n-1, so adding min gives min to max inclusive. (50,75) yields one
        // of 26 values.
        return r.nextInt((max-min) + 1) + min;
    }


//===================================================//
//    Simulation Graphics Handling                   //
//===================================================//
    
    
    
    // custom painting for "whole-line" code highlighting
    private class LineHighlighter extends DefaultHighlighter.DefaultHighlightPainter {
        public LineHighlighter(Color c) {
            super(c);
        }

        @Override
        public Shape paintLayer(Graphics g, int offs0, int offs1, Shape bounds, JTextComponent c, View view) {
            try {
                // highlight from row start to row end
                int start = Utilities.getRowStart(c, offs0);
                int end = Utilities.getRowEnd(c, offs1);
                Rectangle startRect = c.modelToView(start);
                Rectangle endRect = c.modelToView(end);
                // The rectangle runs from x 0 across the whole component width, so the full row is
                // colored, not just its text.
                Rectangle fullRect = new Rectangle(0,startRect.y,c.getWidth(), endRect.y - startRect.y + endRect.height);
                g.setColor(getColor());
                ((Graphics2D)g).fill(fullRect);
                return fullRect;
            } catch (BadLocationException e) {
                // Nothing is painted when the offsets no longer map into the view.
                return null;
            }
        }
    }
    
    // custom programmer's caret
    public class BlockCaret extends DefaultCaret {
        private Color color;

        public BlockCaret(Color color) {
            this.color = color;
        }

        @Override
        protected synchronized void damage(Rectangle r) {
            // Widens the caret area to one wide character so the whole block is redrawn when the
            // caret moves or blinks; the full component is repainted.
            if (r != null) {
                JTextComponent comp = this.getComponent();
                int fontWidth = comp.getFontMetrics(comp.getFont()).charWidth('m' /* use a wide character*/);
                this.x = r.x;
                this.y = r.y;
                this.width = fontWidth;
                this.height = r.height;
                comp.repaint();
            }
        }

        @Override
        public void paint(Graphics g) {
            JTextComponent comp = this.getComponent();

            if (comp == null) {
                return;
            }

            Rectangle r = null;
            try {
                r = comp.modelToView(this.getDot());
                if (r == null) {
                    return;
                }
            } catch (BadLocationException e) {
                return;
            }

            char c = getCurrentChar();

            if (this.isVisible()) {
                g.setColor(this.color);
                g.fillRect(r.x, r.y, this.width, r.height);

                g.setColor(Color.BLACK);
                // The character under the caret is redrawn in black on top of the block so it
                // stays readable, with the baseline 2 pixels above the row bottom.
                g.drawString(String.valueOf(c), r.x, r.y + r.height - 2 /*leveling for bottom line*/);
            }
        }

        private char getCurrentChar() {
            JTextComponent comp = this.getComponent();
            int pos = this.getDot();
            Document doc = comp.getDocument();
            char c = ' ';
            try {
                // At the end of the document a space is used, so the block still shows.
                if (pos < doc.getLength()) {
                    c = doc.getText(pos, 1).charAt(0);
                }
            } catch (BadLocationException e) {
            }
            return c;
        }
    }
    
    private static final Color LINE_HIGHLIGHT_COLOR = new Color(118,215,196,125); // light teal-ish
    private static final Color ERROR_HIGHLIGHT_COLOR = new Color(245,183,177,125); // washed out red-ish 
    private static final Color CARET_COLOR = Color.CYAN;
    private LineHighlighter painter = new LineHighlighter(LINE_HIGHLIGHT_COLOR);
    
    
//===================================================//
//    Simulation GUI                                 //
//===================================================//

    private JFrame frame;
    
    // RHS: text pane
    private JTextArea textArea;
    private JLabel errorMessage;
    
    // GUI model components
    private ChipCPU CPU;
    private ChipMemory RAM;
    
    // code jump labels (cleared on reset)
    private HashMap<String,Integer> labels = new HashMap<String,Integer>();
    
    private JButton playButton;
    private JButton resetButton;
    private JButton stepButton;
    
    private JSlider speedSlider;
    private Timer playTimer;
    
    // selected file we are editing
    private File selectedFile;
    
    // setup simulation...
    public ArmSim() {
    
    
//===================================================//
//    RHS: Text Editor                               //
//===================================================//
    
    
        // setup JFrame
        frame = new JFrame("untitled");
        frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        frame.setLayout(new BorderLayout());
        
        // RHS: text area for simulation program
        textArea = new JTextArea(50,100); // NOTE: default is 20,60
        textArea.setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
        textArea.setBackground(Color.BLACK);
        textArea.setForeground(Color.WHITE);
        
        BlockCaret customCaret = new BlockCaret(CARET_COLOR);
        textArea.setCaret(customCaret);
        textArea.setCaretColor(CARET_COLOR);
        
        textArea.setLineWrap(false);
        textArea.setWrapStyleWord(false);
        JScrollPane textScroll = new JScrollPane(textArea);
        // editor will be activated when a file is opened
        textArea.setEnabled(false);
        
        // play button (automatically steps through instructions at some fixed time interval)
        playButton = new JButton("Play");
        // reset button (reset all GUI and model elements back to their initial state; OK to edit program now)
        resetButton = new JButton("Reset");
        // stepButton (steps through a single instruction when pressed)
        stepButton = new JButton("Step");
        // users can't click buttons until a file is loaded
        playButton.setEnabled(false);
        resetButton.setEnabled(false);
        stepButton.setEnabled(false);
        
        // adjust the transition time (in milliseconds) b/w steps
        speedSlider = new JSlider(50,1000,1000);
        // Sets the delay in milliseconds between steps, from 50 to 1000, starting at the slowest.
        speedSlider.setMajorTickSpacing(300);
        speedSlider.setMinorTickSpacing(100);
        speedSlider.setPaintTicks(true);
        speedSlider.setPaintLabels(true);
        speedSlider.setBorder(BorderFactory.createTitledBorder("Play Speed (ms)"));
        
        Box sliderBox = Box.createHorizontalBox();
        sliderBox.add(playButton);
        sliderBox.add(resetButton);
        sliderBox.add(stepButton);
        addHorizSpacing(sliderBox,20);
        sliderBox.add(speedSlider);
        
        // error message window
        errorMessage = new JLabel(" ");
        errorMessage.setFont(new Font(Font.MONOSPACED, Font.BOLD, 14));
        errorMessage.setHorizontalAlignment(SwingConstants.CENTER);
        errorMessage.setOpaque(true);
        errorMessage.setForeground(Color.RED);
        addHorizSpacing(sliderBox,20);
        sliderBox.add(errorMessage);
        
        Box textPanel = Box.createVerticalBox();
        sliderBox.setAlignmentX(JComponent.LEFT_ALIGNMENT);
        textPanel.add(sliderBox);
        textPanel.add(textScroll);
        textPanel.add(Box.createVerticalGlue());
        
        
//===================================================//
//    LHS: Simulation Components                     //
//===================================================//
        
    
        // 1. create registers GUI and Model
        CPU = new ChipCPU();
        
        // 2. create data memory
        RAM = new ChipMemory();
        
        // add components to new JPanel
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints constraints = new GridBagConstraints();
        constraints.fill = GridBagConstraints.NONE;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.insets = new Insets(10,10,10,10);
        
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.NORTH;
        panel.add(CPU.GUI, constraints);
        
        constraints.gridx = 1;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.NORTH;
        panel.add(RAM.GUI, constraints);
        
        constraints.gridx = 2;
        constraints.gridy = 0;
        constraints.anchor = GridBagConstraints.NORTH;
        panel.add(textPanel, constraints);
        
//===================================================//
//    Set Global Size of Frame                       //
//===================================================//

        // determine sizes of RAM stack and datasegment, prevent resizing, and viewport to top and bottom
        frame.pack();
        // The frame.pack() above gives the scroll panes real preferred sizes. Both RAM views are
        // then pinned to the stack view's size.
        restrictSize(RAM.stackScroll.getPreferredSize(), RAM.stackScroll, RAM.datasegScroll);
        // Moves the stack view down one viewport height, toward its higher addresses.
        selectLast(RAM.stackScroll);
        // now, resize CPU and RAM according to the size of our stack and datasegment elements
        restrictSize(CPU.GUI);
        restrictSize(RAM.GUI);
        restrictSize(panel);
        // prevent the text panel from resizing
        restrictSize(sliderBox);
        restrictSize(textPanel);
        
        frame.add(panel,BorderLayout.CENTER);
        
        // add event listeners to JComponents
        addListeners();
        showMenuBar();
        
        // calculate overall frame size
        frame.pack();
        // show the entire frame (if we fall outside of default screen size
        JScrollPane scrollPane = new JScrollPane(panel);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Adding panel to the scroll pane moves it out of its earlier parent, since a Swing
        // component has only one. The scroll pane takes its place in the content pane.
        frame.getContentPane().add(scrollPane,BorderLayout.CENTER);
        // fix maximum size
        frame.setMaximumSize(frame.getPreferredSize());
        frame.setPreferredSize(frame.getPreferredSize());
        
        frame.setVisible(true);
    }


//===================================================//
//    File Menu Handling                             //
//===================================================//

    private void loadFile(File file) {
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            StringBuilder lines = new StringBuilder();
            String line;
            // read in all file lines
            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing newline. The editor text is set only after the whole
                // file is read, so a read error is only printed and leaves the editor unchanged.
                lines.append(line).append("\n");
            }
            // set editor text to selected file contents
            textArea.setText(lines.toString());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
    private void saveFile(File file) {
        // The whole editor text replaces the file's contents, and errors are only printed.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(file))) {

            // write editor buffer to file
            writer.write(this.textArea.getText());
            // "save" changes by setting the frame title to the file name
            this.frame.setTitle(file.getName());

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    
    // show File-->Open/New menubar
    private void showMenuBar() {
    
        final String version = "v9";
    
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File (" + version + ")");
        
        JMenuItem openItem = new JMenuItem("Load");
        openItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // clear any displayed error messages
                errorMessage.setText(" ");
                JFileChooser fileChooser = new JFileChooser();
                FileNameExtensionFilter filter = new FileNameExtensionFilter("ARM Files", "arm");
                fileChooser.addChoosableFileFilter(filter);
                fileChooser.setFileFilter(filter);
                if (fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    // retrieve the selected file
                    selectedFile = fileChooser.getSelectedFile();
                    // load simulation code from file and set editor text
                    loadFile(selectedFile);
                    // set window title for current instance
                    frame.setTitle(selectedFile.getName());
                    // enable the editor and buttons
                    textArea.setEnabled(true);
                    // move the caret to the top of the file
                    textArea.setCaretPosition(0);
                    playButton.setEnabled(true);
                    resetButton.setEnabled(true);
                    stepButton.setEnabled(true);
                }
            }
        });
        
        JMenuItem newItem = new JMenuItem("New");
        newItem.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // clear any displayed error messages
                errorMessage.setText(" ");
                JFileChooser fileChooser = new JFileChooser();
                FileNameExtensionFilter filter = new FileNameExtensionFilter("ARM Files", "arm");
                fileChooser.addChoosableFileFilter(filter);
                fileChooser.setFileFilter(filter);
                if (fileChooser.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
                    // verify file name ends in .arm
                    if (!fileChooser.getSelectedFile().getName().endsWith(".arm")) {
                        errorMessage.setText("file name should end in .arm: " + fileChooser.getSelectedFile().getName());
                        return;
                    }
                    // retrieve the specified file
                    selectedFile = fileChooser.getSelectedFile();
                    // set window title for current instance
                    frame.setTitle(selectedFile.getName());
                    // CLEAR any existing code
                    textArea.setText("");
                    // if the file already existed, prepopulate with its contents!
                    if (selectedFile.exists())
                        loadFile(selectedFile);
                    // enable the editor and buttons
                    textArea.setEnabled(true);
                    // move the caret to the top of the file
                    textArea.setCaretPosition(0);
                    playButton.setEnabled(true);
                    resetButton.setEnabled(true);
                    stepButton.setEnabled(true);
                }
            }
        });
        
        fileMenu.add(newItem);
        fileMenu.add(openItem);
        menuBar.add(fileMenu);
        frame.setJMenuBar(menuBar);
    }

    

/*===================================================*/
/*===================================================*/
/*  Parsing and Executing a Program                  */
/*===================================================*/
/*===================================================*/

    
//===================================================//
//    Button Listeners (Events)                      //
//===================================================//

    // HashMap which associates code lines with PC values
    private HashMap<Integer,Integer> sourceLinePC = new HashMap<Integer,Integer>();
    // HashMap which associates labels (i.e., jump labels) with specific code lines
    private HashMap<String,Integer> jumpLineNumbers = new HashMap<String,Integer>();

    private void resetSimulation() {
        labels.clear();
        sourceLinePC.clear();
        jumpLineNumbers.clear();
        variables.clear();
        RAM.reset();
        CPU.reset();
    }
    
    
    private void checkProgramSyntax() throws ArmSimException {
        int numlines = textArea.getLineCount();
        try {
            int offset;
            // remove trailing whitespace from editor text
            textArea.setText(textArea.getText().replaceAll("\\s*$",""));
            // numlines was read before trailing whitespace was trimmed, and the removed lines were
            // blank. Once i passes the new last line, getLineStartOffset throws
            // BadLocationException, which ends the scan without an error.
            for (int i = 0; i < numlines; i++) {
                offset = textArea.getLineStartOffset(i);
                int end = textArea.getLineEndOffset(i);
                String line = textArea.getText(offset,end-offset).replaceAll(";.*","").trim();
                // The failing line's index is passed so the exception highlights it; blank and
                // comment-only lines pass.
                if (!line.isEmpty() && !line.matches(re_MOV) && !line.matches(re_CMP) && !line.matches(re_ARITH) && !line.matches(re_ASR) && !line.matches(re_BXX) && !line.matches(re_DCD) && !line.matches(re_LDR1) && !line.matches(re_LDR2) && !line.matches(re_LDR3) && !line.matches(re_STR2) && !line.matches(re_STR3) && !line.matches(re_LDM) && !line.matches(re_STM) && !line.matches(re_END) && !line.matches(re_label_line)) {
                    throw new ArmSimException(i,"syntax error: " + line);
                }
            }
        } catch (BadLocationException e) {
        
        }
    }
    
    
    private String stripComment(String line) {
        return line.replaceFirst(";.*","").trim();
    }
    

    private void assignCodeLineNumbers() {
        // build the lookup tables:
        //    - associate a PC value with a code line
        //    - associate a jump label with a PC value
        //    NOTE: blank lines and label lines do not receive a PC value
        int numlines = textArea.getLineCount();
        try {
            int offset;
            int i = 0, pc;
            // parse code string buffer line by line
            for (int linum = 0; linum < numlines; linum++) {
                offset = textArea.getLineStartOffset(linum);
                int end = textArea.getLineEndOffset(linum);
                String line = stripComment(textArea.getText(offset,end-offset));
                // skip empty lines
                if (line.isEmpty()) { i++; continue; }
                // check for labels...
                if (line.matches("(?!END$)" + re_label)) {
                    // A label is parked at -1 and bound to the PC of the next instruction line, so
                    // several labels in a row share one PC. A label with no instruction after it
                    // stays -1, and branching there leaves the PC on a value no line maps to,
                    // which ends the run. Redefining a label parks it again, so the last
                    // definition wins.
                    jumpLineNumbers.put(line, -1);
                    i++;
                    continue;
                }
                // assign the next PC value to this instruction line
                pc = 4*(linum-i);
                // DCD lines get a PC too, so their data is only placed when execution reaches
                // them.
                sourceLinePC.put(pc, linum);
                // associate any previous jump labels with the appropriate PC value
                for (Map.Entry<String,Integer> entry : jumpLineNumbers.entrySet()) {
                    if (entry.getValue() == -1) { // -1 -> unassociated jump label
                        // ok, associate this jump label with the PC value
                        entry.setValue(pc);
                    }
                }
            }
        } catch (BadLocationException e) {
        
        }
    }
    
    
    private void addListeners() {
        // * Play Button:
        //     1. saves the editor's text buffer into the appropriate source file
        //     2. disable text area and disable the play and step buttons
        //     3. create a timer which repeatedly calls stepThroughLine()
        //     4. start the timer
        // The Listener is only active when NO timers are currently running.
        // Otherwise, play button only serves to update the time between each program step...
        playButton.addActionListener(event -> {
            // A running timer means a program is playing, and a second press then only updates the
            // delay through adjustPlaySpeed below.
            if (playTimer == null || !playTimer.isRunning()) {
                if (textArea.getText().trim().isEmpty()) { 
                    return; // nothing to simulate...
                }
                // The buttons are enabled only after a file is chosen, so selectedFile is set
                // here.
                saveFile(selectedFile);
                // resetSimulation clears the error label and currLine, so it must run before
                // checkProgramSyntax or it would erase a syntax error just shown.
                resetSimulation();
                try {
                    checkProgramSyntax();
                } catch (ArmSimException e) {
                    // no simulation, nothing could process...
                    return;
                }
                assignCodeLineNumbers();
                // now, highlight the source code line which matches the current PC
                // and disable text area (also disable the play and step buttons)
                textArea.setEnabled(false);
                playButton.setEnabled(false);
                stepButton.setEnabled(false);
                int line = getSourceLinePC();
                if (line != -1) {
                    addLineHighlight(line,LINE_HIGHLIGHT_COLOR);
                }
                // create and start simulation timer
                playTimer = new Timer(speedSlider.getValue(), new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        // stepThroughLine returns false at END, on an error, or when the PC leaves
                        // the program; the timer then stays stopped until the next play.
                        if (!stepThroughLine()) {
                            playTimer.stop();
                        }
                    }
                });
                playTimer.start();
            } 
            adjustPlaySpeed();
        });
                
        // * Reset Button:
        //     1. stop any active timers
        //     2. reset *Model* components (including all stored associations), but leave text intact
        //     3. remove any related highlighting from the text editor
        //     4. reactivate text editor and buttons
        //     5. set the focus to the text editor
        resetButton.addActionListener(event -> {
            if (playTimer != null && playTimer.isRunning())
                playTimer.stop();
            resetSimulation();
            resetHighlighting();
            textArea.setEnabled(true);
            playButton.setEnabled(true);
            stepButton.setEnabled(true);
            textArea.requestFocusInWindow();
        });
        
        // * Step Button:
        //     1. on the FIRST press, disable text area and 
        //        disable the play button
        //     2. on later presses, execute a single program line
        
        // stepButton (steps through a single instruction when pressed)
        stepButton.addActionListener(event -> {
            if (textArea.getText().trim().isEmpty()) { 
                return; // nothing to simulate...
            }
            // An enabled editor means no run is in progress. The first press only prepares and
            // highlights the line for PC 0 without executing it.
            if (textArea.isEnabled()) { // first time pushed
                saveFile(selectedFile);
                resetSimulation();
                try {
                    checkProgramSyntax();
                } catch (ArmSimException e) {
                    // no simulation, nothing could process...
                    return;
                }
                assignCodeLineNumbers();
                // disable editor and play button, leaving step button
                textArea.setEnabled(false);
                playButton.setEnabled(false);
                // now, highlight the source code line which matches the current PC
                int line = getSourceLinePC();
                if (line != -1) {
                    addLineHighlight(line,LINE_HIGHLIGHT_COLOR);
                }
            
            } else {
                if (!stepThroughLine()) {
                    // Once the program ends, only Reset re-enables stepping.
                    stepButton.setEnabled(false);
                }
            }
            
        });
        
        speedSlider.addChangeListener(event -> {adjustPlaySpeed();});
    }
    
    // look up the source line for the current PC (-1 if there is none)
    // and remember it as the line to report errors on
    private int getSourceLinePC() {
        // A PC with no mapped line, past the last instruction or at an unbound label, yields -1.
        int pc = CPU.getValue("PC");
        int line = sourceLinePC.getOrDefault(pc, -1);
        ArmSimException.currLine = line;
        return line;
    }
    
    // step through and highlight a single program line
    // returns true if simulation progressed to next program line
    //         false if end of program is reached (END statement encountered)
    // obtain the source PC (i.e., the line to begin executing)
    // retrieve the source line and execute it
    // highlight the next source line, or gray out the last one when done
    private boolean stepThroughLine() {
        // Looking up the line also sets ArmSimException.currLine, so errors raised while executing
        // it point here.
        int line = getSourceLinePC();
        if (line >= 0) {
            String lineSource = addLineHighlight(line, LINE_HIGHLIGHT_COLOR);
            try {
                executeLine(lineSource); // exceptions highlight line
            } catch (ArmSimException e) {
                // The exception has already disabled the buttons and highlighted the line in red.
                return false;
            }
            // stop program execution if we've encountered the END instruction
            if (lineSource.matches(re_END)) {
                addLineHighlight(line,Color.GRAY);
                return false;
            }
            // fetch the current source line, if there is one (i.e., not -1)
            int nextLine = getSourceLinePC();
            if (nextLine >= 0) {
                addLineHighlight(nextLine, LINE_HIGHLIGHT_COLOR);
                return true; // still simulating!!!
            }
        }
        
        // Reached when the PC no longer maps to a line, and the last executed line is grayed. With
        // line -1 the highlight call does nothing.
        addLineHighlight(line, Color.GRAY);
        return false;
    }
    
    // adjust the time in between lines during play
    private void adjustPlaySpeed() {
        if (playTimer != null && playTimer.isRunning()) {
            playTimer.setDelay(speedSlider.getValue());
        }
    }
    
    // add line highlight with specified color and return highlighted line's text
    // returns "" for a negative line and null if highlighting fails
    private String addLineHighlight(int line, Color lineColor) {
        if (line < 0) { return ""; }
        try {
            // Only one line is highlighted at a time, so earlier highlights, including the red
            // error line, are removed first.
            resetHighlighting();
            int offset1 = textArea.getLineStartOffset(line);
            int offset2 = textArea.getLineEndOffset(line);
            textArea.getHighlighter().addHighlight(offset1, offset2, new LineHighlighter(lineColor));
            // retrieve text from line (while stripping whitespace)
            String lineSource = textArea.getText(offset1, offset2-offset1).trim();
            // set caret to the end of the current line (hopefully to a \n or EOF)
            textArea.setCaretPosition(offset2); 
            // return LHS of comment (if one is present in original string)
            return stripComment(lineSource);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // if nothing was highlighted, etc.
        return null;
    }
    
    // reset text area highlighting
    private void resetHighlighting() {
        textArea.getHighlighter().removeAllHighlights();
    }
    
    
//===================================================//
//    Simulation Support Data Structures             //
//===================================================//

    
    // HashMap associating all variable names with the proper address
    private HashMap<String,Integer> variables = new HashMap<String,Integer>();


//===================================================//
//    Line Parsing, Syntax Checking, and Execution   //
//===================================================//

    // NOTES:
    //   1. This is a "Reduced" ARM simulation
    //   2. Code, data (DCD), and subroutine calls (BL) are supported
    //   3. Only decimal values are supported (no hexadecimal)

    // REGEX for regs

    // R0 - R15, FP, SP, LR, and PC
    private static String re_regs = "(";
    static {
        // Static initializers run in textual order, so this block must stay above re_regs_list and
        // the instruction patterns, which read re_regs when they are built.
        for (int i = 0; i < 16; i++){
            re_regs += "R" + i + "|";
        }
        re_regs += "FP|SP|LR|PC)";
    }

    
    // REGEX for a list of registers
    // Ex. { R1, R2, R3 } or {R4,R5,R6,R7,R8,R9}
    private static final String re_regs_list = String.format("\\{\\s*%s(\\s*,\\s*%s)*\\s*\\}", re_regs, re_regs);
    
    
    // REGEX for a comma-separated list of integers
    private static final String re_int = "(\\+|\\-)?(0|[1-9]\\d*)";
    /**
     * Requires no leading zeros except a lone 0, with an optional sign: -4 and +7 pass, but 007
     * does not.
     */
    private static final String re_int_list = String.format("%s(,\\s*%s)*", re_int, re_int);
    
    
    // REGEX for a shift amount
    // Ex. LSL #20
    private static final String re_shift = "(\\d|[1-2]\\d|30|31|32)";
    
    // REGEX for operand 2
    // Ex. #1234 or R3
    private static final String re_op2 = String.format("(%s|#%s)", re_regs, re_int);
    // REGEX for shifted operand 2
    private static final String re_op2_shift = String.format("(%s|#%s)", re_regs, re_shift);

    // REGEX for a label (wrapped in ^$)
    private static final String re_label = "(?!END$)[A-Z][A-Z_]*";
    /**
     * Labels are upper-case letters and underscores. The lookahead rules out the exact word END,
     * so END is never taken as a label line or a branch target.
     */
    private static final String re_label_line = String.format("^%s$", re_label);

    // REGEX for a variable identifier
    private static final String re_ident = "[a-z][a-z0-9_]*";
    

    // REGEXP for instructions
    // Ex. >> MOV R0, #4
    private static final String re_MOV = String.format("^MOV\\s+%s\\s*,\\s*%s$", re_regs, re_op2);
    // Ex. >> CMP R0, #1
    private static final String re_CMP = String.format("^CMP\\s+%s\\s*,\\s*%s$", re_regs, re_op2);
    // Ex. >> ADD R0, R1, #1
    private static final String re_ARITH = String.format("^(ADD|SUB)\\s+%s\\s*,\\s*%s,\\s*%s$", re_regs, re_regs, re_op2);
    // Ex. >> ASR R0, R1, #5
    private static final String re_ASR = String.format("^ASR\\s+%s\\s*,\\s*%s,\\s*%s$", re_regs, re_regs, re_op2_shift);
    // Ex. >> BAL LOOP
    private static final String re_BXX = String.format("^(BL|BAL|BEQ|BNE|BGT|BGE|BLT|BLE)\\s+%s$", re_label);
    // Ex. >> v1 DCD 1,2,3
    private static final String re_DCD = String.format("^%s\\s+DCD\\s+%s$", re_ident, re_int_list);
    // Ex. >> LDR R0, =var
    private static final String re_LDR1 = String.format("^LDR\\s+%s\\s*,\\s*=%s$", re_regs, re_ident);
    // Ex. >> LDR R1, [R0,#12]
    // Ex. >> LDR R1, [R0,R2]
    private static final String re_LDR2 = String.format("^LDR\\s+%s\\s*,\\s*\\[\\s*%s\\s*,\\s*%s\\s*\\]$", re_regs, re_regs, re_op2);
    // Ex. >> LDR R0, [R1,R2,LSL #2]
    private static final String re_LDR3 = String.format("^LDR\\s+%s\\s*,\\s*\\[\\s*%s\\s*,\\s*%s\\s*,\\s*LSL\\s+#%s\\s*\\]$", re_regs, re_regs, re_regs, re_shift);
    // Ex. >> STR R0, [R1, #-4]
    // Ex. >> STR R0, [R1, R2]
    private static final String re_STR2 = String.format("^STR\\s+%s\\s*,\\s*\\[\\s*%s\\s*,\\s*%s\\s*\\]$", re_regs, re_regs, re_op2);
    // Ex. STR R0, [R1, R2, LSL #2]
    private static final String re_STR3 = String.format("^STR\\s+%s\\s*,\\s*\\[\\s*%s\\s*,\\s*%s\\s*,\\s*LSL\\s+#%s\\s*\\]$", re_regs, re_regs, re_regs, re_shift);
    // Ex. >> LDMDB R12!, {R0, R1, R2}
    private static final String re_LDM = String.format("^LDM(DB|DA|IB|IA)\\s+%s!?\\s*,\\s*%s$", re_regs, re_regs_list);
    // Ex. >> STMIB R9, {R8, R10, R12}
    private static final String re_STM = String.format("^STM(DB|DA|IB|IA)\\s+%s!?\\s*,\\s*%s$", re_regs, re_regs_list);
    // Ex. END
    private static final String re_END = String.format("^END$");
    
    
    // convert a line into a scanner
    private Scanner toScanner(String str) {
        // replace commas, '#', '=', '!', brackets and braces with spaces so only tokens remain
        str = str.replaceAll("[,#=\\!\\[\\]\\{\\}]", " ");
        // Example: LDR R1, [R0,#12] becomes the tokens LDR, R1, R0, 12, and STR R0, [R1, #-4]
        // gives an offset token of -4, which getValue parses as an integer.
        return new Scanner(str);
    }
    

    private void executeLine(String line) throws ArmSimException {
    
        try {
        
            // fetch current PC value AND advance the PC by 4
            // this will be accurate for all but branching instructions...
            int _PC = CPU.incPC();
        
            String instruction = line.replaceAll(";.*","").trim(); // remove comments, then trim whitespace
            // reset status bits (unless we're executing a branch...)
            if (!instruction.matches(re_BXX)) {
                CPU.clearStatusBits();
            }
            
            
            // * END: stop the program
            if (instruction.matches(re_END))  {
                //
                // restore the PC to the END instruction's address
                //
                CPU.setPC( _PC );
                // PC stays on END's own address, so getSourceLinePC still maps to the END line
                // after it runs.
                return;
            
            // * BXX: PC <- LABEL address when the branch condition holds
            } else if (instruction.matches(re_BXX)) {
                //
                // retrieve branch inst. opcode
                //
                Scanner s = toScanner(instruction);
                // The conditions below consult only Z and N, since V is never set. BLT needs N set
                // and Z clear, BLE needs Z or N, BGT needs both clear, and BGE needs Z set or N
                // clear.
                String opcode = s.next();
                String label = s.next();
                //
                // simulate jump
                //
                if (jumpLineNumbers.get(label) == null) {
                    // Labels are checked only when a branch runs; the syntax check accepts any
                    // well-formed label name.
                    throw new ArmSimException("invalid label: " + label);
                }
                // take the branch!
                if (opcode.equals("BL") || opcode.equals("BAL") 
                    || (opcode.equals("BEQ") && CPU.getStatus("Z")) 
                    || (opcode.equals("BNE") && !CPU.getStatus("Z")) 
                    || (opcode.equals("BLT") && !CPU.getStatus("Z") && CPU.getStatus("N")) 
                    || (opcode.equals("BLE") && (CPU.getStatus("Z") || CPU.getStatus("N"))) 
                    || (opcode.equals("BGT") && !CPU.getStatus("Z") && !CPU.getStatus("N")) 
                    || (opcode.equals("BGE") && (CPU.getStatus("Z") || !CPU.getStatus("N")))) 
                {
                    // in case of "branch & link", save the program counter
                    if (opcode.equals("BL")) {
                        // PC was already advanced by incPC, so LR receives the return address.
                        // Example: BL at PC 8 stores 12, and MOV PC, LR later resumes there, since
                        // PC is an ordinary register to MOV.
                        int PC = CPU.getValue("PC");
                        CPU.setValue("LR",PC);
                    }
                        
                    int addr = jumpLineNumbers.get(label);
                    CPU.setPC(addr); // CPU PC is now the result of branching instruction...
                }
            
            // * The following instructions never branch
            } else {
                //
                // * MOV: dest_reg <- src_reg OR int (UPDATE STATUS BITS? -- NO!)
                //
                if (instruction.matches(re_MOV)) {
                    // parse instruction components
                    Scanner s = toScanner(instruction); // can't throw ArmSimException
                    s.next(); // skip opcode
                    String destreg = s.next();
                    String src = s.next();
                        
                    // retrieve type-specific value
                    int srcValue = CPU.getValue(src);
                    // copy data into dest_reg
                    CPU.setValue(destreg, srcValue);
                    return;
                    
                //
                // * CMP: (STATUS BITS: N,Z <- "first_reg - (src_reg OR int)")
                //
                } else if (instruction.matches(re_CMP)) {
                    // parse instruction components
                    Scanner s = toScanner(instruction);
                    // skip opcode
                    s.next();
                    String first_reg = s.next();
                    String src = s.next();
                        
                    // retrieve type-specific value
                    int srcValue = CPU.getValue(src);
                    // calculate difference
                    int diff = CPU.getValue(first_reg)-srcValue;
                    // update status bits
                    CPU.setStatusBits(diff);
                    return;
                    
                //
                // * ADD/SUB: dest_reg <- src_reg1 +/- (src_reg2 | int) (UPDATE STATUS BITS? -- NO!)
                //
                } else if (instruction.matches(re_ARITH)) {
                    // parse instruction components
                    Scanner s = toScanner(instruction); // can't throw ArmSimException
                    String opcode = s.next(); // obtain opcode ...
                    String destreg = s.next();
                    String src1 = s.next();
                    String src2 = s.next();
                    // retrieve type-specific value (m)
                    int val_m = CPU.getValue(src1);
                    int val_n = CPU.getValue(src2);
                    // do the 'ol arithmetic dance
                    if (opcode.equals("ADD")) {
                        // dest_reg <- src_reg1 + (src_reg2 | int)
                        CPU.setValue(destreg,val_m+val_n);
                    } else { // SUB
                        // dest_reg <- src_reg1 - (src_reg2 | int)
                        CPU.setValue(destreg,val_m-val_n);
                    }
                    return;
                    
                //
                // * ASR: dest_reg <- src_reg >> shift (UPDATE STATUS BITS? -- NO!)
                //
                } else if (instruction.matches(re_ASR)) {
                    // parse instruction components
                    Scanner s = toScanner(instruction); // can't throw ArmSimException
                    s.next(); // skip opcode
                    String dest_reg = s.next();
                    String src_reg = s.next();
                    String shift = s.next(); // NOTE: register or immediate in the range [0-32]
                    // retrieve type-specific value (m)
                    int m = CPU.getValue(src_reg);
                    int n = CPU.getValue(shift);
                    // Java masks the shift count, so 32 or more is taken as 31, which gives all sign bits
                    CPU.setValue(dest_reg,m>>Math.min(n,31));
                    return;
                    
                //
                // * DCD: identifier <- address of the next free data segment cell; store the listed values there
                //
                } else if (instruction.matches(re_DCD)) {
                    // parse instruction components
                    Scanner s = toScanner(instruction); // can't throw ArmSimException
                    String ident = s.next(); // obtain identifier
                    s.next(); // skip DCD
                    // now, process all comma-sep. integer expressions...
                    int address = RAM.dataSegmentOffset + 4*RAM.dataItems;
                    // A repeated identifier, or the same DCD run again through a loop, gets a
                    // fresh address, and the older one is lost from variables.
                    variables.put(ident,address); // NOTE: take note of first value's address
                    
                    while (s.hasNextInt()) {
                        int value = s.nextInt();
                        RAM.setCell(address, value);
                        RAM.dataItems++;
                        address += 4;
                    }
                    return;
                
                //
                // * LDR1: dest_reg <- address_referenced_by_&identifier 
                //
                } else if (instruction.matches(re_LDR1)) {
                    // parse instruction components
                    Scanner s = toScanner(instruction);
                    s.next(); // skip opcode
                    String dest_reg = s.next();
                    String ident = s.next();
                    // retrieve type-specific value
                    if (variables.get(ident) == null) {
                        throw new ArmSimException("invalid identifier: " + ident);
                    }
                    
                    int address = variables.get(ident);
                    CPU.setValue(dest_reg,address);
                    return;
                    
                //
                // * LDR2: dest_reg <- data[src_reg + (src_reg|int)]
                //
                } else if (instruction.matches(re_LDR2)) {
                    // parse instruction components
                    Scanner s = toScanner(instruction);
                    s.next(); // skip opcode
                    String dest_reg = s.next();
                    String base_reg = s.next();
                    String offset_reg = s.next();
                    // retrieve type-specific value
                    int address = CPU.getValue(base_reg) + CPU.getValue(offset_reg);
                    int value = RAM.getCell(address);
                    CPU.setValue(dest_reg,value);
                    return;
                    
                //
                // * LDR3: dest_reg <- data[src_reg + (src_reg << shift[0-32])]
                //
                } else if (instruction.matches(re_LDR3)) {
                    // parse instruction components
                    Scanner s = toScanner(instruction);
                    s.next(); // skip opcode
                    String dest_reg = s.next();
                    String base_reg = s.next();
                    String offset_reg = s.next();
                    s.next(); //skip 'LSL'
                    int shift = s.nextInt();
                    // retrieve type-specific value
                    // shifted as a long, since Java masks an int shift count and LSL #32 must give 0
                    int address = CPU.getValue(base_reg) + (int)((long)CPU.getValue(offset_reg) << shift);
                    int value = RAM.getCell(address);
                    CPU.setValue(dest_reg,value);
                    return;
                    
                //
                // * STR2: data[dest_reg + (src_reg|int)] <- src_reg
                //
                } else if (instruction.matches(re_STR2)) {
                    // parse instruction components
                    Scanner s = toScanner(instruction);
                    s.next(); // skip opcode
                    String src_reg = s.next();
                    String base_reg = s.next();
                    String offset_reg = s.next();
                    
                    // retrieve type-specific value
                    int address = CPU.getValue(base_reg) + CPU.getValue(offset_reg);
                    int value = CPU.getValue(src_reg);
                    RAM.setCell(address, value);
                    return;
                    
                //
                // * STR3: data[dest_reg + (src_reg << shift[0-32])] <- src_reg
                //
                } else if (instruction.matches(re_STR3)) {
                    // parse instruction components
                    Scanner s = toScanner(instruction);
                    s.next(); // skip opcode
                    String src_reg = s.next();
                    String base_reg = s.next();
                    String offset_reg = s.next();
                    s.next(); //skip 'LSL'
                    int shift = s.nextInt();
                    // retrieve type-specific value
                    // shifted as a long, since Java masks an int shift count and LSL #32 must give 0
                    int address = CPU.getValue(base_reg) + (int)((long)CPU.getValue(offset_reg) << shift);
                    int value = CPU.getValue(src_reg);
                    RAM.setCell(address, value);
                    return;
                    
                //
                // * LDM: loads a list of registers from consecutive memory cells
                //
                } else if (instruction.matches(re_LDM)) {
                    boolean writeback = instruction.indexOf('!') != -1;
                    Scanner s = toScanner(instruction);
                    String opcode = s.next();
                    
                    // preAdj: applied to the address before each access (IB/DB)
                    // postAdj: applied to the address after each access (IA/DA)
                    int preAdj = 0, postAdj = 0;
                    // IB and DB adjust the address before each access and IA and DA after it, so
                    // base ends on the value written back.
                    if (opcode.endsWith("IB")) preAdj += 4;
                    if (opcode.endsWith("DB")) preAdj -= 4;
                    if (opcode.endsWith("IA")) postAdj += 4;
                    if (opcode.endsWith("DA")) postAdj -= 4;
                    
                    // retrieve type-specific value
                    String base_reg = s.next();
                    // retrieve the register names in the list
                    String regs_token = s.nextLine().trim();
                    // The list tokens are whatever remains after the base register once braces and
                    // commas became spaces. re_regs_list guarantees at least one.
                    String[] reg_list = regs_token.split("\\s+");
                    // sort reg list by register index (R0-R15), reversed for DA/DB
                    Arrays.sort(reg_list, preAdj + postAdj > 0 ? Register.compareIndices : Register.reverseCompareIndices);
                    
                    // load data from memory into registers
                    int base = CPU.getValue(base_reg);
                    // The lowest register is loaded from the lowest address, whatever order the list is
                    // written in. Example: LDMIA R0!, {R2, R1} with R0 = 240 loads R1 from 240 and
                    // R2 from 244, and writes back 248.
                    for (String reg : reg_list) {
                        int addr = base + preAdj;
                        int value = RAM.getCell(addr);
                        CPU.setValue(reg,value);
                        base = addr + postAdj;
                    }
                    // perform write-back
                    if (writeback) {
                        CPU.setValue(base_reg, base);
                    }
                    
                    return;
                    
                //
                // * STM: stores a list of registers to consecutive memory cells
                //
                } else if (instruction.matches(re_STM)) {
                    // -!- signifies write-back should be performed...
                    boolean writeback = instruction.indexOf('!') != -1;
                    // parse instruction components
                    Scanner s = toScanner(instruction);
                    String opcode = s.next();
                                        
                    // preAdj: applied to the address before each access (IB/DB)
                    // postAdj: applied to the address after each access (IA/DA)
                    int preAdj = 0, postAdj = 0;
                    if (opcode.endsWith("IB")) preAdj += 4;
                    if (opcode.endsWith("DB")) preAdj -= 4;
                    if (opcode.endsWith("IA")) postAdj += 4;
                    if (opcode.endsWith("DA")) postAdj -= 4;
                    
                    // retrieve type-specific value
                    String base_reg = s.next();
                    // retrieve the register names in the list
                    String regs_token = s.nextLine().trim();
                    String[] reg_list = regs_token.split("\\s+");
                    // sort reg list by register index (R0-R15), reversed for DA/DB
                    Arrays.sort(reg_list, preAdj + postAdj > 0 ? Register.compareIndices : Register.reverseCompareIndices);
                    
                    // store data from registers to memory...
                    int base = CPU.getValue(base_reg);
                    // The lowest register is stored at the lowest address. Example: STMDB SP!, {R1, R2}
                    // with SP = 16380 stores R2 at 16376 and R1 at 16372 and writes back 16372.
                    // LDMIA SP!, {R1, R2} then restores both and leaves SP at 16380.
                    for (String reg : reg_list) {
                        int addr = base + preAdj;
                        int value = CPU.getValue(reg);
                        RAM.setCell(addr, value);
                        base = addr + postAdj;
                    }
                    // perform write-back
                    if (writeback) {
                        CPU.setValue(base_reg, base);
                    }
                    
                    return;
                }
            }
            
        } catch (ArmSimException e) {
            // An ArmSimException has already updated the GUI and is passed on unchanged. Any other
            // failure is reported as an unexpected run-time error on currLine.
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ArmSimException("unexpected run-time error");
        }
        
    }


    
/*===================================================*/
/*===================================================*/
/*  Main Driver Method                               */
/*===================================================*/
/*===================================================*/
    
    
    public static void main (String[] args) {
    
//===================================================//
//    Create Initial Simulation App Component        //
//===================================================//

        SwingUtilities.invokeLater(() -> {
            // create, initialize and show the main window
            new ArmSim();
        });
    
    }
    
}
