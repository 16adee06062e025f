/*
 * Drives the scan loop through a state value. PREVIEW means a frame is being decoded, SUCCESS
 * holds from a result until a restart, and DONE holds after quit. Each decode_failed asks the
 * camera for one more frame for the decode thread. Auto focus repeats only while in PREVIEW.
 */
package com.weldenia.zxing.decoding;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.weldenia.kangzhanguan.R;
import com.weldenia.kangzhanguan.fragment.QrScanFragment;
import com.weldenia.zxing.camera.CameraManager;

import java.util.Vector;

/**
 * Runs the scan on the main thread: starts the preview and the decode thread, asks for frames
 * until one decodes, hands the result to the fragment and waits for R.id.restart_preview.
 */
public final class QrCodeFragmentHandler extends Handler {

	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final QrScanFragment fragment;
	private final DecodeThread decodeThread;
	private State state;

	public QrCodeFragmentHandler(QrScanFragment fragment,
			Vector<BarcodeFormat> decodeFormats, String characterSet) {
		this.fragment = fragment;
		decodeThread = new DecodeThread(this, decodeFormats, characterSet);
		decodeThread.start();
		// Starting in SUCCESS lets the restartPreviewAndDecode call below pass its guard and issue
		// the first frame and focus requests.
		state = State.SUCCESS;
		CameraManager.get().startPreview();
		restartPreviewAndDecode();
	}

	@Override
	public void handleMessage(Message message) {
		if (message.what == R.id.auto_focus) {
			// CameraManager posts this message 1500 ms after each focus result, so the focus cycle
			// continues only while decoding is under way and stops after a success or a quit.
			if (state == State.PREVIEW) {
				CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			}
		} else if (message.what == R.id.restart_preview) {
			restartPreviewAndDecode();
		} else if (message.what == R.id.decode_succeeded) {
			state = State.SUCCESS;
			Bitmap barcode = message.getData().getParcelable(DecodeThread.BARCODE_BITMAP);
			fragment.handleDecode((Result) message.obj, barcode);
		} else if (message.what == R.id.decode_failed) {
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
		}
	}

	public void quitSynchronously() {
		state = State.DONE;
		CameraManager.get().stopPreview();
		// The preview is stopped first, so no new frame is sent to the decode thread. The join
		// then waits at most 500 ms for its looper to end.
		Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
		try {
			decodeThread.join(500L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Drops results the decode thread had already queued here, so they do not reach the
		// fragment after quitting.
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	/** Only after a result: asks for a frame and focus again and redraws the viewfinder. */
	private void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			CameraManager.get().requestPreviewFrame(decodeThread.getHandler(), R.id.decode);
			CameraManager.get().requestAutoFocus(this, R.id.auto_focus);
			fragment.drawViewfinder();
		}
	}
}
