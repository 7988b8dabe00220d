/*
 * Builds a Swing window where a Z80 source path is typed or picked, output formats are ticked, and
 * a button runs the compiler and then the chosen formatters on that path. init lays out four rows
 * in a GridBagLayout. It registers the frame itself as the action listener for both buttons and as
 * the mouse listener for the link label. actionPerformed routes each event to kereses or
 * letrehozas by its source. sourceFileStr is shared: kereses sets it from the chooser and
 * letrehozas overwrites it from the text field, so the field's text is what gets compiled. init
 * must run before the frame is shown, since the component fields stay null until then.
 */
package xesj.zombi;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import xesj.zombi.formatter.Cas;
import xesj.zombi.formatter.Dic;
import xesj.zombi.formatter.Mac;
import xesj.zombi.formatter.Ptp;
import xesj.zombi.util.Au;

public class Gui extends JFrame implements ActionListener, MouseListener {

    /**
     * Gives the path field and the message area a fixed-width font.
     */
    final Font baseFont = new Font("Monospaced", Font.PLAIN, 13);

    JButton sourceButton, createButton;

    JTextField sourceField;

    JCheckBox ptpCheck, casCheck, macCheck, dicCheck;

    JTextArea messageArea;

    /** Forráskód eléresi útja */
    String sourceFileStr;

    //----------------------------------------------------------------------------------------------

    final String LF = "\n";

    /**
     * Text color of the message area after letrehozas catches an exception; colorNormal is set
     * again after a successful run.
     */
    final Color colorException = new Color(220, 20, 60);

    final Color colorNormal = Color.black;

    // HH=óra 0..23, hh=óra 1..12
    final SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

    //----------------------------------------------------------------------------------------------

    public void init() {

        // The frame's content is one column of four rows (gridy 0 to 3): the source row, the
        // format row, the message area and the link row.
        setLayout(new GridBagLayout());
        //---------------------------------------------
        JPanel sourcePanel = new JPanel();
        sourcePanel.setLayout(new GridBagLayout());

        // A fresh constraints object is made for every component, so each starts from defaults and
        // no setting carries over from the previous add.
        GridBagConstraints con = new GridBagConstraints();
        con.gridx = 0;
        con.gridy = 0;
        con.fill = GridBagConstraints.HORIZONTAL;
        // weightx 1 with horizontal fill lets the source row stretch with the window's width.
        con.weightx = 1;
        con.insets = new Insets(10, 10, 10, 10);
        add(sourcePanel, con);

        JLabel sourceLabel = new JLabel("Z80 forráskód:");
        con = new GridBagConstraints();
        con.gridx = 0;
        con.gridy = 0;
        con.insets = new Insets(0, 0, 0, 5);
        sourcePanel.add(sourceLabel, con);

        sourceField = new JTextField();
        sourceField.setColumns(50);
        sourceField.setFont(baseFont);
        con = new GridBagConstraints();
        con.gridx = 1;
        con.gridy = 0;
        // Only the text field has weight inside the source panel, so extra width goes to it while
        // the label and button keep their preferred sizes.
        con.fill = GridBagConstraints.BOTH;
        con.anchor = GridBagConstraints.LINE_START;
        con.weightx = 1;
        con.insets = new Insets(0, 0, 0, 5);
        sourcePanel.add(sourceField, con);

        sourceButton = new JButton("keresés");
        sourceButton.addActionListener(this);
        // A non-focusable button leaves keyboard focus where it was, for example in the path
        // field, after a click.
        sourceButton.setFocusable(false);
        con = new GridBagConstraints();
        con.gridx = 2;
        con.gridy = 0;
        sourcePanel.add(sourceButton, con);
        //---------------------------------------------
        JPanel checkPanel = new JPanel();
        checkPanel.setLayout(new GridBagLayout());
        con = new GridBagConstraints();
        con.gridx = 0;
        con.gridy = 1;
        con.weightx = 1;
        con.insets = new Insets(0, 5, 10, 5);
        add(checkPanel, con);
        //
        JLabel checkLabel = new JLabel("Formátum:");
        // The check panel's components set no gridx, so each is placed after the previous one in a
        // single row.
        con = new GridBagConstraints();
        con.insets = new Insets(0, 0, 0, 20);
        checkPanel.add(checkLabel, con);
        //
        ptpCheck = new JCheckBox();
        con = new GridBagConstraints();
        checkPanel.add(ptpCheck, con);
        //
        JLabel ptpLabel = new JLabel(".ptp");
        con = new GridBagConstraints();
        con.insets = new Insets(0, 0, 0, 10);
        checkPanel.add(ptpLabel, con);
        //
        casCheck = new JCheckBox();
        con = new GridBagConstraints();
        checkPanel.add(casCheck, con);
        //
        JLabel casLabel = new JLabel(".cas");
        con = new GridBagConstraints();
        con.insets = new Insets(0, 0, 0, 10);
        checkPanel.add(casLabel, con);
        //
        macCheck = new JCheckBox();
        con = new GridBagConstraints();
        checkPanel.add(macCheck, con);
        //
        JLabel macLabel = new JLabel(".mac");
        con = new GridBagConstraints();
        con.insets = new Insets(0, 0, 0, 10);
        checkPanel.add(macLabel, con);
        //
        dicCheck = new JCheckBox();
        con = new GridBagConstraints();
        checkPanel.add(dicCheck, con);
        //
        JLabel dicLabel = new JLabel(".dic");
        con = new GridBagConstraints();
        con.insets = new Insets(0, 0, 0, 20);
        checkPanel.add(dicLabel, con);
        //
        createButton = new JButton("létrehozás");
        createButton.setFocusable(false);
        createButton.addActionListener(this);
        con = new GridBagConstraints();
        checkPanel.add(createButton, con);
        //---------------------------------------------
        messageArea = new JTextArea();
        // Seven rows set the area's preferred height; weighty 1 on grid row 2 makes this the only
        // row that takes extra height when the window grows.
        JScrollPane messageScroll = new JScrollPane(messageArea);
        messageArea.setRows(7);
        messageArea.setFont(baseFont);
        // Read-only for the user; its text is only replaced by setText in letrehozas.
        messageArea.setEditable(false);
        con = new GridBagConstraints();
        con.gridx = 0;
        con.gridy = 2;
        con.fill = GridBagConstraints.BOTH;
        con.weightx = 1;
        con.weighty = 1;
        con.insets = new Insets(0, 10, 5, 10);
        add(messageScroll, con);
        //---------------------------------------------
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new GridBagLayout());
        con = new GridBagConstraints();
        con.gridx = 0;
        con.gridy = 3;
        con.insets = new Insets(0, 10, 5, 10);
        con.anchor = GridBagConstraints.WEST;
        add(infoPanel, con);
        //
        JLabel infoLabel = new JLabel("Segítség:");
        con = new GridBagConstraints();
        con.insets = new Insets(0, 0, 0, 5);
        infoPanel.add(infoLabel, con);
        //
        JLabel infoUrlLabel = new JLabel("http://help.example/zombi");
        infoUrlLabel.setForeground(Color.blue);
        infoUrlLabel.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Clicks on this label reach mousePressed; it is the only component given this frame as
        // mouse listener.
        infoUrlLabel.addMouseListener(this);
        con = new GridBagConstraints();
        infoPanel.add(infoUrlLabel, con);
        //---------------------------------------------

        setDefaultCloseOperation(EXIT_ON_CLOSE);
        setTitle(Au.version);

        // pack sizes the window to its preferred layout, and using that size as the minimum stops
        // it from shrinking below it.
        pack();
        setMinimumSize(getSize());

        Au.windowCenter(this);

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Two separate checks, but at most one matches, since the source is a single button.
        if (e.getSource() == sourceButton) {
            kereses();
        }
        if (e.getSource() == createButton) {
            letrehozas();
        }
    }

    private void kereses() {

        // Starting from the last path reopens the chooser near the previous file; while
        // sourceFileStr is null the chooser opens in its default directory.
        JFileChooser chooser = new JFileChooser(sourceFileStr);
        FileNameExtensionFilter filter =
                new FileNameExtensionFilter("Z80 forráskód", "z80");
        chooser.setFileFilter(filter);
        chooser.setDialogTitle("Z80 forráskód keresése");
        // Cancelling leaves both the stored path and the field unchanged.
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            sourceFileStr = chooser.getSelectedFile().getAbsolutePath();
            sourceField.setText(sourceFileStr);
        }

    }

    /**
     * Runs the compiler first and unconditionally, then each ticked formatter in the fixed order
     * ptp, cas, mac, dic, all on the same path, with each returned text on its own line. If any
     * step throws, the text collected so far is discarded and only the error is shown, in red.
     */
    private void letrehozas() {

        StringBuilder out = new StringBuilder();
        try {

            // Read here, so an edited path in the field takes precedence over the last chooser
            // pick.
            sourceFileStr = sourceField.getText();

            // --- Zombi ---
            out.append(xesj.zombi.compiler.Compiler.doit(sourceFileStr)).append(LF);

            if (ptpCheck.isSelected()) // --- Ptp ---
                out.append(Ptp.doit(sourceFileStr)).append(LF);

            if (casCheck.isSelected()) // --- Cas ---
                out.append(Cas.doit(sourceFileStr)).append(LF);

            if (macCheck.isSelected()) // --- Mac ---
                out.append(Mac.doit(sourceFileStr)).append(LF);

            if (dicCheck.isSelected()) // --- Dic ---
                out.append(Dic.doit(sourceFileStr)).append(LF);

            //
            messageArea.setForeground(colorNormal);
        } catch (MyException me) {
            // Clears the output of the steps that had succeeded, so the error text stands alone.
            out.setLength(0);
            out.append(me.getMessage()).append(LF);
            messageArea.setForeground(colorException);
        } catch (Exception e) { // (nem várt kivétel)
            // Any other exception is turned into text by exceptionToString and shown in the same
            // error color.
            out.setLength(0);
            out.append(Au.exceptionToString(e)).append(LF);
            messageArea.setForeground(colorException);
        }

        // The time is appended whether or not the run succeeded, so two runs with identical output
        // can still be told apart.
        out.append("(Időpont: ").append(sdf.format(new Date())).append(")").append(LF);

        messageArea.setText(out.toString());

        // Moves the view back to the top, so the first lines of a long output are visible.
        messageArea.setCaretPosition(0);

    }

    //----------------------------------------------------------------------------------------------

    @Override
    public void mousePressed(MouseEvent event) {
        // Without Desktop support a click does nothing, and a failing browse call is swallowed, so
        // the user gets no message either way.
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(new URI("http://help.example/zombi"));
            } catch (Exception e) {
                // nem kezelem, ha nem sikerül a megnyitás
            }
        }
    }

    /**
     * The remaining listener methods are empty; only a press on the label triggers an action.
     */
    @Override
    public void mouseClicked(MouseEvent event) {
    }

    @Override
    public void mouseReleased(MouseEvent event) {
    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
    }

}
