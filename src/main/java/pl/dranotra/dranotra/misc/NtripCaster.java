/*
 * Opens a plain TCP or TLS connection to a caster, sends an NTRIP-style HTTP GET with Basic
 * authentication for the configured mountpoint, then lets the caller pull response bytes and push
 * text back. Calls must run in order: connect, then initMountpointCasually, then repeated
 * readStream and writeStream, and finally disconnect. The socket, writer and stream fields are set
 * together by connect and cleared by disconnect, and the reading and writing methods check them
 * before use. The auto-mount flag is only stored here and is reset on every disconnect.
 */
package pl.dranotra.dranotra.misc;

import android.util.Base64;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class NtripCaster {
	private NtripCasterSettings ncSettings;
	private SSLContext sslContext = null;

	private Socket socket = null;
	private PrintWriter printWriter = null;
	private InputStream inputStream = null;

	private boolean isAutoMount = false;

	public NtripCaster(NtripCasterSettings s) {
	    ncSettings = s;

	}

	public NtripCaster(NtripCasterSettings s, SSLContext sc) {
		this.sslContext = sc;
		this.ncSettings = s;
	}

	public void connect() throws IOException {
		if(this.sslContext != null) {
			// A non-numeric port makes parseInt throw NumberFormatException before any socket is
			// created.
			socket = this.sslContext.getSocketFactory().createSocket(ncSettings.getAddress(), Integer.parseInt(ncSettings.getPort()));
			((SSLSocket) socket).startHandshake();
		} else {
		    socket = new Socket(ncSettings.getAddress(), Integer.parseInt(ncSettings.getPort()));
		}
		
		// With auto-flush on, each printf is sent at once instead of waiting in the buffer.
		this.printWriter = new PrintWriter(new BufferedWriter(new OutputStreamWriter(socket.getOutputStream())), true);
		
		// A read now blocks at most 10,000 ms, then throws SocketTimeoutException instead of
		// hanging.
		this.socket.setSoTimeout(10000);
		this.inputStream = socket.getInputStream();
	}

	public void disconnect() {
	    if(socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            socket = null;
        }

	    if(this.printWriter != null) {
	        this.printWriter.close();
	        this.printWriter = null;
        }

	    if(inputStream !=null) {
	        inputStream = null;
        }

	    this.setAutoMount(false);
    }

	public void initMountpointCasually() throws IOException {
        if (this.socket == null) throw new IOException("socket not connected");
        if (this.printWriter == null) throw new IOException("output stream is null");

        String authLine = ncSettings.getUser() + ":" + ncSettings.getPassword();
        // Base64.DEFAULT wraps its output with newlines, which are removed so the Authorization
        // header stays on one line.
        String authString = Base64.encodeToString(authLine.getBytes(), Base64.DEFAULT).replace("\n", "");

        String getCommand = "GET /" + ncSettings.getMountpoint()
                + " HTTP/1.0\r\n"
                + "User-Agent: NTRIP DranoTra\r\n"
                + "Accept: */*\r\n"
                + "Authorization: Basic " + authString + "\r\n"
                + "Connection: close\r\n\r\n";

        this.printWriter.printf(getCommand);
	}

	public int readStream(byte[] buff) throws IOException {
		if (this.socket == null) throw new IOException("socket not connected");
		if (this.inputStream == null) throw new IOException("input stream is null");
		// Returns the number of bytes read, or -1 once the caster closes the stream.
		return this.inputStream.read(buff);
	}

	public boolean isConnected(){
	    if(this.socket != null){
	        // Socket.isConnected stays true once a connection was made, even after the peer closes
	        // it.
	        return this.socket.isConnected();
        }
	    return false;
    }

	public void writeStream(String buff) {
	    if(this.printWriter != null) {
            // Written as it is: a '%' in the text is not a format.
            this.printWriter.printf("%s", buff);
        }
    }

	public void setAutoMount(boolean b) {
		this.isAutoMount = b;
	}

	public boolean isAutoMount() {
		return this.isAutoMount;
	}
}
