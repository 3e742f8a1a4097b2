/*
 * A MIDlet that lets the user type a link address and then exchange text commands over it through
 * SerialLink. The constructor builds every screen and shows the address box first. OK on the
 * address box opens the link, "Ввод" brings up the command box, and OK there sends the command.
 * "Назад" closes the link and returns to the address, and "Выход" closes it and ends the app.
 * SerialLink reports its progress back through showStatus and showError.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class Terminal
    extends MIDlet
    implements CommandListener
{
    private Display display;

    private final Command exitCommand = new Command("Выход", Command.EXIT, 2);
    private final Command sendCommand = new Command("Ввод", Command.OK, 1);
    private final Command okCommand   = new Command("OK", Command.OK, 1);
    private final Command backCommand = new Command("Назад", Command.BACK, 1);

    private SerialLink link;

    private Alert errorAlert;
    private Form terminalForm;
    private StringItem outputItem;

    private TextBox commandBox;
    private TextBox addressBox;

    private String address;

    public Terminal()
    {
        /* Получение системного объекта отображения */
        this.display = Display.getDisplay(this);

        // The link is given this MIDlet so that it can report status and errors on the terminal
        // form.
        this.link = new SerialLink(this);

        /* Создание диалоговой панели "Ошибка" */
        this.errorAlert = new Alert("Ошибка", null, null, AlertType.ERROR);
        // With no timeout, every error stays on screen until the user dismisses it.
        this.errorAlert.setTimeout(Alert.FOREVER);

        /* Создание формы "Терминал" */
        this.outputItem = new StringItem(null, null);

        this.terminalForm = new Form("Терминал");
        this.terminalForm.append(this.outputItem);

        this.terminalForm.addCommand(this.sendCommand);
        this.terminalForm.addCommand(this.backCommand);
        this.terminalForm.addCommand(this.exitCommand);

        this.terminalForm.setCommandListener(this);

        /* Создание форм ввода адреса и команды */
        this.commandBox = new TextBox("Команда", null, 4096, 0);

        this.commandBox.addCommand(this.okCommand);

        this.commandBox.setCommandListener(this);

        try
        {
            this.address = System.getProperty("microedition.commports");
        }
        catch (Exception exception)
        {
            this.showError(exception);
        }

        // When the platform reports comm ports, the suggested address is "comm:" followed by that
        // value; otherwise it is only the Bluetooth serial-port scheme, for the user to complete.
        if (this.address != null)
            this.address = "comm:" + this.address;
        else
            this.address = "btspp://";

        this.addressBox = new TextBox("Адрес", this.address, 4096, 0);

        this.addressBox.addCommand(this.okCommand);

        this.addressBox.setCommandListener(this);

        /* Вывод формы ввода адреса */
        this.display.setCurrent(this.addressBox);
    }

    /**
     * Nothing is needed here, since the first screen is set in the constructor.
     */
    public void startApp()
    {
    }

    public void pauseApp()
    {
        this.notifyPaused();
    }

    public void destroyApp(boolean unconditional)
    {
        // Closing is harmless when no link is open, because close checks the connected flag first.
        this.link.close();
        this.notifyDestroyed();
    }

    public void commandAction(Command command, Displayable displayable)
    {
        if (command == this.exitCommand)
            this.destroyApp(false);
        else if (command == this.sendCommand)
            this.display.setCurrent(this.commandBox);
        else if (command == this.backCommand)
        {
            this.display.setCurrent(this.addressBox);
            this.link.close();
        }
        else if (command == this.okCommand)    
        {
            // The terminal form is shown before open or send runs, so their status lines land on
            // it. Both calls block this callback, and send can wait up to five seconds for a
            // reply.
            this.display.setCurrent(this.terminalForm);
            if (displayable == this.addressBox)
                this.link.open(this.addressBox.getString());
            else if (displayable == this.commandBox)
                this.link.send(this.commandBox.getString());
        }
    }

    /**
     * Отображение исключения
     *
     * @param exception  отображаемое исключение
     */
    public final void showError(Exception exception)
    {
        this.errorAlert.setString(exception.toString());
        // The alert goes over the current screen, which returns once the alert is dismissed. It is
        // asked for like any screen, so it shows after a screen change asked for just before it.
        this.display.setCurrent(this.errorAlert);

        // The marker is appended to the current text, and the next showStatus call replaces it.
        this.outputItem.setText(this.outputItem.getText() + "\nОШИБКА");
    }

    public final void showStatus(String text)
    {
        // Each call replaces the text, so only the latest status or reply stays visible.
        this.outputItem.setText(text);
    }
}
