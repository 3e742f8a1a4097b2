/*
 * Each test gets a fresh loopback server socket and a freshly started MIDlet. The tests then act
 * only through the current(), press() and type() helpers, so every step waits for the host's event
 * thread before anything is checked. openDevice() connects the terminal to the server socket and
 * stores the resulting Form in the form field, which status() reads. The failed-open test sets
 * that field itself, from the screen shown after its alert.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Terminal in MicroEmulator's headless host and drives it with the commands on its screens;
 * the device end is a local server socket, reached through the host's socket:// connection.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class TerminalTest
{
    /**
     * Plays the device; a test reads and writes through the socket returned by accept().
     */
    private ServerSocket device;
    private Terminal terminal;
    private TextBox addressBox;
    private Form form;

    @BeforeEach
    void start() throws Exception
    {
        // Port 0 picks a free port, and backlog 1 holds the terminal's single connection until
        // accept() takes it.
        this.device = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Starts the host with the Terminal MIDlet, then reads the running instance back through
        // MIDletBridge.
        Headless.main(new String[] {"--appclassloader", "system", "Terminal"});
        this.terminal = (Terminal) MIDletBridge.getCurrentMIDlet();
        this.addressBox = (TextBox) this.current();
    }

    @AfterEach
    void stop() throws Exception
    {
        this.device.close();
    }

    /** The screen shown once the host's event thread has handled what is queued. */
    private Displayable current() throws Exception
    {
        Display display = Display.getDisplay(this.terminal);
        // callSerially runs only after events already queued, so once the latch opens, earlier
        // commands have been handled and getCurrent() shows their result.
        CountDownLatch handled = new CountDownLatch(1);
        display.callSerially(handled::countDown);
        handled.await();
        return display.getCurrent();
    }

    /** Hands the command with this label on the screen to its listener, on the host's event thread. */
    private void press(Displayable screen, String label) throws Exception
    {
        // The command list and listener are reached reflectively and made accessible so they can
        // be called from here.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        commands.setAccessible(true);
        listener.setAccessible(true);
        Vector<?> screenCommands = (Vector<?>) commands.invoke(screen);
        CommandListener handler = (CommandListener) listener.invoke(screen);
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(this.terminal).callSerially(() ->
        {
            // Every command with a matching label is dispatched. A label with no match does
            // nothing and raises no error.
            for (Object command : screenCommands)
            {
                if (((Command) command).getLabel().equals(label))
                    handler.commandAction((Command) command, screen);
            }
            // Counting down after the loop makes await() return only once the handler has
            // finished.
            handled.countDown();
        });
        handled.await();
    }

    private void type(String text) throws Exception
    {
        ((TextBox) this.current()).setString(text);
        this.press(this.current(), "OK");
    }

    private String status()
    {
        // The status is the Form's first item, so the form field must have been set first.
        return ((StringItem) this.form.get(0)).getText();
    }

    private Socket openDevice() throws Exception
    {
        this.type("socket://127.0.0.1:" + this.device.getLocalPort());
        this.form = (Form) this.current();
        assertEquals("Соединение установлено", this.status());
        // The status is checked before accept(), which is fine because the backlog already holds
        // the connection.
        return this.device.accept();
    }

    @Test
    void addressBoxOffersCommPortsElseBluetooth() throws Exception
    {
        assertEquals("btspp://", this.addressBox.getString());

        System.setProperty("microedition.commports", "ttyX");
        this.stop();
        this.start();
        System.clearProperty("microedition.commports");
        assertEquals("Адрес", this.addressBox.getTitle());
        assertEquals("comm:ttyX", this.addressBox.getString());
    }

    @Test
    void openedLinkSendsCommandsAndShowsReplies() throws Exception
    {
        Socket socket = this.openDevice();
        assertEquals("Терминал", this.form.getTitle());

        // An open while connected is ignored.
        this.press(this.addressBox, "OK");
        // If the second OK opened another link, accept() would return within 200 ms instead of
        // timing out.
        this.device.setSoTimeout(200);
        assertThrows(SocketTimeoutException.class, this.device::accept);

        // Bytes that wait before a command are not part of its reply.
        socket.getOutputStream().write("stale".getBytes());
        // The pause lets the stale bytes arrive before the first command is sent.
        Thread.sleep(200);
        for (String command : new String[] {"first", "second"})
        {
            // The device answers on another thread, because type() blocks until the terminal's
            // handler returns.
            Future<String> received = Executors.newSingleThreadExecutor().submit(() ->
            {
                // The command plus CR LF, so "first" is read as 7 bytes.
                byte[] line = new byte[command.length() + 2];
                new DataInputStream(socket.getInputStream()).readFully(line);
                socket.getOutputStream().write(("re " + command).getBytes());
                return new String(line);
            });
            this.press(this.form, "Ввод");
            assertEquals("Команда", this.current().getTitle());
            this.type(command);
            assertEquals(command + "\r\n", received.get());
            assertEquals("re " + command, this.status());
        }

        // A device that sends no reply leaves an empty one, and the terminal goes on.
        this.press(this.form, "Ввод");
        // No device thread runs this time, so nothing answers.
        this.type("silent");
        assertEquals("", this.status());
        assertSame(this.form, this.current());
    }

    @Test
    void failedOpenShowsErrorAndLeavesLinkClosed() throws Exception
    {
        this.type("btspp://");
        Alert alert = (Alert) this.current();
        assertEquals("Ошибка", alert.getTitle());
        assertTrue(alert.getString().contains("ConnectionNotFoundException"), alert.getString());
        // Dismissing the alert leads to the terminal Form, whose status ends with the error line.
        this.press(alert, "OK");
        this.form = (Form) this.current();
        assertTrue(this.status().endsWith("\nОШИБКА"), this.status());

        // Send with no link changes nothing.
        String before = this.status();
        this.press(this.form, "Ввод");
        this.type("first");
        assertEquals(before, this.status());

        // Back, then a new open, shows that the failure left the terminal able to connect again.
        this.press(this.form, "Назад");
        this.openDevice().close();
    }

    @Test
    void backClosesLinkAndShowsAddress() throws Exception
    {
        Socket socket = this.openDevice();
        this.press(this.form, "Назад");
        assertSame(this.addressBox, this.current());
        assertEquals("Соединение закрыто", this.status());
        // -1 is end of stream: the terminal has closed its side.
        assertEquals(-1, socket.getInputStream().read());
    }

    @Test
    void exitClosesLinkAndEndsMidlet() throws Exception
    {
        Socket socket = this.openDevice();
        this.press(this.form, "Выход");
        assertEquals(-1, socket.getInputStream().read());
        // A different current MIDlet, or none, shows that Terminal has ended.
        assertNotSame(this.terminal, MIDletBridge.getCurrentMIDlet());
    }
}
