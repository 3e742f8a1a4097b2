/*
 * Stand-in for the comm: serial port support that a phone's Java ME runtime has and MicroEmulator
 * lacks. MicroEmulator's Connector loads it for "comm:" addresses; it hands on to jSerialComm.
 */
package org.microemu.cldc.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.CommConnection;

import com.fazecast.jSerialComm.SerialPort;

import org.microemu.cldc.ClosedConnection;

public class Connection
    implements ClosedConnection, CommConnection
{
    private SerialPort port;

    /**
     * Opens "comm:PORT[;baudrate=N][;...]"; the port is a name or a path.
     */
    public javax.microedition.io.Connection open(String name)
        throws IOException
    {
        String[] parts = name.substring("comm:".length()).split(";");

        try
        {
            this.port = SerialPort.getCommPort(parts[0]);
        }
        catch (RuntimeException exception)
        {
            throw new IOException(exception.getMessage());
        }
        for (String option : parts)
        {
            if (option.startsWith("baudrate="))
                this.port.setBaudRate(Integer.parseInt(option.substring("baudrate=".length())));
        }
        // A read waits for at least one byte, as a stream read does.
        this.port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0);

        if (! this.port.openPort())
            throw new IOException("Cannot open port " + parts[0]);
        return this;
    }

    public InputStream openInputStream()
    {
        return this.port.getInputStream();
    }

    public OutputStream openOutputStream()
    {
        return this.port.getOutputStream();
    }

    public DataInputStream openDataInputStream() { return new DataInputStream(this.openInputStream()); }

    public DataOutputStream openDataOutputStream() { return new DataOutputStream(this.openOutputStream()); }

    public int getBaudRate() { return this.port.getBaudRate(); }

    public int setBaudRate(int baudrate) { int old = this.getBaudRate(); this.port.setBaudRate(baudrate); return old; }

    public void close()
    {
        this.port.closePort();
    }
}
