/*
 * Shows a non-modal dialog of cine buttons and a frame-rate slider, and turns each button press or
 * slider move into a command string for the CineMaker, aimed at the current target and point.
 * After each command it reads the target's cine state back and shows it on the pause button and
 * the direction toggles. The owner can switch the target with setTarget, or push state into the
 * controls with setCineSpeed and setPaused. While setCineSpeed moves the slider, the adjusting
 * flag stops that move from being sent back to the maker as a new command.
 */
package ncase.swing;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ncase.util.NCaseUI;

/**
 * Non-modal cine control panel: direction, pause/restart, single steps, stop and the frame rate.
 * Every control is passed to the CineMaker as a cine command for the current target.
 */
public class CineController extends JDialog implements ActionListener, ChangeListener {
    private CineMaker maker;
    private TvObject target;
    private Point where;
    private JToggleButton forward, reverse, seesaw;
    private JButton pause;
    private JSlider rate;
    /**
     * disposed is set by dispose() and read back by isDisposed(); adjusting is true only while
     * setCineSpeed moves the slider.
     */
    private boolean disposed, adjusting;

    public CineController(Frame owner, TvObject target, Point where, CineMaker maker) {
        super(owner, NCaseUI.getTranslation("Cine"), false);
        this.target = target;
        this.where = where;
        this.maker = maker;
        JPanel buttons = new JPanel();
        ButtonGroup direction = new ButtonGroup();
        buttons.add(button(new JButton("|<"), "StepBack"));
        buttons.add(reverse = (JToggleButton)button(new JToggleButton("<<"), "Reverse"));
        buttons.add(pause = (JButton)button(new JButton("||"), "Pause"));
        buttons.add(forward = (JToggleButton)button(new JToggleButton(">>"), "Start"));
        buttons.add(seesaw = (JToggleButton)button(new JToggleButton("<>"), "SeeSaw"));
        buttons.add(button(new JButton(">|"), "StepUp"));
        buttons.add(button(new JButton(NCaseUI.getTranslation("Stop")), "Stop"));
        direction.add(reverse);
        direction.add(forward);
        direction.add(seesaw);
        // The slider runs from 1 to 50 frames per second and starts at 10.
        rate = new JSlider(1, 50, 10);
        rate.setMajorTickSpacing(10);
        rate.setPaintTicks(true);
        rate.setPaintLabels(true);
        rate.addChangeListener(this);
        getContentPane().add(buttons, BorderLayout.CENTER);
        getContentPane().add(rate, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }

    /**
     * Gives each control one command string, used both as its action command and, once translated,
     * as its tooltip, and makes this dialog its listener.
     */
    private AbstractButton button(AbstractButton b, String cmd) {
        b.setActionCommand(cmd);
        b.setToolTipText(NCaseUI.getTranslation(cmd));
        b.addActionListener(this);
        return b;
    }

    public void setTarget(TvObject target) {
        this.target = target;
    }

    /** Shows the speed of the target, given in milliseconds per frame, as frames per second. */
    public void setCineSpeed(int msPerFrame) {
        adjusting = true;
        // Turns milliseconds per frame into frames per second by integer division, so 40 ms gives
        // 25 and 300 ms gives 3; the slider's model brings results outside 1..50 into range, and
        // zero or negative input shows the minimum of 1.
        rate.setValue(msPerFrame > 0 ? 1000 / msPerFrame : rate.getMinimum());
        adjusting = false;
    }

    /** Shows the state of the target: paused or running, and its direction. */
    public void setPaused(boolean paused, boolean isForward, boolean yoyo) {
        pause.setText(paused ? ">" : "||");
        // The same button toggles between sending "Pause" and "Restart", so the next press asks
        // for the opposite of the state shown.
        pause.setActionCommand(paused ? "Restart" : "Pause");
        (yoyo ? seesaw : isForward ? forward : reverse).setSelected(true);
    }

    /** Passes the command on, then shows the target's new state (pause turns into restart and back). */
    public void actionPerformed(ActionEvent e) {
        command(e.getActionCommand());
    }

    private void command(String cmd) {
        // The target's state is read only after the maker has handled the command, so the controls
        // show its effect; a cine that is not active is shown as paused.
        maker.doCineOption(target, where, cmd);
        setPaused(!target.getCineActive() || target.getCinePaused(), target.getCineDirection() == TvObject.CINE_FORWARD,
            target.getCineYoYo());
    }

    public void stateChanged(ChangeEvent e) {
        // Without this guard, every setCineSpeed call would send a "Rate=n" command back to the
        // maker, for example "Rate=25".
        if (!adjusting) command("Rate=" + rate.getValue());
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        // Set before the window is released so isDisposed is true from now on; closing the window
        // also comes here, because DISPOSE_ON_CLOSE calls dispose().
        disposed = true;
        super.dispose();
    }
}
