/*
 * Decodes camera preview frames on a thread of its own, so decoding does not block the thread that
 * sends the frames. The constructor fixes the reader's hints once. run prepares a looper, creates
 * the handler and then opens the latch, so getHandler, called from other threads, waits until the
 * handler exists. Each decode message crops the frame through CameraManager, decodes it and posts
 * the outcome back to the result handler.
 */
package com.weldenia.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.weldenia.kangzhanguan.R;
import com.weldenia.zxing.camera.CameraManager;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

/**
 * Decodes preview frames on its own looper. R.id.decode carries a frame (data, width as arg1,
 * height as arg2); the outcome goes back to the result handler as R.id.decode_succeeded (the Result
 * as obj, the cropped frame's thumbnail under BARCODE_BITMAP) or R.id.decode_failed. R.id.quit
 * ends the looper.
 */
final class DecodeThread extends Thread {

	static final String BARCODE_BITMAP = "barcode_bitmap";

	private final Handler resultHandler;
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * run opens this latch once, after handler is assigned. getHandler blocks on it, so a caller
	 * asking right after start() cannot read the field before it is set.
	 */
	private final CountDownLatch handlerReady = new CountDownLatch(1);
	private Handler handler;

	/** Without formats, QR codes are read. */
	DecodeThread(Handler resultHandler, Vector<BarcodeFormat> decodeFormats,
			String characterSet) {
		this.resultHandler = resultHandler;
		Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(
				DecodeHintType.class);
		// Both null and an empty vector lead to QR codes only.
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, EnumSet.of(BarcodeFormat.QR_CODE));
		} else {
			hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		}
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		reader.setHints(hints);
	}

	Handler getHandler() {
		try {
			handlerReady.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		// The handler is created after Looper.prepare, so it binds to this thread's looper and
		// decode runs here, not on the sender's thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what == R.id.decode) {
					decode((byte[]) message.obj, message.arg1, message.arg2);
				} else if (message.what == R.id.quit) {
					// Quitting ends Looper.loop, so run returns and the thread finishes, which is
					// what a join on this thread waits for.
					Looper.myLooper().quit();
				}
			}
		};
		handlerReady.countDown();
		Looper.loop();
	}

	private void decode(byte[] data, int width, int height) {
		PlanarYUVLuminanceSource source = CameraManager.get().buildLuminanceSource(data,
				width, height);
		Result result = null;
		try {
			result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			// No code in this frame.
		} finally {
			// The reset is in finally, so the reader starts each frame fresh whether decoding
			// succeeded or threw.
			reader.reset();
		}
		if (result == null) {
			resultHandler.sendEmptyMessage(R.id.decode_failed);
			return;
		}
		Message message = Message.obtain(resultHandler, R.id.decode_succeeded, result);
		Bundle bundle = new Bundle();
		// The thumbnail is a reduced greyscale rendering of the cropped region only, not the whole
		// frame, packed into an ARGB_8888 bitmap.
		bundle.putParcelable(BARCODE_BITMAP, Bitmap.createBitmap(source.renderThumbnail(),
				source.getThumbnailWidth(), source.getThumbnailHeight(),
				Bitmap.Config.ARGB_8888));
		message.setData(bundle);
		message.sendToTarget();
	}
}
