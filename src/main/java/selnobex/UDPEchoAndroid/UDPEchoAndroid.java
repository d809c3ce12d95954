/*
 * An Android activity that sends the text typed in a field to a UDP echo server and shows the
 * reply. The first button resolves the server name and opens a fresh socket with a receive
 * timeout, the second closes it, and the third sends the text and waits for one datagram back. The
 * first button must be pressed before the third, since the socket and server address stay null
 * until then and both steps report failure. Every status message goes to the top of one shared
 * text view.
 */
package selnobex.UDPEchoAndroid;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UDPEchoAndroid extends Activity implements View.OnClickListener {

	private Button button1;
    private Button button2;
    private Button button3;

    private EditText edittext1;
    
    private DatagramSocket socket;
    
    /**
     * Replies longer than 32 bytes are cut to their first 32 bytes, which can also split a
     * multi-byte UTF-8 character.
     */
    private static final int sizeBuf = 32;
    
    private TextView textview1;
    
    /**
     * Defaults, replaced in onCreate by the launching Intent's "server" and "port" extras when
     * those are present.
     */
    private String server = "192.168.0.2";
    private int port = 8000;
    private InetAddress serverAddress;
	
    // android UI 開始執行點
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // 無Title Bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 裝載主要 layout
        setContentView(R.layout.main);

        // 啟動 Intent 的 extras 可指定 server 與 port，沒有就用預設值
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            // A missing key keeps the current default.
            server = extras.getString("server", server);
            port = extras.getInt("port", port);
        }

        // 抓出 TextView，設定初始文字
        textview1 = findViewById(R.id.textView1);
        textview1.setText("UDPEchoAndroid");

        // 抓出 Button，並指定 listener 為執行者
        button1 = findViewById(R.id.button1);
        button1.setOnClickListener(this);
        
        button2 = findViewById(R.id.button2);
        button2.setOnClickListener(this);
        
        button3 = findViewById(R.id.button3);
        button3.setOnClickListener(this);
        
        // 抓出 EditText
        edittext1 = findViewById(R.id.editText1);
    }
    
	@Override
	public void onClick(View v) {
		// 如果按下 Button1 (建立 socket)
        if(v == button1) {
            try {
                serverAddress = InetAddress.getByName(server);
                // Closing the old socket first means pressing create twice does not leave an
                // earlier socket open.
                if(socket != null) socket.close();
                socket = new DatagramSocket();
                // 等回應最多 3 秒，UI 才不會卡住
                socket.setSoTimeout(3000);
                printString("created");
            }
            catch(Exception e) {
            	printString("fail Create");
            }
        }
        
        // 如果按下 Button2 (關閉 socket)
        if(v == button2) {
            try {
            	socket.close();
            	// Clearing the field keeps onDestroy from closing it again; a second close then
            	// throws on null and prints "fail close".
            	socket = null;
            	printString("closed");
            }
            catch(Exception e) {
                printString("fail close");
            }
        }
        
		// 如果按下 Button3 (從edittext1輸入字串、傳到socket服務端，並接收服務端送回的回應) 
        if(v == button3) {
            try {
                // 送出封包
            	byte[] bufSend = edittext1.getText().toString().getBytes("UTF8");
            	
                DatagramPacket sendPacket = new DatagramPacket(bufSend, bufSend.length, serverAddress, port);
                socket.send(sendPacket);
                printString("SEND: "+edittext1.getText().toString());
            } catch (Exception e1) {
            	e1.printStackTrace();
            	printString("send fail");
            }
            
            // The receive step runs even if sending failed, so a failed send is usually followed
            // by "receive fail".
            byte[] bufToReceive = new byte[sizeBuf]; // 32
            try {
                 // 接收封包 (阻塞直到收到回應或逾時)
                 DatagramPacket pkt = new DatagramPacket(bufToReceive, bufToReceive.length);
                 socket.receive(pkt);
                 // getLength is the size of the reply actually received, so a 2-byte reply "hi"
                 // decodes just those 2 bytes, not the unused rest of the buffer.
                 printString( new String(bufToReceive, 0, pkt.getLength(), "UTF8") );
            } catch (Exception e1) {
                e1.printStackTrace();
                printString("receive fail");
            }
        }
	}

    // 離開時關閉 socket
    @Override
    protected void onDestroy() {
        if(socket != null) socket.close();
        super.onDestroy();
    }

    // 新訊息加在最上方
    private void printString(String s)
    {
    	// After "created" then "SEND: a", the view reads "SEND: a" above "created".
    	textview1.setText(s + "\n" + textview1.getText());
    }
}
