/*
 * Moves printer callbacks from any thread onto the thread that built this object: each call
 * becomes a Message carrying a type code and a number, which the Handler later delivers and
 * replays on the wrapped callback.
 */
package ru.fendafen.btprinter.utility;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ru.fendafen.btprinter.PrinterCallback;

/**
 * Relays printer callbacks to the thread that created this object.
 */
public class AnswerSender implements PrinterCallback, Handler.Callback {
	
	/**
	 * The Handler binds to the constructing thread's Looper, so that thread must have one.
	 */
	private Handler handler = new Handler(this);
	private PrinterCallback callback;
	
	public AnswerSender(PrinterCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void onPrinterConnected() {
		// Type 1 means connected; its number is unused and set to 0.
		sendMessage(1, 0);
	}
	
	@Override
	public void onPrinterError(int number) {
		sendMessage(2, number);
	}
	
	private void sendMessage(int type, int number) {
		Message message = handler.obtainMessage();
		Bundle data = new Bundle();
		data.putInt("type", type);
		data.putInt("number", number);
		message.setData(data);
		handler.sendMessage(message);
	}

	@Override
	public boolean handleMessage(Message msg) {
		Bundle data = msg.getData();
		// Unknown types are ignored, yet still reported as handled.
		switch (data.getInt("type")) {
			case 1: callback.onPrinterConnected(); break;
			case 2: callback.onPrinterError(data.getInt("number")); break;
		}
		return true;
	}

}
