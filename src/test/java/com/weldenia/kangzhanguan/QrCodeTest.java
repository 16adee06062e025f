package com.weldenia.kangzhanguan;

import static com.weldenia.kangzhanguan.JobSupport.acceptDownload;
import static com.weldenia.kangzhanguan.JobSupport.answerDialog;
import static com.weldenia.kangzhanguan.JobSupport.dialog;
import static com.weldenia.kangzhanguan.JobSupport.nextStarted;
import static com.weldenia.kangzhanguan.JobSupport.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.weldenia.kangzhanguan.model.ExhibitionsModel;
import com.weldenia.zxing.camera.CameraManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** J13 QR scan and J14 QR input. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeTest {
	@Rule
	public JobSupport.Server server = new JobSupport.Server();
	private final ActivityController<QrCodeActivity> controller = Robolectric.buildActivity(QrCodeActivity.class);
	private final MediaPlayer[] beep = new MediaPlayer[1];
	private QrCodeActivity screen;

	@Before
	public void open() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> beep[0] = player);
		screen = controller.setup().get();
	}

	/** Closes the camera, which the CameraManager singleton would keep for the next test. */
	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	/** An NV21 preview frame of the camera's default 640 x 480 with the code in the framing rect. */
	private static byte[] frame(String code) throws Exception {
		byte[] frame = new byte[640 * 480 * 3 / 2];
		Arrays.fill(frame, 0, 640 * 480, (byte) 200);
		Arrays.fill(frame, 640 * 480, frame.length, (byte) 128);
		Rect r = CameraManager.get().getFramingRectInPreview(640, 480);
		int side = Math.min(r.width(), r.height());
		BitMatrix qr = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, side, side);
		for (int y = 0; y < side; y++) {
			for (int x = 0; x < side; x++) {
				frame[(r.top + y) * 640 + r.left + x] = (byte) (qr.get(x, y) ? 20 : 235);
			}
		}
		return frame;
	}

	private void opensGroup(String name, String part) throws Exception {
		answerDialog("是否跳转到展览组：  " + name, DialogInterface.BUTTON_POSITIVE);
		acceptDownload();
		Intent detail = nextStarted(ExhibitionsListDetailActivity.class);
		assertEquals(name, ((ExhibitionsModel) detail.getSerializableExtra("model")).getName());
		assertTrue(new File(detail.getStringExtra("path")).isDirectory());
		assertTrue(server.get().requests().contains("GET /exhibition/part?id=" + part + "&timestamp=0"));
	}

	@Test
	public void scannedCodeOpensItsGroupAfterAnUnknownOne() throws Exception {
		SurfaceView preview = (SurfaceView) screen.findViewById(R.id.preview_view);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(preview))
				.getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		Camera camera = ReflectionHelpers.getField(CameraManager.get(), "camera");

		shadowOf(camera).invokePreviewCallback(frame("999"));
		waitForToast("未找到相关数据");
		assertTrue(beep[0].isPlaying());
		assertEquals(200, shadowOf((Vibrator) screen.getSystemService(Context.VIBRATOR_SERVICE))
				.getMilliseconds());
		assertNull(dialog());

		shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
		shadowOf(camera).invokePreviewCallback(frame("301"));
		opensGroup("敌后战场", "3");
	}

	@Test
	public void typedCodeOpensItsGroupAndBlankIsIgnored() throws Exception {
		screen.findViewById(R.id.input).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		EditText edit = (EditText) screen.findViewById(R.id.edit);
		edit.setText("   ");
		screen.findViewById(R.id.search).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(dialog());
		assertTrue(server.get().requests().isEmpty());

		edit.setText("202");
		screen.findViewById(R.id.search).performClick();
		opensGroup("全民抗战", "2");
	}
}
