import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * Holds at most one stream connection and reports each step and reply through the terminal.
 */
final class SerialLink
{
    private Terminal terminal;

    private StreamConnection connection;

    private OutputStream output;
    private InputStream  input;

    private boolean connected = false;

    private String response;

    public SerialLink(Terminal terminal)
    {
        this.terminal = terminal;
    }

    public final void open(String address)
    {
        if (! this.connected)
        {
            // The flag is set before connecting so a repeated open is ignored, and it is cleared
            // again if any step fails.
            this.connected = true;

            /* Создание соединения */
            try
            {
                this.terminal.showStatus("Создание соединения");
                // Opened for reading and writing, with timeout exceptions enabled.
                this.connection = (StreamConnection) Connector.open(address, Connector.READ_WRITE, true);

                /* Создание исходящего потока данных */
                this.terminal.showStatus("Создание исходящего потока данных");
                this.output = this.connection.openOutputStream();

                /* Создание входящего потока данных */
                this.terminal.showStatus("Создание входящего потока данных");
                this.input = this.connection.openInputStream();

                /* Отображение сообщения о статусе */
                this.terminal.showStatus("Соединение установлено");
            }
            catch (Exception exception)
            {
                this.connected = false;
                this.terminal.showError(exception);

                // Releases what opened before the failing step: the connection, which goes once
                // its streams are closed, and the output stream. Any left from an earlier link are
                // closed already, and closing them again does nothing.
                try
                {
                    if (this.connection != null)
                        this.connection.close();
                    if (this.output != null)
                        this.output.close();
                }
                catch (Exception closeException)
                {
                    // The error that matters is already shown.
                }
            }
        }
    }

    public final void send(String command)
    {
        if (this.connected)
        {
            /* Очистка очереди приема и отправка команды */
            try
            {
                // Discards bytes already waiting, so the reply read below holds only output that
                // follows this command.
                this.input.skip(this.input.available());

                this.output.write(command.getBytes());
                // Each command is terminated with CR LF.
                this.output.write('\r');
                this.output.write('\n');
                this.output.flush();
            }
            catch (Exception exception)
            {
                this.terminal.showError(exception);
            }

            /* Ожидание ответа */
            try
            {
                // Waits at most five seconds; if nothing arrives by then, the reply is empty.
                long deadline = System.currentTimeMillis() + 5000;
                while (this.input.available() <= 0 && System.currentTimeMillis() < deadline)
                    Thread.sleep(10);
            }
            catch (Exception exception)
            {
                this.terminal.showError(exception);
            }

            /* Прием ответа */
            this.response = "";

            try
            {
                // Reading stops as soon as no byte is waiting; each byte becomes one char.
                while (this.input.available() > 0)
                    this.response += String.valueOf((char) this.input.read());
            }
            catch (Exception exception)
            {
                this.terminal.showError(exception);
            }

            // An empty reply leaves an empty status text.
            this.terminal.showStatus(this.response);
        }
    }

    public final void close()
    {
        if (this.connected)
        {
            // Marked closed first, so the state stays closed even if closing a stream throws.
            this.connected = false;

            try
            {
                this.terminal.showStatus("Закрытие исходящего потока данных");
                // Output and input streams are closed before the connection itself; each step runs
                // even if the one before it throws.
                try
                {
                    this.output.close();
                }
                finally
                {
                    this.terminal.showStatus("Закрытие входящего потока данных");
                    try
                    {
                        this.input.close();
                    }
                    finally
                    {
                        this.terminal.showStatus("Закрытие соединения");
                        this.connection.close();
                    }
                }
                this.terminal.showStatus("Соединение закрыто");
            }
            catch (Exception exception)
            {
                this.terminal.showError(exception);
            }
        }
    }
}
