// Stand-in for the SMS billing behind "Buy" (Game2.sendSms opens the JAD's SMSNumber, an sms:// address,
// and sends the GameCode). MicroEmulator opens sms:// through the class org.microemu.cldc.sms.Connection;
// this one, ahead of the microemu-jsr-120 jar on the class path, replaces that jar's do-nothing class.
// It answers unpaid: send() throws IOException, unless a test's own call Connection.setPaid(true) says paid.
// Nothing else (no JAD value, property, record or start) sets it.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation
{
	private static boolean paid;
	private static String lastAddress, lastText;

	private String address;

	// for tests only
	public static synchronized void setPaid(boolean p)
	{
		paid = p;
	}

	// the last message the game tried to send (address, text), for tests
	public static synchronized String[] lastMessage()
	{
		return lastText == null ? null : new String[] { lastAddress, lastText };
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
	{
		address = name;
		return this;
	}

	public Message newMessage(String type)
	{
		return newMessage(type, address);
	}

	public Message newMessage(String type, String addr)
	{
		if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("only text messages: " + type);
		final String[] a = { addr }, t = { null };
		return new TextMessage()
		{
			public String getAddress() { return a[0]; }
			public void setAddress(String s) { a[0] = s; }
			public Date getTimestamp() { return null; }
			public String getPayloadText() { return t[0]; }
			public void setPayloadText(String s) { t[0] = s; }
		};
	}

	public int numberOfSegments(Message msg)
	{
		return 1;
	}

	public Message receive() throws IOException
	{
		throw new IOException("billing stand-in: no incoming messages");
	}

	public void send(Message msg) throws IOException
	{
		synchronized (Connection.class)
		{
			lastAddress = msg.getAddress();
			lastText = ((TextMessage) msg).getPayloadText();
			if (!paid) throw new IOException("billing stand-in: payment refused (unpaid)");
		}
	}

	public void setMessageListener(MessageListener l)
	{
	}

	public void close()
	{
	}
}
