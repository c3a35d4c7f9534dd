package de.ralteno.twsorderbot;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/** Drives the programs' Swing windows the way a user does: reads texts, clicks buttons, answers dialogs. */
public final class Ui {

    /** The texts of every dialog answered by {@link #answerDialogs}, in order. */
    public static final List<String> DIALOGS = new CopyOnWriteArrayList<>();

    /** The button {@link #answerDialogs} clicks; "close" closes the dialog from its title bar instead. */
    public static volatile String answer;

    private Ui() {
    }

    /** Answers every option dialog that opens from now on by clicking the button with this text ("Yes", "OK", …; else the first). */
    public static void answerDialogs(String button) {
        answer = button;
        Thread t = new Thread(() -> {
            List<Window> done = new ArrayList<>();
            while (true) {
                for (Window w : Window.getWindows()) {
                    if (w instanceof JDialog d && d.isShowing() && !done.contains(d)) {
                        JOptionPane pane = find(d, JOptionPane.class, p -> true);
                        if (pane == null) {
                            continue;
                        }
                        done.add(d);
                        DIALOGS.add(text(pane));
                        AbstractButton b = find(d, AbstractButton.class, x -> answer.equalsIgnoreCase(x.getText()));
                        AbstractButton any = b != null ? b : find(d, AbstractButton.class, x -> true);
                        Runnable act = "close".equals(answer) ? () -> d.dispatchEvent(new WindowEvent(d, WindowEvent.WINDOW_CLOSING)) : any::doClick;
                        // twice: behind the dialog's COMPONENT_SHOWN, which resets the option pane's value
                        SwingUtilities.invokeLater(() -> SwingUtilities.invokeLater(act));
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "dialog-answerer");
        t.setDaemon(true);
        t.start();
    }

    /** Clicks the first button of the window whose text matches. */
    public static void click(Window w, String text) throws Exception {
        AbstractButton b = find(w, AbstractButton.class, x -> text.equals(x.getText()));
        if (b == null) {
            throw new AssertionError("no button '" + text + "' in " + w.getName());
        }
        SwingUtilities.invokeAndWait(b::doClick);
    }

    /** Waits for a showing window of the given type. */
    public static <T extends Window> T window(Class<T> type, Duration timeout) throws InterruptedException {
        long end = System.nanoTime() + timeout.toNanos();
        while (System.nanoTime() < end) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + type.getSimpleName());
    }

    /** Waits until the text component's text matches. */
    public static String await(JTextComponent c, Predicate<String> text, Duration timeout) throws InterruptedException {
        long end = System.nanoTime() + timeout.toNanos();
        while (System.nanoTime() < end) {
            if (text.test(c.getText())) {
                return c.getText();
            }
            Thread.sleep(200);
        }
        throw new AssertionError("text did not come:\n" + c.getText() + "\ndialogs: " + DIALOGS);
    }

    public static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            if (c instanceof Container k) {
                T found = find(k, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String text(Container root) {
        StringBuilder sb = new StringBuilder();
        for (Component c : root.getComponents()) {
            if (c instanceof JLabel l) {
                sb.append(l.getText()).append(' ');
            } else if (c instanceof JEditorPane e) {
                sb.append(e.getText()).append(' ');
            } else if (c instanceof Container k) {
                sb.append(text(k));
            }
        }
        return sb.toString();
    }
}
