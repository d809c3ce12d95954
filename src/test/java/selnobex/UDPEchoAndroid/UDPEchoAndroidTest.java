/*
 * Robolectric tests that launch the activity through its launcher intent, press its buttons and
 * read back the status text, where each new message sits above earlier ones and the title stays
 * last. They cover the first screen, creating and closing the socket, and sending to a loopback
 * UDP echo thread, including a cut-off reply and a late one.
 */
package selnobex.UDPEchoAndroid;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UDPEchoAndroidTest {

	// 如 Android 一樣，由 launcher Intent 啟動 activity
	private Activity start(String server, int port) throws Exception {
		Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("selnobex.UDPEchoAndroid");
		// With a null server no extras are added, so the activity runs on its own defaults.
		if(server != null) i.putExtra("server", server).putExtra("port", port);
		// The class comes from the intent's component, so the launched activity is whatever the
		// manifest marks as launcher; setup() drives it through to resumed.
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	/**
	 * Returns the whole status text after the click; its first line is the newest result.
	 */
	private String click(Activity a, int id) {
		a.findViewById(id).performClick();
		return ((TextView)a.findViewById(R.id.textView1)).getText().toString();
	}

	@Test
	public void startShowsScreen() throws Exception {
		Activity a = start(null, 0);
		assertEquals("Create", ((Button)a.findViewById(R.id.button1)).getText().toString());
		assertEquals("Close", ((Button)a.findViewById(R.id.button2)).getText().toString());
		assertEquals("Send", ((Button)a.findViewById(R.id.button3)).getText().toString());
		assertEquals("", ((EditText)a.findViewById(R.id.editText1)).getText().toString());
		assertEquals("UDPEchoAndroid", ((TextView)a.findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void createAndClose() throws Exception {
		// The reserved .invalid domain never resolves, so Create must fail.
		assertEquals("fail Create\nUDPEchoAndroid", click(start("no.such.host.invalid", 8000), R.id.button1));
		Activity a = start("127.0.0.1", 8000);
		assertEquals("fail close\nUDPEchoAndroid", click(a, R.id.button2));
		click(a, R.id.button1);
		// Closing before any Create fails; after a Create it succeeds.
		assertEquals("closed\ncreated\nfail close\nUDPEchoAndroid", click(a, R.id.button2));
	}

	@Test
	public void sendAndReceive() throws Exception {
		assertEquals("receive fail\nsend fail\nUDPEchoAndroid", click(start(null, 0), R.id.button3));
		DatagramSocket peer = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		Thread echo = new Thread(() -> {
			try {
				// The length is reset each pass because receive shrinks it to the last packet; a
				// 4-byte packet ("late") is held back four seconds before its echo.
				for(DatagramPacket p = new DatagramPacket(new byte[64], 64);; p.setLength(64)) { peer.receive(p); if(p.getLength() == 4) Thread.sleep(4000); peer.send(p); }
			} catch(Exception e) { }
		});
		// Daemon, so the thread blocked in receive does not keep the JVM alive.
		echo.setDaemon(true);
		echo.start();
		Activity a = start("127.0.0.1", peer.getLocalPort());
		EditText field = a.findViewById(R.id.editText1);
		click(a, R.id.button1);
		field.setText("hello");
		assertEquals("hello\nSEND: hello\ncreated\nUDPEchoAndroid", click(a, R.id.button3));
		field.setText("中文字中文字中文字中文字");
		// Twelve three-byte UTF-8 characters make 36 bytes; the activity keeps only part of the
		// echo, ending inside the tenth character, which decodes as U+FFFD.
		assertEquals("中文字中文字中文字中\uFFFD\nSEND: 中文字中文字中文字中文字\nhello\nSEND: hello\ncreated\nUDPEchoAndroid", click(a, R.id.button3));
		field.setText("late");
		// Only the newest line is checked, since the delayed echo is not waited for.
		assertEquals("receive fail", click(a, R.id.button3).split("\n")[0]);
		peer.close();
	}
}
