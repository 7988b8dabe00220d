/*
 * Drives the real Swing window on the event dispatch thread. A source written from MainTest.PROG
 * is compiled through the create button with the mac and ptp boxes ticked. Then the same button is
 * pressed with an empty source field. Each round checks the message area text against a regex and
 * its foreground colour, and the first round also checks the produced files.
 */
package xesj.zombi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Az ablak "létrehozás" gombja a valódi Gui-n (kijelző kell hozzá, pl. xvfb-run). */
public class GuiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Regex for the closing HH:MM:SS timestamp line that both expected messages end with.
     */
    static final String TIME = "\\(Időpont: \\d\\d:\\d\\d:\\d\\d\\)\n";

    @Test
    public void createButtonCompilesAndWritesTickedFormats() throws Exception {
        File z80 = tmp.newFile("prog.z80");
        Files.write(z80.toPath(), MainTest.PROG.getBytes(StandardCharsets.UTF_8));
        // Drops "z80" but keeps the dot, so base + "ptp" names the sibling output file.
        String base = z80.getPath().substring(0, z80.getPath().length() - 3);
        // Quoted because the path contains regex metacharacters such as dots.
        String quoted = Pattern.quote(base);
        Gui gui = new Gui();
        try {
            // The assertions read messageArea right after invokeAndWait returns, so they rely on
            // the click handler writing its message before doClick returns.
            SwingUtilities.invokeAndWait(() -> {
                gui.init();
                gui.sourceField.setText(z80.getPath());
                gui.macCheck.setSelected(true);
                gui.ptpCheck.setSelected(true);
                gui.createButton.doClick();
            });
            String text = gui.messageArea.getText();
            // The regex fixes the order of the lines: ptp is reported before mac, whatever order
            // the boxes were ticked in.
            assertTrue(text, text.matches("A fordítás sikeresen befejeződött.\n" + quoted + "ptp elkészült.\n"
                    + quoted + "mac elkészült.\n" + TIME));
            assertEquals(gui.colorNormal, gui.messageArea.getForeground());
            assertTrue(new File(base + "ptp").isFile() && new File(base + "mac").isFile());

            SwingUtilities.invokeAndWait(() -> {
                gui.sourceField.setText("");
                gui.createButton.doClick();
            });
            text = gui.messageArea.getText();
            assertTrue(text, text.matches("A forrás fájl nincs megadva\n" + TIME));
            assertEquals(gui.colorException, gui.messageArea.getForeground());
        } finally {
            gui.dispose();
        }
    }

}
